package com.cisco.proximity.client.protocol2.response;

/**
 * Enumerates all possible states for a call.
 */
public enum CallStatus {
    /**
     * Declaration order fixes ordinal(), so reordering changes any ordinal-based comparison or
     * storage.
     */
    IDLE,
    DIALLING,
    RINGING,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    ONHOLD,
    UNKNOWN
}
