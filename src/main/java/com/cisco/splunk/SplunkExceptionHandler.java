/*
 * Passes each uncaught thread exception to ACRA as a silent report, then writes it to the Android
 * error log.
 */
package com.cisco.splunk;

import org.acra.ACRA;

public class SplunkExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final static String LOG_TAG = "Alto " + SplunkExceptionHandler.class.getSimpleName();

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            ACRA.getErrorReporter().handleSilentException(e);
        } finally {
            android.util.Log.e(LOG_TAG,"Uncaught exception sent to splunk", e);
        }
    }
}
