package com.cisco.splunk;

import android.os.Looper;

import com.cisco.alto.client.OutOfMemoryErrorListener;

import org.acra.ACRA;

/**
 * Exception handler for exceptions not handled in the application. This handler takes care of reporting to splunk
 *
 */
public class AltoExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String LOG_TAG = "Alto " + AltoExceptionHandler.class.getSimpleName();
    private final OutOfMemoryErrorListener outOfMemoryErrorListener;
    // the default handler before this one, which ends the app
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    public AltoExceptionHandler(OutOfMemoryErrorListener outOfMemoryErrorListener)
    {
        this.outOfMemoryErrorListener = outOfMemoryErrorListener;
    }
    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        boolean handled = false;
        if (e instanceof OutOfMemoryError && outOfMemoryErrorListener != null){
            handled = outOfMemoryErrorListener.gotOutOfMemoryError();
        }
        if (!handled) {
            try {
                ACRA.getErrorReporter().handleSilentException(e);
            } finally {
                android.util.Log.e(LOG_TAG, "Uncaught exception sent to splunk", e);
            }
            // The main thread cannot go on, so the app ends as without this handler.
            if (thread == Looper.getMainLooper().getThread() && previousHandler != null) {
                previousHandler.uncaughtException(thread, e);
            }
        }
    }
}
