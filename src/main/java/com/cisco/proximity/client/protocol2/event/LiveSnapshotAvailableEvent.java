package com.cisco.proximity.client.protocol2.event;

/**
 * Event fired when a new live snapshot has been received and is available for download
 *
 */
public final class LiveSnapshotAvailableEvent {

    /**
     * Identifier of the new live snapshot, stored exactly as passed in.
     */
    private final String id;

    public LiveSnapshotAvailableEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

}
