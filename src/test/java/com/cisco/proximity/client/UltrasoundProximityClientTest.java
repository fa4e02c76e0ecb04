package com.cisco.proximity.client;

import com.cisco.alto.client.application.AltoApplication;
import com.cisco.proximity.client.protocol2.response.CallStatus;
import com.cisco.proximity.client.protocol2.response.CallStatusInfo;
import com.cisco.proximity.client.protocol2.response.ContactSearchHit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** setCallStatus: what a new call list makes of the one before (recents, dial outcome). */
@RunWith(RobolectricTestRunner.class)
public class UltrasoundProximityClientTest {

    private final UltrasoundProximityClient client = (UltrasoundProximityClient) AltoApplication.getClient();

    /** Calls from "ID STATUS NAME" words. */
    private void update(String... calls) {
        List<CallStatusInfo> list = new ArrayList<>();
        for (String call : calls) {
            String[] w = call.split(" ");
            list.add(new CallStatusInfo(w[0], CallStatus.valueOf(w[1]), w[2], w[2] + "@example.com"));
        }
        client.setCallStatus(list, 5);
    }

    private String recents() {
        String all = "";
        for (ContactSearchHit hit : client.getRecentsController().getAllRecents()) {
            all += hit.getName() + " " + hit.getType() + "; ";
        }
        return all;
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().forEach(i -> actions.add(i.getAction()));
        return actions;
    }

    @Test
    public void ringingCallsBecomeReceivedOrMissed() {
        // Nothing before the first list: nothing recorded.
        update("1 RINGING ann", "2 RINGING bo", "3 RINGING cy", "4 RINGING di", "5 CONNECTED ed");
        assertEquals("", recents());
        // Connected or connecting: received; still ringing: left; any other state or gone: missed.
        update("1 CONNECTED ann", "2 CONNECTING bo", "3 RINGING cy", "4 DISCONNECTING di");
        assertEquals("di recentsMissed; bo recentsReceived; ann recentsReceived; ", recents());
        update();
        assertEquals("cy recentsMissed; di recentsMissed; bo recentsReceived; ann recentsReceived; ", recents());
    }

    @Test
    public void aDialSucceedsOnceACallConnects() {
        update("0 DIALLING ann");
        update("7 CONNECTING ann");
        update("0 DIALLING bo");
        update();
        update();
        assertEquals("[com.cisco.proximity.client.DIAL_SUCCESSFUL, com.cisco.proximity.client.DIAL_FAILED]",
                broadcasts().toString());
        assertEquals("", recents());
    }
}
