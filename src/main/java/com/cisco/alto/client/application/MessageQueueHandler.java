package com.cisco.alto.client.application;

/**
 * The part of a message queue the activities use to post and cancel delayed work.
 */
public interface MessageQueueHandler {
    boolean postDelayed(Runnable runnable, long delayMillis);

    void removeCallbacks(Runnable runnable);
}
