package com.cisco.proximity.client.protocol2.response;

/**
 * A <code>StatusResponse</code> for API Method: mute or unmute.
 */
public class MuteStatusResponse extends StatusResponse {

    /**
     * Carries only the status. It is shared by both mute and unmute.
     */
    public MuteStatusResponse(Status status) {
        super(status);
    }

}
