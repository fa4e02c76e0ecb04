package com.cisco.alto.client.pairing;

import android.widget.TextView;

import com.cisco.alto.client.application.AltoApplication;
import com.cisco.alto.client.dialer.DialerActivity;
import com.cisco.alto.host.Host;
import com.cisco.alto.host.VideoSystem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    private final Host host = new Host();
    private VideoSystem system;

    @After
    public void tearDown() {
        host.close();
        system.close();
    }

    @Test
    public void heardTokenPairsAndShowsTheDialer() throws Exception {
        system = VideoSystem.start("--name", "Room Orion");
        assertTrue(host.pair(system) instanceof DialerActivity);
        assertEquals("Room Orion", ((TextView) host.find("system_name")).getText().toString());
        assertEquals("Room Orion", AltoApplication.getClient().getPairedSystemName());
    }
}
