/*
 * Immutable value holding one call's id, status, display name and address, where equals and
 * hashCode judge identity by the call id alone.
 */
package com.cisco.proximity.client.protocol2.response;

/**
 * Holds basic information about a call.
 */
public class CallStatusInfo {

    private final String callId;
    private final CallStatus callStatus;
    private final String displayName;
    private final String callAddress;

    public CallStatusInfo(String callId, CallStatus callStatus, String displayName, String callAddress) {
        this.callId = callId;
        this.callStatus = callStatus;
        this.displayName = displayName;
        this.callAddress = callAddress;
    }

    public String getCallAddress() {
        return callAddress;
    }

    public String getCallId() {
        return callId;
    }

    public CallStatus getCallStatus() {
        return callStatus;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return "CallStatusInfo{" +
                "callId='" + callId + '\'' +
                ", callStatus=" + callStatus +
                ", displayName='" + displayName + '\'' +
                ", callAddress='" + callAddress + '\'' +
                '}';
    }

    /**
     * Two infos are equal when their call ids match, even if status, name or address differ, so a
     * set keeps one entry per call id; the same id seen first as RINGING and then as CONNECTED
     * counts as one entry.
     */
    @Override
    public boolean equals(Object o) {
        boolean equals = false;

        if (o instanceof CallStatusInfo) {
            CallStatusInfo compareStatus = (CallStatusInfo) o;
            equals = compareStatus.callId.equals(callId);
        }

        return equals;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0; the hash uses only the id, so it agrees with equals.
        return callId == null ? 0 : callId.hashCode();
    }

}
