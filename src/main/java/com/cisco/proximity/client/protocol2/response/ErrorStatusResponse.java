package com.cisco.proximity.client.protocol2.response;

/**
 * A <code>StatusResponse</code> to be returned whenever an unrecoverable error has occurred. There is no actual information
 * carried with this response, other than it carrying a status of type Status.ERROR - anything else is empty/undefined.
 *
 */
public final class ErrorStatusResponse extends StatusResponse {
    /**
     * Returns a simple ERROR status response with no other information.
     */
    public ErrorStatusResponse() {
        // Status is always ERROR here, and this class has no field for other data.
        super(Status.ERROR);
    }
}
