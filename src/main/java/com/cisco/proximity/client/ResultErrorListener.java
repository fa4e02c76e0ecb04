/*
 * Shared failure callback for the result listeners; error carries a message.
 */
package com.cisco.proximity.client;

public interface ResultErrorListener {

    void error(String errorMessage);

}
