package com.cisco.proximity.client.protocol2.response;

/**
 * A <code>StatusResponse</code> for API Method: connectionKeepAlive.
 */
public class ConnectionKeepAliveStatusResponse extends StatusResponse {

    /**
     * Carries only the status. A keep-alive returns no other data.
     */
    public ConnectionKeepAliveStatusResponse(Status status) {
        super(status);
    }

}
