package com.cisco.proximity.client.protocol2.response;

/**
 * A <code>StatusResponse</code> for API Method: stopPresentation.
 */
public class StopPresentationStatusResponse extends StatusResponse {

    /**
     * Carries only the status of the stopPresentation request.
     */
    public StopPresentationStatusResponse(Status status) {
        super(status);
    }

}
