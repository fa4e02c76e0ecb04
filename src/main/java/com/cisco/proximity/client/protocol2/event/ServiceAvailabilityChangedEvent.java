package com.cisco.proximity.client.protocol2.event;

/**
 * Event fired when service availability configuration changes.
 *
 */
public final class ServiceAvailabilityChangedEvent {
}
