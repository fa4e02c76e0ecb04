package com.cisco.proximity.client.protocol2.response;

/**
 * A <code>StatusResponse</code> for API Method: presentImage.
 *
 */
public class PresentImageStatusResponse extends StatusResponse {

    /**
     * Carries only the status of the presentImage request.
     */
    public PresentImageStatusResponse(Status status) {
        super(status);
    }

}
