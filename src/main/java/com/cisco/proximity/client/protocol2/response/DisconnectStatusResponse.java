package com.cisco.proximity.client.protocol2.response;

/**
 * A <code>StatusResponse</code> for API Method: disconnect.
 */
public final class DisconnectStatusResponse extends StatusResponse {

    /**
     * Carries only the status of the single-call disconnect request.
     */
    public DisconnectStatusResponse(Status status) {
        super(status);
    }

}
