package com.cisco.proximity.client.protocol2.response;

/**
 * A <code>StatusResponse</code> for API Method: endConnection.
 */
public class EndConnectionStatusResponse extends StatusResponse {

    /**
     * Carries only the status of the endConnection request.
     */
    public EndConnectionStatusResponse(Status status) {
        super(status);
    }

}
