/*
 * Result of a mute status query: the request status together with whether the reply reports muted.
 */
package com.cisco.proximity.client.protocol2.response;

/**
 * A <code>StatusResponse</code> for API Method: getMuteStatus.
 */
public class GetMuteStatusStatusResponse extends StatusResponse {
    private final boolean muted;

    public GetMuteStatusStatusResponse(Status status, boolean muted) {
        super(status);
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

}
