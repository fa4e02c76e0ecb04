package com.cisco.proximity.client.protocol2.event;

/**
 * Event fired whenever the local presentation status changes, from active to stopped or from stopped to active.
 *
 */
public final class PresentationStatusEvent {

    /**
     * True when presentation has just become active, false when it has just stopped.
     */
    private final boolean presenting;

    public PresentationStatusEvent(boolean presenting) {
        this.presenting = presenting;
    }

    public boolean isPresenting() {
        return presenting;
    }
}
