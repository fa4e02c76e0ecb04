/*
 * The five states passed to serviceStatusChanged and returned by getClientStatus.
 */
package com.cisco.proximity.client;

public enum ProximityClientStatus {
    ENABLED, DISABLED, DEACTIVATED, SPARK, UNKNOWN
}
