/*
 * Stand-in for com.cisco.wx2.android.room.audiopairing.AudioSamplerAndroid, the microphone sampler
 * of the room audio-pairing library (a device, not rebuilt). start() runs on the caller's thread
 * and hands the listener a buffer of silence about every 100 ms until stop() or stopAndWait().
 */
package com.cisco.wx2.android.room.audiopairing;

import java.nio.FloatBuffer;

public class AudioSamplerAndroid {
    private static final int SAMPLE_RATE = 44100;
    private static final long BUFFER_MILLIS = 100;
    private static final int BUFFER_SAMPLES = (int) (SAMPLE_RATE * BUFFER_MILLIS / 1000);

    private final AudioDataListener listener;
    private final Object lock = new Object();
    private boolean stopRequested;
    private boolean finished;
    private Thread samplingThread;

    public AudioSamplerAndroid(AudioDataListener listener) {
        this.listener = listener;
    }

    /**
     * Samples until stopped; returns at once when stopped before it began.
     */
    public void start() {
        synchronized (lock) {
            if (stopRequested) {
                finished = true;
                lock.notifyAll();
                return;
            }
            samplingThread = Thread.currentThread();
        }
        try {
            while (waitForNextBuffer()) {
                listener.audioDataAvailable(FloatBuffer.allocate(BUFFER_SAMPLES));
            }
        } finally {
            synchronized (lock) {
                finished = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * @return true when a buffer is due, false when stopped meanwhile
     */
    private boolean waitForNextBuffer() {
        long due = System.currentTimeMillis() + BUFFER_MILLIS;
        synchronized (lock) {
            long left;
            while (!stopRequested && (left = due - System.currentTimeMillis()) > 0) {
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    stopRequested = true;
                }
            }
            return !stopRequested;
        }
    }

    /** Asks the sampling to end and returns at once. */
    public void stop() {
        synchronized (lock) {
            stopRequested = true;
            lock.notifyAll();
        }
    }

    /**
     * Asks the sampling to end and waits until it has, unless called from the sampling thread
     * itself or before sampling began.
     */
    public void stopAndWait() {
        synchronized (lock) {
            stopRequested = true;
            lock.notifyAll();
            if (samplingThread == null || samplingThread == Thread.currentThread()) {
                return;
            }
            while (!finished) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** True once a stop was asked for or the sampling has ended. */
    public boolean isStopped() {
        synchronized (lock) {
            return stopRequested || finished;
        }
    }
}
