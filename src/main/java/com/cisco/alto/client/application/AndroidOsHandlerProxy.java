package com.cisco.alto.client.application;

import android.os.Handler;
import android.os.Looper;

/**
 * MessageQueueHandler backed by an android.os.Handler on the main looper, so posted work runs on
 * the UI thread whichever thread posts it.
 */
public class AndroidOsHandlerProxy implements MessageQueueHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public boolean postDelayed(Runnable runnable, long delayMillis) {
        return handler.postDelayed(runnable, delayMillis);
    }

    @Override
    public void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
