package com.cisco.proximity.client;

import com.cisco.alto.client.application.AltoApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class UltrasoundProximityClientTest {

    /** A loopback address where nothing listens (the stand-ins use 127.1-250.x.x). */
    private static final String NOWHERE = "127.255.0.1";

    private final UltrasoundProximityClient client = (UltrasoundProximityClient) AltoApplication.getClient();
    private final List<String> heard = new ArrayList<>();

    @After
    public void tearDown() {
        client.stop(false);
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

        client.systemDetected(NOWHERE, "aaaa", true, false);
        client.systemDetected(NOWHERE, "aaaa", true, false);
        assertEquals(ProximityClientStatus.DISABLED, client.getClientStatus());
        assertEquals("[DISABLED]", heard.toString());

        client.systemDetected(NOWHERE, "5555", false, true);
        assertEquals(ProximityClientStatus.UNKNOWN, client.getClientStatus());
        assertEquals("[DISABLED, disconnected true]", heard.toString());
        client.systemDetected(NOWHERE, "5555", false, true);
        assertEquals(ProximityClientStatus.DEACTIVATED, client.getClientStatus());

        client.sparkDetected();
        assertEquals(ProximityClientStatus.UNKNOWN, client.getClientStatus());
        client.sparkDetected();
        client.sparkDetected();
        assertEquals(ProximityClientStatus.SPARK, client.getClientStatus());
        assertEquals("[DISABLED, disconnected true, DEACTIVATED, disconnected true, SPARK]", heard.toString());
        assertNull(client.getPairedSystemIP());
    }
}
