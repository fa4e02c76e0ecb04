/*
 * Callback receiving the current mute state as a boolean on success.
 */
package com.cisco.proximity.client;

public interface MuteStatusResultListener extends ResultErrorListener {

    public void ok(boolean muted);

}
