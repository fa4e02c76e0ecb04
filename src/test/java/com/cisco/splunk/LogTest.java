/*
 * Checks what the app's Log class sends to the log service, a logservice.py child process reached
 * through HostsFile.LOG_SERVICE. It covers the request parameters and Basic auth, the session
 * summary line after a paired session, masking of <sha1> parts, which log levels are sent, and the
 * batch size. postHolding polls the process's printed log for a finished POST holding a given
 * text. Log.flush pushes pending lines out, or empties the batch before a test.
 */
package com.cisco.splunk;

import android.util.Base64;

import com.cisco.alto.client.application.AltoApplication;
import com.cisco.alto.host.Host;
import com.cisco.alto.host.HostsFile;
import com.cisco.alto.host.StandIn;
import com.cisco.alto.host.VideoSystem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private static final String TAG = "Alto LogTest";
    /**
     * Four lowercase hex digits, the form a masked <sha1> part takes in the sent lines.
     */
    private static final String HASH = "[0-9a-f]{4}";

    private final Host host = new Host();
    private StandIn service;
    private VideoSystem system;

    @After
    public void tearDown() {
        host.close();
        // Both tests start service, but only the first starts system, so only system is
        // null-checked.
        service.close();
        if (system != null) {
            system.close();
        }
    }

    /** The POST that held a line with the text: its parameters, auth header and body lines without their timestamps. */
    private List<String> postHolding(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Joining and splitting on "\nPOST " gives one chunk per request, and a chunk counts
            // only once its "\nend " line is printed, so a half-written request is read again 20
            // ms later.
            for (String post : String.join("\n", service.lines()).split("\nPOST ")) {
                if (post.contains(text) && post.contains("\nend ")) {
                    // Removes "line" and the three words after it at each line start, e.g. "line A
                    // B C Alto X: hi" becomes "Alto X: hi".
                    String lines = post.substring(0, post.indexOf("\nend ")).replaceAll("(?m)^line \\S+ \\S+ \\S+ ", "");
                    return new ArrayList<>(Arrays.asList(lines.split("\n")));
                }
            }
        }
        throw new AssertionError("No POST held " + text);
    }

    @Test
    public void pairedSessionLogsReachTheLogServiceWithTheSessionSummary() throws Exception {
        service = new StandIn("logservice.py", HostsFile.LOG_SERVICE);
        system = VideoSystem.start("--name", "Room Lyra");
        // Presenting before pairing is what makes the summary read
        // PresentationRunningOnConnect=true.
        system.command("present " + new File("stubs/slides/slide-1.jpg").getAbsolutePath());
        host.pair(system);
        system.command("mute");
        assertTrue(host.until(() -> AltoApplication.getClient().isMuted(), 10000));
        system.command("endsession");
        assertTrue(host.until(() -> ShadowLog.getLogs().stream().anyMatch(item -> item.msg.startsWith("SessionEnded")), 20000));
        // Flushed so the summary line is sent now rather than waiting for a full batch.
        Log.flush();

        List<String> post = postHolding("SessionEnded");
        assertTrue(post.toString(), post.containsAll(Arrays.asList("param index=alto-alpha", "param source=android-1.0-beta",
                "param sourcetype=syslog_android", "param host=" + SplunkUtil.sha1Hash("5e7a1c0de0000001"),
                "auth Basic " + Base64.encodeToString("alto-machine-account:".getBytes("UTF-8"), Base64.NO_WRAP))));
        String ended = post.stream().filter(line -> line.contains("SessionEnded")).findFirst().get();
        for (String counter : new String[] {"Presentation=1", "PresentationRunningOnConnect=true",
                "InCallOnConnect=false", "MutedFromNonTriggeredEvent=1", "CodecProduct=\"Stand-in Video System\""}) {
            // Spaces on both sides, so that Presentation=1 cannot match Presentation=10.
            assertTrue(ended, ended.contains(" " + counter + " "));
        }
        // The address in the connect line must appear only as a four-hex-digit hash.
        assertTrue(postHolding("Connecting to IP=").stream().anyMatch(line -> line.matches(".*: Connecting to IP=" + HASH)));
        // No request may carry a <sha1> tag at all.
        assertTrue(service.lines().stream().noneMatch(line -> line.contains("<sha1>")));
    }

    @Test
    public void infoWarningAndErrorLinesGoMaskedInBatchesOfEleven() throws Exception {
        service = new StandIn("logservice.py", HostsFile.LOG_SERVICE);
        // Flushed first, so that MARK-1 opens a fresh batch.
        Log.flush();
        Log.i(TAG, "MARK-1 IP=<sha1>10.1.2.3</sha1> to <sha1>a@b.example</sha1>");
        Log.d(TAG, "MARK-debug");
        Log.w(TAG, "MARK-2 again <sha1>10.1.2.3</sha1>");
        Log.v(TAG, "MARK-verbose");
        Log.e(TAG, "MARK-3 open <sha1>10.1.2.3");
        // With MARK-1, MARK-2, the error line about the open tag and MARK-3, these seven make 11
        // sent lines, since the debug and verbose lines are not sent.
        for (int i = 4; i <= 10; i++) {
            Log.i(TAG, "MARK-" + i);
        }

        List<String> lines = postHolding("MARK-1 ");
        // Keeps only "TAG: message" lines, dropping the param and auth lines.
        lines.removeIf(line -> !line.contains(": "));
        assertEquals(11, lines.size());
        String hash = lines.get(0).replaceFirst(".*IP=(\\S+) .*", "$1");
        assertTrue(lines.get(0).matches(TAG + ": MARK-1 IP=" + HASH + " to " + HASH));
        // The address and the e-mail get different hashes, so the line does not end in the
        // address's hash.
        assertFalse(lines.get(0).endsWith(hash));
        // The same address gives the same hash in a later line.
        assertEquals(TAG + ": MARK-2 again " + hash, lines.get(1));
        // A part without its closing tag stays as it is, after an error line about it.
        assertEquals("Alto sha1Log: Error in log message, missing closing tag in sha1 tag", lines.get(2));
        assertEquals(TAG + ": MARK-3 open <sha1>10.1.2.3", lines.get(3));
        for (int i = 4; i <= 10; i++) {
            assertEquals(TAG + ": MARK-" + i, lines.get(i));
        }
        // Debug and verbose lines reach the service in no request.
        assertTrue(service.lines().stream().noneMatch(line -> line.contains("MARK-debug") || line.contains("MARK-verbose")));
    }
}
