/*
 * Pairs a request status with three service flags: whether call control is enabled, and whether
 * content sharing from the client and to the client is enabled. InitConnectionStatusResponse holds
 * the same three flags; this class carries them on their own with the status.
 */
package com.cisco.proximity.client.protocol2.response;

/**
 * Contains information about service availability corresponding
 * to some API methods
 *
 */
public class ServiceAvailabilityResponse extends StatusResponse {
    private final boolean callControlEnabled;
    private final boolean contentShareFromClientEnabled;
    private final boolean contentShareToClientEnabled;

    public ServiceAvailabilityResponse(Status status, boolean callControlEnabled, boolean contentShareFromClientEnabled,
                                       boolean contentShareToClientEnabled) {
        super(status);

        this.callControlEnabled = callControlEnabled;
        this.contentShareFromClientEnabled = contentShareFromClientEnabled;
        this.contentShareToClientEnabled = contentShareToClientEnabled;
    }

    public boolean isCallControlEnabled() {
        return callControlEnabled;
    }

    public boolean isContentShareFromClientEnabled() {
        return contentShareFromClientEnabled;
    }

    public boolean isContentShareToClientEnabled() {
        return contentShareToClientEnabled;
    }

}
