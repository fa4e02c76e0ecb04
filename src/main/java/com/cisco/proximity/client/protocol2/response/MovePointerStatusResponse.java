package com.cisco.proximity.client.protocol2.response;

/**
 * A <code>StatusResponse</code> for API Method: movePointer.
 */
public final class MovePointerStatusResponse extends StatusResponse {

    /**
     * Carries only the status of the movePointer request.
     */
    public MovePointerStatusResponse(Status status) {
        super(status);
    }

}
