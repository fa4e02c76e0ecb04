/*
 * Tests the app's UltrasoundProximityClient without a room. setCallStatus lists built from short
 * strings drive the recents list and the dial broadcasts. systemDetected and sparkDetected calls
 * drive the client status and the listeners it notifies. The client is the shared instance from
 * AltoApplication, and tearDown calls stop(false) on it after each test.
 */
package com.cisco.proximity.client;

import android.app.Application;

import com.cisco.alto.client.application.AltoApplication;
import com.cisco.proximity.client.protocol2.response.CallStatus;
import com.cisco.proximity.client.protocol2.response.CallStatusInfo;
import com.cisco.proximity.client.protocol2.response.ContactSearchHit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UltrasoundProximityClientTest {

    /** A loopback address where nothing listens (the stand-ins use 127.1-250.x.x). */
    private static final String NOWHERE = "127.255.0.1";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The instance AltoApplication holds, so what it records is what the rest of the app would
     * see.
     */
    private final UltrasoundProximityClient client = (UltrasoundProximityClient) AltoApplication.getClient();
    private final List<String> heard = new ArrayList<>();

    @After
    public void tearDown() {
        client.stop(false);
    }

    /** setCallStatus: calls from "ID STATUS NAME" words. */
    private void update(String... calls) {
        List<CallStatusInfo> list = new ArrayList<>();
        for (String call : calls) {
            String[] w = call.split(" ");
            // CallStatus.valueOf needs the exact constant name such as RINGING; any other word
            // throws IllegalArgumentException.
            list.add(new CallStatusInfo(w[0], CallStatus.valueOf(w[1]), w[2], w[2] + "@example.com"));
        }
        client.setCallStatus(list, 5);
    }

    private String recents() {
        String all = "";
        for (ContactSearchHit hit : client.getRecentsController().getAllRecents()) {
            // One "name type; " entry per recent, in the order getAllRecents returns, newest first
            // as the asserts show; whole strings are compared, so order matters.
            all += hit.getName() + " " + hit.getType() + "; ";
        }
        return all;
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // The actions of every broadcast sent so far in this test's application, in the order
        // sent.
        shadowOf(application).getBroadcastIntents().forEach(i -> actions.add(i.getAction()));
        return actions;
    }

    @Test
    public void ringingCallsBecomeReceivedOrMissed() {
        // Nothing before the first list: nothing recorded.
        update("1 RINGING ann", "2 RINGING bo", "3 RINGING cy", "4 RINGING di", "5 CONNECTED ed");
        assertEquals("", recents());
        // Connected or connecting: received; still ringing: left; any other state or gone: missed.
        update("1 CONNECTED ann", "2 CONNECTING bo", "3 RINGING cy", "4 DISCONNECTING di");
        // Trace: ann CONNECTED and bo CONNECTING become received, di DISCONNECTING becomes missed,
        // cy still ringing is left out, and ed never rang, so it adds nothing.
        assertEquals("di recentsMissed; bo recentsReceived; ann recentsReceived; ", recents());
        update();
        // The empty list drops cy while it still rang, so cy is added as missed, newest on top.
        assertEquals("cy recentsMissed; di recentsMissed; bo recentsReceived; ann recentsReceived; ", recents());
    }

    @Test
    public void aDialSucceedsOnceACallConnects() {
        update("0 DIALLING ann");
        update("7 CONNECTING ann");
        update("0 DIALLING bo");
        update();
        update();
        // The dial followed by call 7 connecting gives DIAL_SUCCESSFUL; bo's dial is followed only
        // by empty lists and ends as DIAL_FAILED, and neither dial adds a recent.
        assertEquals("[com.cisco.proximity.client.DIAL_SUCCESSFUL, com.cisco.proximity.client.DIAL_FAILED]",
                broadcasts().toString());
        assertEquals("", recents());
    }

    @Test
    public void statusEventsFireFromUnknownAndAnyOtherChangeDropsThePairing() {
        client.addProximityClientListener(new ProximityClientAdapter() {
            @Override
            public void serviceStatusChanged(ProximityClientStatus status) {
                heard.add(status.name());
            }
        });
        client.addProximityClientConnectionListener(new ProximityClientConnectionAdapter() {
            @Override
            public void disconnected(String address, boolean restart) {
                heard.add("disconnected " + restart);
            }
        });

        // Two identical detections: the status becomes DISABLED and a single event is heard, so
        // the repeat fires nothing.
        client.systemDetected(NOWHERE, "aaaa", true, false);
        client.systemDetected(NOWHERE, "aaaa", true, false);
        assertEquals(ProximityClientStatus.DISABLED, client.getClientStatus());
        assertEquals("[DISABLED]", heard.toString());

        // From DISABLED, a detection of another kind first drops the pairing (disconnected with
        // restart true) and moves to UNKNOWN without a status event; the repeat then reaches
        // DEACTIVATED and fires it.
        client.systemDetected(NOWHERE, "5555", false, true);
        assertEquals(ProximityClientStatus.UNKNOWN, client.getClientStatus());
        assertEquals("[DISABLED, disconnected true]", heard.toString());
        client.systemDetected(NOWHERE, "5555", false, true);
        assertEquals(ProximityClientStatus.DEACTIVATED, client.getClientStatus());

        // sparkDetected takes the same path: the first call leaves DEACTIVATED for UNKNOWN with a
        // disconnect, and SPARK is reached by the third call.
        client.sparkDetected();
        assertEquals(ProximityClientStatus.UNKNOWN, client.getClientStatus());
        client.sparkDetected();
        client.sparkDetected();
        assertEquals(ProximityClientStatus.SPARK, client.getClientStatus());
        assertEquals("[DISABLED, disconnected true, DEACTIVATED, disconnected true, SPARK]", heard.toString());
        // After all of this no system IP remains paired.
        assertNull(client.getPairedSystemIP());
    }
}
