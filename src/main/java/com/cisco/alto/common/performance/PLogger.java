package com.cisco.alto.common.performance;

import com.cisco.splunk.Log;

import java.util.concurrent.TimeUnit;

/* This is a performance logger.
   The main idea here is to easily turn on/off logging. */
public final class PLogger {
    private static volatile boolean enabled = true;

    private PLogger() { }

    public static void setEnabled(final boolean enabled) {
        PLogger.enabled = enabled;
    }

    public static void log(final String msg) {
        if (enabled) {
            Log.i("AltoServerPerformance", msg);
        }
    }

    public static void log(final String msg, long startNs, long endNs) {
        if (enabled) {
            final long durationNs = endNs - startNs;
            log(msg + " in " + TimeUnit.NANOSECONDS.toMillis(durationNs) + " ms (" + durationNs + " ns)");
        }
    }
}
