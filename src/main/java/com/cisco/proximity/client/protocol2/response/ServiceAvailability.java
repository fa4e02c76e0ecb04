package com.cisco.proximity.client.protocol2.response;

/**
 * Service availability can be in one of the following states
 *    - AVAILABLE: the service can be used
 *    - DEACTIVATED: the service is disabled
 *    - DISABLED: the service exists but it's disabled, which means you can get it activated
 */
public enum ServiceAvailability {
    AVAILABLE,
    /**
     * Differs from DISABLED: per the list above, only DISABLED can be activated.
     */
    DEACTIVATED,
    DISABLED
}
