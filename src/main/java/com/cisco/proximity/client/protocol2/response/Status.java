package com.cisco.proximity.client.protocol2.response;

/**
 * Holds the status of the corresponding API request: either OK or ERROR.
 *
 */
public enum Status {
    /**
     * Only two outcomes exist. Any failure maps to ERROR, with no detail attached.
     */
    OK,
    ERROR
}
