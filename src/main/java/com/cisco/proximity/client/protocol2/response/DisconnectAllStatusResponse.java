package com.cisco.proximity.client.protocol2.response;

/**
 * A <code>StatusResponse</code> for API Method: disconnectAll.
 *
 */
public final class DisconnectAllStatusResponse extends StatusResponse {

    /**
     * Carries only the status of the disconnectAll request.
     */
    public DisconnectAllStatusResponse(Status status) {
        super(status);
    }

}
