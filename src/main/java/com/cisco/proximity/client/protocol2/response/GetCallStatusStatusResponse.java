/*
 * Result of a call status query: the request status, one CallStatusInfo per call, and the largest
 * number of calls the reply reports.
 */
package com.cisco.proximity.client.protocol2.response;

import java.util.List;

/**
 * A <code>StatusResponse</code> for API Method: getCallStatus.
 */
public final class GetCallStatusStatusResponse extends StatusResponse {

    private final List<CallStatusInfo> callStatuses;
    /**
     * Set only by the constructor and exposed only through its getter.
     */
    private int maxNumberOfCalls;

    public GetCallStatusStatusResponse(Status status, List<CallStatusInfo> callStatuses, int maxNumberOfCalls) {
        super(status);
        this.callStatuses = callStatuses;
        this.maxNumberOfCalls = maxNumberOfCalls;
    }

    public List<CallStatusInfo> getCallStatuses() {
        return this.callStatuses;
    }

    public int getMaxNumberOfCalls() { return maxNumberOfCalls; }

}
