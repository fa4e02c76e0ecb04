/*
 * Result of a dial request: the request status plus the call id returned with it.
 */
package com.cisco.proximity.client.protocol2.response;

/**
 * A <code>StatusResponse</code> for API Method: dial.
 */
public final class DialStatusResponse extends StatusResponse {

    private final String callId;

    public DialStatusResponse(Status status, String callId) {
        super(status);
        this.callId = callId;
    }

    public String getCallId() {
        return callId;
    }

}
