package com.cisco.proximity.client.protocol2.event;

/**
 * Event fired when the status of a call changes from its last known state.
 *
 */
public final class CallStatusChangedEvent {
}
