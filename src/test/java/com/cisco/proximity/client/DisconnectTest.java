/*
 * Drives the app under Robolectric against a video-system child process to check how a pairing
 * ends: the room ending the session, the back key, and the token timer of a TC system. Each test
 * pairs through Host, then watches the process's printed request log with waitFor and lines, and
 * the app's state through AltoApplication.getClient(). tearDown closes the host first, then the
 * process.
 */
package com.cisco.proximity.client;

import android.view.KeyEvent;

import com.cisco.alto.client.application.AltoApplication;
import com.cisco.alto.client.pairing.PairingActivity;
import com.cisco.alto.host.Host;
import com.cisco.alto.host.VideoSystem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DisconnectTest {

    private final Host host = new Host();
    private VideoSystem system;

    @After
    public void tearDown() {
        host.close();
        system.close();
    }

    @Test
    public void roomEndingTheSessionDropsBackToPairingAndThePollsStop() throws Exception {
        system = VideoSystem.start("--name", "Room Deneb");
        host.pair(system);
        assertNotNull(system.waitFor("connectionKeepAlive -> 200 OK", 5000));
        // 15 s after the first answered keep-alive marks when the next one would be due; the final
        // check waits 2 s past that.
        long nextKeepAlive = System.currentTimeMillis() + 15000;
        // An event answers the held long poll at once, and the app polls again.
        system.command("mute");
        assertNotNull(system.waitFor("getFeedbackEvents -> 200 1 events: micMuted", 5000));
        assertTrue(host.until(() -> AltoApplication.getClient().isMuted(), 5000));

        System.clearProperty("ultrasound.token");
        system.command("endsession");
        // The 403 on the held long poll is what the app sees of the ended session.
        assertNotNull(system.waitFor("getFeedbackEvents -> 403", 5000));
        // Index of the first line printed after the 403; only the lines from here on are checked
        // at the end.
        int seen = system.lines().size();
        assertTrue(host.until(() -> host.current() instanceof PairingActivity && !AltoApplication.getClient().isConnected(), 10000));

        // Past the time the next keep-alive was due, the room has heard nothing more.
        system.command("unmute");
        // Runs the host for the time left until 2 s past the due keep-alive, or for 0 ms if that
        // moment has already passed.
        host.run(Math.max(0, nextKeepAlive + 2000 - System.currentTimeMillis()));
        List<String> after = system.lines().subList(seen, system.lines().size());
        // The unmute would have answered a held long poll at once, so any poll or keep-alive still
        // running would show up in these lines.
        assertFalse(after.toString(), after.toString().contains("connectionKeepAlive") || after.toString().contains("getFeedbackEvents"));
    }

    @Test
    public void backKeySendsTheAppToTheBackgroundAndStopsListening() throws Exception {
        system = VideoSystem.start("--name", "Room Altair");
        host.pair(system);
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.isInBackground());
        // Besides disconnecting, the app stops searching for systems and tells the room with
        // endConnection.
        assertFalse(AltoApplication.getClient().getSystemFinder().isSearching());
        assertFalse(AltoApplication.getClient().isConnected());
        assertNotNull(system.waitFor("endConnection -> 200 OK", 5000));
        assertNull(AltoApplication.getClient().getPairedSystemName());
    }

    private static long tokenTimers() {
        // Counts live threads whose class has the simple name TokenExpiredThread, since the timer
        // itself is not reachable from the test.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getSimpleName().equals("TokenExpiredThread")).count();
    }

    @Test
    public void theTokenTimerOfATcSystemEndsWithItsPairing() throws Exception {
        // With this software version the app runs a token timer for the pairing, which the first
        // check waits for.
        system = VideoSystem.start("--name", "Room Vela", "--software-version", "TC7.3.0");
        host.pair(system);
        assertTrue(host.until(() -> tokenTimers() == 1, 5000));
        host.key(KeyEvent.KEYCODE_BACK);
        // Else it would end the next pairing, with a system that has no timer, when the token expires.
        assertTrue(host.until(() -> tokenTimers() == 0, 5000));
    }
}
