package com.cisco.alto.client;

/**
 * Notified through gotOutOfMemoryError(); what the returned boolean decides is up to the caller.
 */
public interface OutOfMemoryErrorListener {
    /**
     * Called when we've got a OutOfMemoryError.
     */
    public boolean gotOutOfMemoryError();
}
