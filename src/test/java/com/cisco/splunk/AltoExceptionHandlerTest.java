/*
 * Checks the app's handling of uncaught failures under Robolectric. A failure off the main thread
 * is logged with its throwable and sent to ACRA as a silent report. One on the main thread is
 * reported and then passed to the previously installed default handler. An OutOfMemoryError first
 * shrinks the snapshot cache step by step and reaches ACRA only when it cannot shrink further.
 * Reports are counted from ACRA's lines in ShadowLog.
 */
package com.cisco.splunk;

import android.os.Looper;

import com.cisco.alto.client.application.AltoApplication;
import com.cisco.alto.client.presentation.JpegImage;
import com.cisco.alto.client.presentation.SnapshotCache;
import com.cisco.alto.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AltoExceptionHandlerTest {

    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    /** Throws on a thread of its own, as a failing background thread of the app does; returns once handled. */
    private static void failOffTheMainThread(Throwable failure) throws InterruptedException {
        Thread thread = new Thread(() -> {
            if (failure instanceof Error) {
                // Rethrown unchecked so the thread dies with it and the uncaught-exception handler
                // runs; the cast means only errors or unchecked exceptions can be passed in.
                throw (Error) failure;
            }
            throw (RuntimeException) failure;
        });
        thread.start();
        // join returns only after the dying thread's uncaught-exception handler has finished, so
        // the asserts that follow see its effects.
        thread.join();
    }

    private static long acraReports() {
        // Only the exact silent-report message counts.
        return ShadowLog.getLogsForTag("ACRA").stream().filter(item -> item.msg.equals("ACRA sent Silent report.")).count();
    }

    @Test
    public void uncaughtExceptionOffTheMainThreadReachesAcra() throws Exception {
        host.launch();
        IllegalStateException failure = new IllegalStateException("background failure");
        failOffTheMainThread(failure);

        assertEquals(1, acraReports());
        ShadowLog.LogItem logged = ShadowLog.getLogsForTag("Alto AltoExceptionHandler").get(0);
        assertEquals("Uncaught exception sent to splunk", logged.msg);
        // assertSame: the very throwable that was thrown is the one logged.
        assertSame(failure, logged.throwable);
    }

    @Test
    public void onTheMainThreadTheFailureIsHandedOnToEndTheApp() {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // A recorder installed as the default handler before the AltoExceptionHandler is built
        // shows what that handler passes on; the finally block puts the old one back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            IllegalStateException failure = new IllegalStateException("main thread failure");
            // Called directly with the main looper's thread, so no thread really dies.
            new AltoExceptionHandler(AltoApplication.getClient().getSnapshotCache()).uncaughtException(Looper.getMainLooper().getThread(), failure);
            assertEquals(1, acraReports());
            assertEquals(Collections.singletonList(failure), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }

    @Test
    public void outOfMemoryShrinksTheSnapshotCacheUntilItCannot() throws Exception {
        SnapshotCache cache = AltoApplication.getClient().getSnapshotCache();
        for (int i = 1; i <= 12; i++) {
            // Twelve entries with IDs 1 to 12 and empty JPEG bytes.
            cache.snapshotDownloaded(new JpegImage(String.valueOf(i), new byte[0]));
        }
        // 30 -> 25 -> 20 -> 15 -> 10: the cache keeps its 12 until the cap passes below them.
        for (int cap : new int[] {25, 20, 15, 10, 5}) {
            failOffTheMainThread(new OutOfMemoryError());
            // The cap steps 30 to 25, 20, 15, 10 and 5, giving sizes 12, 12, 12, 10 and 5, and no
            // report reaches ACRA while shrinking still works.
            assertEquals(Math.min(12, cap), cache.size());
            assertEquals(0, acraReports());
        }
        // At 5 entries the first one left is 8, so entries 1 to 7 were dropped first.
        assertEquals("8", cache.get(0).getId());
        // Below the smallest size it cannot shrink: the error goes to ACRA.
        failOffTheMainThread(new OutOfMemoryError());
        assertEquals(5, cache.size());
        assertEquals(1, acraReports());
    }
}
