/*
 * Stand-in for com.cisco.wx2.android.room.audiopairing.AudioPairingNative, the native ultrasound
 * decoder of the room audio-pairing library (a device, not rebuilt). The token "heard" is whatever
 * the Java system property ultrasound.token holds when a buffer is checked; decoder statistics are
 * zeros.
 */
package com.cisco.wx2.android.room.audiopairing;

import com.cisco.alto.client.pairing.ReceptionInfo;

import java.nio.FloatBuffer;

public final class AudioPairingNative {
    public static final String TOKEN_PROPERTY = "ultrasound.token";

    private AudioPairingNative() {
    }

    /**
     * @return the token decoded from the buffer, or "" when none is heard (the property is unset)
     */
    public static String checkForToken(FloatBuffer buffer) {
        return System.getProperty(TOKEN_PROPERTY, "");
    }

    public static ReceptionInfo receptionInfo() {
        return new ReceptionInfo(0, 0, 0, false, false, 0f, 0f, 0, 0, 0);
    }
}
