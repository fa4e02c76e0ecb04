/*
 * Stand-in for com.cisco.wx2.android.room.audiopairing.AudioDataListener of the room audio-pairing
 * library (microphone sampler + native ultrasound decoder), which is a device and is not rebuilt.
 * Receives the sampler's buffers.
 */
package com.cisco.wx2.android.room.audiopairing;

import java.nio.FloatBuffer;

public interface AudioDataListener {
    /** Called on the sampler's thread with each buffer of samples. */
    void audioDataAvailable(FloatBuffer buffer);

    /** Called when the microphone could not be opened. */
    void recorderNotInitialized();
}
