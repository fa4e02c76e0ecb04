/*
 * Robolectric tests of incoming calls, each starting a VideoSystem, pairing the Host with it and
 * driving it by text commands. ringing waits up to 10000 ms for a first dialog whose message
 * equals the given text: the caller names, each followed by a newline. recents() joins the
 * client's recents as "name type; " so that their order and kinds can be compared in one string.
 * tearDown closes both the host and the system.
 */
package com.cisco.alto.client.application;

import android.app.AlertDialog;

import com.cisco.alto.client.dialer.ConversationsActivity;
import com.cisco.alto.client.dialer.DialerActivity;
import com.cisco.alto.host.Host;
import com.cisco.alto.host.VideoSystem;
import com.cisco.proximity.client.protocol2.response.ContactSearchHit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Incoming calls from the start: AltoActivity's dialog, against the video-system stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    private final Host host = new Host();
    private VideoSystem system;

    @After
    public void tearDown() {
        host.close();
        system.close();
    }

    private boolean ringing(String message) {
        // The lambda is checked again and again until it is true or 10000 ms have passed.
        return host.until(() -> !host.dialogs().isEmpty()
                && message.equals(shadowOf(dialog()).getMessage().toString()), 10000);
    }

    private AlertDialog dialog() {
        return (AlertDialog) host.dialogs().get(0);
    }

    private String recents() {
        String all = "";
        // Kept in the order getAllRecents returns; the expected strings below put the newest call
        // first.
        for (ContactSearchHit hit : AltoApplication.getClient().getRecentsController().getAllRecents()) {
            all += hit.getName() + " " + hit.getType() + "; ";
        }
        return all;
    }

    @Test
    public void ringingCallIsAnsweredOrDeclinedAndRecorded() throws Exception {
        system = VideoSystem.start();
        host.pair(system);
        system.command("call Erin erin@example.com");
        assertTrue(ringing("Erin\n"));
        // Not yet handled: the dialog comes back with the app.
        host.home();
        host.resumeApp();
        assertTrue(ringing("Erin\n"));

        // Once the call is answered, going home and back must not bring the dialog back, unlike
        // the unanswered call above.
        host.press("Answer");
        host.home();
        host.resumeApp();
        assertTrue(host.dialogs().isEmpty());
        // waitFor gives null if the system does not report that line within 5000 ms.
        assertNotNull(system.waitFor("Erin <erin@example.com> answered", 5000));
        assertTrue(host.until(() -> host.current() instanceof ConversationsActivity, 10000));
        system.command("hangup");
        assertTrue(host.until(() -> host.current() instanceof DialerActivity, 10000));
        assertEquals("Erin recentsReceived; ", recents());

        system.command("call Frank frank@example.com");
        assertTrue(ringing("Frank\n"));
        host.press("Decline");
        assertNotNull(system.waitFor("Frank <frank@example.com> ended: rejected", 5000));

        system.command("call Gina gina@example.com");
        assertTrue(ringing("Gina\n"));
        // The caller hangs up before anyone answers, so the dialog must close by itself.
        system.command("hangup");
        assertTrue(host.until(() -> host.dialogs().isEmpty(), 10000));
        // Newest first: Gina, then Frank, then Erin. Frank, though declined, is recorded as
        // missed, and only the answered call is received.
        assertTrue(host.until(() -> recents().equals("Gina recentsMissed; Frank recentsMissed; Erin recentsReceived; "), 5000));
    }

    @Test
    public void dialogWordingFollowsTheNumberOfCallers() throws Exception {
        system = VideoSystem.start();
        host.pair(system);
        // Each entry is the title, the positive button text and the negative button text joined by
        // spaces, for one, two and three callers.
        String[] expected = {"Incoming call: Answer Decline", "Incoming calls: Add both Decline both",
                "Incoming calls: Add all Decline all"};
        String callers = "";
        for (int i = 1; i <= 3; i++) {
            system.command("call Caller" + i + " caller" + i + "@example.com");
            // Names build up, so each wait expects every caller so far, e.g. "Caller1\nCaller2\n"
            // when i is 2.
            callers += "Caller" + i + "\n";
            assertTrue(ringing(callers));
            assertEquals(expected[i - 1], shadowOf(dialog()).getTitle() + " " + dialog().getButton(AlertDialog.BUTTON_POSITIVE)
                    .getText() + " " + dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        }
    }
}
