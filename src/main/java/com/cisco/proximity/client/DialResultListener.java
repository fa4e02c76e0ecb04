/*
 * Callback for dialing, receiving the resulting call id on success.
 */
package com.cisco.proximity.client;

public interface DialResultListener extends ResultErrorListener {

    public void ok(String callId);

}
