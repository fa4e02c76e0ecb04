/*
 * Pairs the app with a started VideoSystem and checks the screens and callbacks along the way. The
 * first test gives the app the room's token through the ultrasound.token property, records
 * listener callbacks in two lists, and follows the app from WelcomeActivity to DialerActivity. The
 * second test pairs through host.pair with a room whose call control is off. Each test leaves a
 * running system and host, which tearDown closes.
 */
package com.cisco.alto.client.pairing;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.cisco.alto.client.application.AltoApplication;
import com.cisco.alto.client.dialer.ConversationsActivity;
import com.cisco.alto.client.dialer.DialerActivity;
import com.cisco.alto.host.Host;
import com.cisco.alto.host.VideoSystem;
import com.cisco.proximity.client.ProximityClientConnectionAdapter;
import com.cisco.proximity.client.ProximityClientStatus;
import com.cisco.proximity.client.protocol2.response.InitConnectionStatusResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    private final Host host = new Host();
    /**
     * Set by each test, since each test starts its room with its own options.
     */
    private VideoSystem system;

    @After
    public void tearDown() {
        host.close();
        system.close();
    }

    @Test
    public void heardTokenPairsThroughWelcomeAndShowsTheDialer() throws Exception {
        system = VideoSystem.start("--name", "Room Orion");
        host.launch();
        host.press("Accept");
        final TextView info = (TextView) host.find("pairing_info_text");
        // Copy-on-write lists let callbacks append while the test thread later reads them.
        final List<String> heard = new CopyOnWriteArrayList<>();
        final List<String> shown = new CopyOnWriteArrayList<>();
        AltoApplication.getClient().addProximityClientConnectionListener(new ProximityClientConnectionAdapter() {
            @Override
            public void systemDetected(String address) {
                // Posted after the pairing screen's own post, so it reads the text that one set.
                new Handler(Looper.getMainLooper()).post(() -> shown.add(info.getText().toString()));
            }

            @Override
            public void getSystemNameOk(String address, String systemName) {
                heard.add("name " + systemName);
            }

            @Override
            public void initConnectionOk(String address, InitConnectionStatusResponse response) {
                heard.add("connected");
            }
        });
        // The token is set only after the listener is registered, so no detection callback is
        // missed.
        System.setProperty("ultrasound.token", system.token());

        assertTrue(host.until(() -> host.current() instanceof WelcomeActivity, 10000));
        assertEquals("Room Orion", ((TextView) host.find("system_name")).getText().toString());
        // The welcome screen already names the room while the client is not yet connected.
        assertFalse(AltoApplication.getClient().isConnected());
        assertTrue(host.until(() -> host.current() instanceof DialerActivity, 10000));
        assertEquals("Room Orion", ((TextView) host.find("system_name")).getText().toString());
        // Exactly one detection, and its posted read saw the pairing screen's connecting text.
        assertEquals("[System found, connecting...]", shown.toString());
        // The name arrives before the connection is confirmed.
        assertEquals("[name Room Orion, connected]", heard.toString());
        assertEquals(ProximityClientStatus.ENABLED, AltoApplication.getClient().getClientStatus());

        // Only the app's own requests to the room accept its certificate, which names no such address;
        // other connections keep their checks.
        String address = AltoApplication.getClient().getPairedSystemIP().getServerAddress().getHost();
        // A plain connection to the paired room's address must fail its certificate check. Any
        // HTTP answer fails the test, and only an IOException passes.
        HttpURLConnection other = (HttpURLConnection) new URL("https://" + address + "/byod").openConnection();
        try {
            fail("answered " + other.getResponseCode());
        } catch (IOException expected) {
        }
    }

    @Test
    public void withoutCallControlPairingShowsConversations() throws Exception {
        system = VideoSystem.start("--name", "Room Lyra", "--call-control", "off");
        // With call control off, pairing ends on ConversationsActivity instead of the dialer.
        assertTrue(host.pair(system) instanceof ConversationsActivity);
        assertFalse(AltoApplication.getClient().isCallControlEnabled());
        assertEquals("Room Lyra", AltoApplication.getClient().getPairedSystemName());
    }
}
