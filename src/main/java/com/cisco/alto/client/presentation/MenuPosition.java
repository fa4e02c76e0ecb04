/*
 * Names four menu positions; no behaviour is attached to them here.
 */
package com.cisco.alto.client.presentation;

public enum MenuPosition {
    SINGLE,
    MIDDLE,
    LEFT,
    RIGHT
}
