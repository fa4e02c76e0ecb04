/*
 * Exercises the dialer screen end to end. It covers submitting a typed address, searching the
 * directory and recents while typing, the recents list with tap-to-dial and long-press delete, and
 * call intents that arrive before and after pairing. Each test starts a VideoSystem with options
 * such as connect delay and search time, pairs with it, and checks both the host's current screen
 * and what the system reports. rows() reads what the list shows and recents() reads what the
 * client's recents controller stores, so the tests can compare the two.
 */
package com.cisco.alto.client.dialer;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.cisco.alto.client.application.AltoApplication;
import com.cisco.alto.client.pairing.PairingActivity;
import com.cisco.alto.host.Host;
import com.cisco.alto.host.VideoSystem;
import com.cisco.proximity.client.R;
import com.cisco.proximity.client.protocol2.response.ContactSearchHit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The dialer's jobs from the start, against the video-system stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DialerTest {

    private final Host host = new Host();
    private VideoSystem system;

    @After
    public void tearDown() {
        host.close();
        system.close();
    }

    @Test
    public void typedAddressIsDialedAndRecordedWhileConversationsConnects() throws Exception {
        system = VideoSystem.start("--connect-delay", "2");
        host.pair(system);
        // GO on the still-empty field stays on the dialer.
        host.editorAction("search_field", EditorInfo.IME_ACTION_GO);
        assertTrue(host.current() instanceof DialerActivity);

        host.type("search_field", "5000");
        host.editorAction("search_field", EditorInfo.IME_ACTION_GO);
        // ConversationsActivity and its spinner appear at once, well before the two-second connect
        // delay ends.
        assertTrue(host.current() instanceof ConversationsActivity);
        assertTrue(fragment() instanceof SpinnerFragment);
        assertNotNull(system.waitFor("call 1 to Helpdesk <5000> connecting", 10000));
        assertTrue(host.until(() -> fragment() instanceof StageFragment, 10000));
        assertTrue(host.current() instanceof ConversationsActivity);
        // The dial is stored exactly once as a placed recent, with the typed address used as both
        // name and address.
        assertEquals("5000 5000 recentsPlaced", recents().get(0));
        assertEquals(1, recents().size());
    }

    @Test
    public void typingSearchesTheDirectoryAndRecentsAndAHitIsDialed() throws Exception {
        // The one-second search time keeps the busy icon up long enough to be seen. The system's
        // uri supplies the domain that typing @ completes to later.
        system = VideoSystem.start("--uri", "room@video.example", "--search-time", "1", "--connect-delay", "0.3");
        host.pair(system);
        host.type("search_field", "bo");
        // searching() is true while the field's left compound drawable is an AnimationDrawable.
        assertTrue(host.until(() -> searching(), 5000));
        // Three directory hits must arrive and the busy icon must stop; the hit dialed next is the
        // third row.
        assertTrue(host.until(() -> list().getCount() == 3 && !searching(), 10000));
        assertEquals("Boardroom East boardroom.east@example.com searchHit", rows(list()).get(2));

        host.tap("Boardroom East");
        assertNotNull(system.waitFor("<boardroom.east@example.com> connected", 10000));
        system.command("hangup");
        assertTrue(host.until(() -> host.current() instanceof DialerActivity, 10000));
        host.type("search_field", "bo");
        // The same search now also finds the placed recent, which appears after the directory hits
        // as a fourth row.
        assertTrue(host.until(() -> list().getCount() == 4, 10000));
        assertEquals("Boardroom East boardroom.east@example.com recentsPlaced", rows(list()).get(3));

        EditText field = (EditText) host.find("search_field");
        // Typing @ appends the system's domain and selects it: two letters, the @ and a
        // 13-character domain make 16 characters. The selection runs from 3 to 16, so the @ stays
        // and typing overwrites only the domain.
        host.type("search_field", "@");
        assertEquals("bo@video.example", field.getText().toString());
        assertEquals(3, field.getSelectionStart());
        assertEquals(16, field.getSelectionEnd());
        // An empty field lists all recents in stored order.
        host.tap("search_field_clear");
        assertEquals("", field.getText().toString());
        assertEquals(recents(), rows(list()));
    }

    @Test
    public void recentsListNewestFirstDialOnTapAndDeleteOnConfirm() throws Exception {
        system = VideoSystem.start("--connect-delay", "0.3");
        host.pair(system);
        host.type("search_field", "5000");
        host.tap("call_button");
        assertNotNull(system.waitFor("call 1 Helpdesk <5000> connected", 10000));
        system.command("hangup");
        assertTrue(host.until(() -> host.current() instanceof DialerActivity, 10000));
        // An incoming call from the room shows a dialog. Hanging it up unanswered records a missed
        // recent, which lists above the older placed call.
        system.command("call Dana dana@example.org");
        assertTrue(host.until(() -> !host.dialogs().isEmpty(), 10000));
        system.command("hangup");
        assertTrue(host.until(() -> list().getCount() == 2 && host.dialogs().isEmpty(), 10000));
        assertEquals("Dana dana@example.org recentsMissed", rows(list()).get(0));
        assertEquals("5000 5000 recentsPlaced", rows(list()).get(1));

        // A long press asks before deleting, and Cancel keeps both rows.
        host.longTap("Dana");
        host.press("Cancel");
        assertEquals(2, recents().size());
        host.longTap("Dana");
        assertTrue(host.find("Delete Dana").isShown());
        // Confirming removes the row from both the list and the store, keeping them equal.
        host.press("Delete");
        assertEquals(1, list().getCount());
        assertEquals(rows(list()), recents());

        // The call-status replies to the hang-up's events come first: one answered after the dial
        // would count as a failed dial.
        host.run(1000);
        host.tap("5000");
        // This is call 3 because the placed call and the missed call used 1 and 2.
        assertNotNull(system.waitFor("call 3 to Helpdesk <5000> connecting", 10000));
        assertTrue(host.current() instanceof ConversationsActivity);
    }

    @Test
    public void callIntentFillsTheFieldAfterPairingAndAutoDialDials() throws Exception {
        system = VideoSystem.start();
        // The call intent arrives before pairing, so the app stays on pairing. The address waits
        // until the dialer opens and then fills the field.
        host.launch();
        host.send(new Intent(Intent.ACTION_CALL, Uri.parse("sip:carol.chen@example.com")));
        assertTrue(host.current() instanceof PairingActivity);
        host.press("Accept");
        System.setProperty("ultrasound.token", system.token());
        assertTrue(host.until(() -> host.current() instanceof DialerActivity, 20000));
        assertEquals("sip:carol.chen@example.com", ((EditText) host.find("search_field")).getText().toString());

        // With autoDial set, the intent dials at once, and the tel uri is sent as given.
        host.send(new Intent(Intent.ACTION_CALL, Uri.parse("tel:5000")).putExtra("autoDial", true));
        assertNotNull(system.waitFor("<tel:5000> connecting", 10000));
        assertTrue(host.current() instanceof ConversationsActivity);
    }

    private Fragment fragment() {
        return host.current().getFragmentManager().findFragmentById(R.id.conversations_fragment_container);
    }

    private boolean searching() {
        return ((EditText) host.find("search_field")).getCompoundDrawables()[0] instanceof AnimationDrawable;
    }

    private ListView list() {
        return (ListView) host.find("contact_list");
    }

    /** The list's rows as "name address type". */
    @SuppressWarnings("unchecked")
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each item is the adapter's row map with name, uri and type keys.
            Map<String, String> row = (Map<String, String>) list.getItemAtPosition(i);
            rows.add(row.get("name") + " " + row.get("uri") + " " + row.get("type"));
        }
        return rows;
    }

    /** The stored recents, newest first, as "name address type". */
    private static List<String> recents() {
        List<String> rows = new ArrayList<>();
        for (ContactSearchHit hit : AltoApplication.getClient().getRecentsController().getAllRecents()) {
            // Only the first call address of each stored hit is used.
            rows.add(hit.getName() + " " + hit.getCallAddresses().get(0) + " " + hit.getType());
        }
        return rows;
    }
}
