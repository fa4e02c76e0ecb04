/*
 * Adds a success callback with no arguments to the inherited error callback.
 */
package com.cisco.proximity.client;

public interface ResultListener extends ResultErrorListener {

    void ok();

}
