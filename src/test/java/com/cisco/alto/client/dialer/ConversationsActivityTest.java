/*
 * Drives the in-call screen end to end through a host that types, taps, presses keys and waits.
 * Each test starts a VideoSystem with command-line options, pairs with it, dials from the dialer,
 * and waits for ConversationsActivity to show a given fragment in its container. Commands sent to
 * the system change call control, presentation, volume and call state, and the tests assert that
 * the screen follows. The app's own requests are checked through waitFor on the system's reports;
 * waitFor yields null when nothing matches in time. The host and the system are closed after every
 * test.
 */
package com.cisco.alto.client.dialer;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cisco.alto.client.application.AltoApplication;
import com.cisco.alto.client.presentation.NoPresentationFragment;
import com.cisco.alto.host.Host;
import com.cisco.alto.host.VideoSystem;
import com.cisco.proximity.client.R;
import com.cisco.proximity.client.UltrasoundProximityClient;
import com.cisco.proximity.client.protocol2.response.CallStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-call jobs from the start, against the video-system stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsActivityTest {

    private final Host host = new Host();
    private VideoSystem system;

    @After
    public void tearDown() {
        host.close();
        system.close();
    }

    /**
     * Casts the app's client to the concrete ultrasound class so the tests can read call state
     * such as inCall, getCallId and getCallStatus.
     */
    private UltrasoundProximityClient client() {
        return (UltrasoundProximityClient) AltoApplication.getClient();
    }

    private void dial(String address) {
        host.type("search_field", address);
        host.tap("call_button");
    }

    /**
     * Returns null unless the current activity is ConversationsActivity, so callers can check the
     * fragment on any screen without a cast.
     */
    private Fragment shown() {
        return host.current() instanceof ConversationsActivity
                ? host.current().getFragmentManager().findFragmentById(R.id.conversations_fragment_container) : null;
    }

    /**
     * Requires the fragment to be resumed, not just added, so the views read right afterwards are
     * in place. It waits up to 15 seconds.
     */
    private boolean until(Class<?> screen) {
        return host.until(() -> screen.isInstance(shown()) && shown().isResumed(), 15000);
    }

    private boolean backToDialer() {
        return host.until(() -> host.current() instanceof DialerActivity, 10000);
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /**
     * Always takes the first open dialog, so it is only called when exactly one dialog is
     * expected.
     */
    private AlertDialog dialog() {
        return (AlertDialog) host.dialogs().get(0);
    }

    @Test
    public void followsTheCallStateAndTheRoomsServices() throws Exception {
        system = VideoSystem.start("--name", "Room Vega");
        host.pair(system);
        // With call control off, even the idle screen shows the no-presentation view. Turning call
        // control back on returns to the dialer.
        system.command("callcontrol off");
        assertTrue(until(NoPresentationFragment.class));
        assertEquals("No one is presenting", text("no_presentation_text"));
        system.command("callcontrol on");
        assertTrue(backToDialer());

        dial("alice");
        // This is checked right after dialing and before any wait, because the spinner shows first
        // and the stage replaces it later.
        assertTrue(shown() instanceof SpinnerFragment);
        assertTrue(until(StageFragment.class));
        assertEquals("Room Vega", text("system_name"));
        // The font family is read through Robolectric's shadow of the typeface.
        assertEquals("sans-serif", shadowOf(((TextView) host.find("participant")).getTypeface()).getFontDescription().getFamilyName());
        // Made again from its saved state, it still follows the call.
        host.recreate();
        assertTrue(until(StageFragment.class));

        // With share-to-client off, starting a presentation switches the stage to the
        // no-presentation view. Its text is polled because it can change after the fragment has
        // already resumed.
        system.command("sharetoclient off");
        system.command("present stubs/slides/slide-1.jpg");
        assertTrue(until(NoPresentationFragment.class));
        assertTrue(host.until(() -> text("no_presentation_text").equals("Presenting to clients disabled"), 5000));
        system.command("stop");
        assertTrue(until(StageFragment.class));

        system.command("hangup");
        assertTrue(backToDialer());
    }

    @Test
    public void endAsksFirstAndAConnectingCallEndsAtOnce() throws Exception {
        system = VideoSystem.start();
        host.pair(system);
        dial("alice");
        assertTrue(until(StageFragment.class));

        host.tap("menubar_end");
        // Title, message and positive button are joined by spaces. The message is the remote name
        // followed by a newline, so the string reads title, then name and newline, then End.
        assertEquals("You are ending call with: alice\n End", shadowOf(dialog()).getTitle() + " "
                + shadowOf(dialog()).getMessage() + " " + dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        host.press("Cancel");
        assertTrue(host.dialogs().isEmpty());
        // A null from waitFor after half a second shows the system never received an end. Cancel
        // only closes the dialog and the call stays up.
        assertNull(system.waitFor("ended", 500));
        assertTrue(client().inCall());
        assertTrue(shown() instanceof StageFragment);

        host.tap("menubar_end");
        host.press("End");
        // Confirming ends the call through disconnectAll, which the system reports.
        assertNotNull(system.waitFor("ended: disconnectAll from the app", 5000));
        assertTrue(backToDialer());

        // API 4 (above 2): while the call connects, End ends it without asking.
        dial("bob");
        // A non-empty call id means the client knows the call; here it is still connecting.
        assertTrue(host.until(() -> !client().getCallId().isEmpty(), 5000));
        assertTrue(client().isCallConnecting());
        host.tap("menubar_end");
        assertTrue(host.dialogs().isEmpty());
        // A connecting call ends through a single disconnect, with no dialog shown first.
        assertNotNull(system.waitFor("bob> ended: disconnect from the app", 5000));
        assertTrue(backToDialer());
    }

    @Test
    public void muteVolumeAndKeypadReachTheRoomAndBack() throws Exception {
        system = VideoSystem.start();
        host.pair(system);
        dial("alice");
        assertTrue(until(StageFragment.class));

        host.tap("menubar_mute");
        assertTrue(host.find("menubar_mute").isActivated());
        // The button turns activated at once, before the system confirms the mute. Later, an
        // unmute sent from the room clears it within ten seconds.
        assertNotNull(system.waitFor("micMute -> 200 OK: muted true", 5000));
        system.command("unmute");
        assertTrue(host.until(() -> !host.find("menubar_mute").isActivated(), 10000));

        SeekBar slider = (SeekBar) host.find("volume_slider_horizontal");
        // The slider, the volume keys and the room all act on one volume: 80, then 85 after one
        // key up, then 80 after one key down. The room setting 20 then moves the slider to 20 and
        // swaps the icon to speaker_1.
        host.slide("volume_slider_horizontal", 80);
        assertNotNull(system.waitFor("setVolume -> 200 OK: volume 80", 5000));
        host.key(KeyEvent.KEYCODE_VOLUME_UP);
        assertNotNull(system.waitFor("increaseVolume -> 200 OK: volume 85", 5000));
        host.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertNotNull(system.waitFor("decreaseVolume -> 200 OK: volume 80", 5000));
        system.command("volume 20");
        assertTrue(host.until(() -> slider.getProgress() == 20, 10000));
        assertEquals(R.drawable.volumeslider_speaker_1, shadowOf(((ImageView) host.find("volume_slider_icon_horizontal"))
                .getDrawable()).getCreatedFromResId());

        host.tap("menubar_keypad");
        // The keypad shows after tapping its button, and each key is reported to the system as a
        // DTMF tone. The hash key's report shows the digits sent so far, including the earlier 1.
        assertTrue(host.find("keypad").isShown());
        host.tap("keypad1");
        assertNotNull(system.waitFor("DTMF '1'", 5000));
        host.tap("keypadHash");
        assertNotNull(system.waitFor("digits so far: call 1 1#", 5000));
    }

    @Test
    public void addDialsAnotherCallUpToTheRoomsLimit() throws Exception {
        // The max-calls option caps the room at two calls, so the add button hides once the second
        // call is up.
        system = VideoSystem.start("--max-calls", "2");
        host.pair(system);
        dial("alice");
        assertTrue(until(StageFragment.class));
        assertTrue(host.find("menubar_add").isShown());

        host.tap("menubar_add");
        // Add opens AddActivity, and dial() works there, so it has the same search field and call
        // button.
        assertTrue(host.current() instanceof AddActivity);
        dial("bob");
        // Waits for two call statuses and for the second to be CONNECTED, not just listed.
        assertTrue(host.until(() -> client().getCallStatus().size() == 2 && shown() instanceof StageFragment
                && client().getCallStatus().get(1).getCallStatus() == CallStatus.CONNECTED, 15000));
        assertFalse(host.find("menubar_add").isShown());

        host.tap("menubar_end");
        // With two calls, the end dialog lists each remote name on its own line, and its button
        // reads End both.
        assertEquals("alice\nbob\n", shadowOf(dialog()).getMessage().toString());
        host.press("End both");
        assertNotNull(system.waitFor("bob> ended: disconnectAll", 5000));
        assertTrue(backToDialer());
    }
}
