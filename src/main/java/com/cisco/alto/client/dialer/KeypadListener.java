/*
 * Receives the label text of each pressed keypad button.
 */
package com.cisco.alto.client.dialer;

public interface KeypadListener {
    void keypadClicked(String digit);
}
