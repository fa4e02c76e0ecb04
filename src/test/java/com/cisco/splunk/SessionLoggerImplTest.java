/*
 * Drives SessionLoggerImpl through two sessions under Robolectric and checks the "SessionEnded"
 * summary lines it writes to the log. The system helper builds the connection response whose
 * presenting flag, product and software version the first summary is expected to echo. ShadowLog
 * keeps every message for the whole test, so the summaries pile up and assertSummary picks one by
 * its position.
 */
package com.cisco.splunk;

import android.provider.Settings;

import com.cisco.proximity.client.protocol2.response.InitConnectionStatusResponse;
import com.cisco.proximity.client.protocol2.response.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionLoggerImplTest {

    private static InitConnectionStatusResponse system(boolean presenting) {
        return new InitConnectionStatusResponse(Status.OK, 4, null, null, null, 180, 180, "s1", presenting,
                "ce9.15.0", "Room Kit", "room@example.com", 1, "{}", null, true, true, true);
    }

    /**
     * A space is appended to each message so that a counter at its end still matches " name=value
     * ". The size check also fails if any stop with no session logged an extra summary.
     */
    private static void assertSummary(int index, String... counters) {
        List<String> summaries = ShadowLog.getLogs().stream().map(item -> item.msg + " ")
                .filter(msg -> msg.startsWith("SessionEnded")).collect(Collectors.toList());
        assertEquals(index + 1, summaries.size());
        for (String counter : counters) {
            assertTrue(summaries.get(index), summaries.get(index).contains(" " + counter + " "));
        }
    }

    @Test
    public void sessionSummaryCountsWhatHappenedSinceItsStart() {
        // Pins the device's Android ID before the logger is built, and the first summary expects
        // it as UserId.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e7a1c0de0000002");
        SessionLogger logger = new SessionLoggerImpl(RuntimeEnvironment.getApplication());
        // This stop comes before any session and the one after the first session's stop repeats
        // it; the check for exactly one summary needs both to log nothing.
        logger.stopSession();
        logger.startSession(system(true), true);
        logger.notifyPresentationStateChanged(true);
        logger.notifyPresentationStateChanged(false);
        // Two of the three changes turn presenting on, and the expected count is Presentation=2.
        logger.notifyPresentationStateChanged(true);
        logger.notifyMuteClicked();
        // With a mute click just before it, this event is expected as MutedFromApp=1 and
        // MutedFromNonTriggeredEvent=0.
        logger.notifyGotMuteEvent();
        logger.notifyHistoricSnapshotDownloaded();
        logger.notifyHistoricSnapshotDownloaded();
        logger.notifyNewToken();
        logger.stopSession();
        logger.stopSession();
        // No summary without a session, and one per session.
        assertSummary(0, "UserId=5e7a1c0de0000002", "CodecProduct=\"Room Kit\"", "CodecSoftwareVersion=\"ce9.15.0\"",
                "PresentationRunningOnConnect=true", "InCallOnConnect=true", "Presentation=2", "HistoricSnapshotsLoaded=2",
                "MutedFromApp=1", "MutedFromNonTriggeredEvent=0", "NumNewTokens=1");

        // A new session starts from zero; a mute event with no click before it came from the room.
        logger.startSession(system(false), false);
        // With no click in this session, the event is expected as MutedFromNonTriggeredEvent=1.
        logger.notifyGotMuteEvent();
        logger.stopSession();
        assertSummary(1, "PresentationRunningOnConnect=false", "InCallOnConnect=false", "Presentation=0",
                "HistoricSnapshotsLoaded=0", "MutedFromApp=0", "MutedFromNonTriggeredEvent=1", "NumNewTokens=0");
    }
}
