/*
 * Checks that a wifi warning dialog appears while wifi is off and goes away once wifi is back. The
 * check runs twice: on the pairing screen and again on the dialer after pairing completes. A
 * single host drives the app, a video system is started in the test, and both are closed after it.
 */
package com.cisco.alto.client.application;

import android.app.Dialog;
import android.widget.TextView;

import com.cisco.alto.client.dialer.DialerActivity;
import com.cisco.alto.host.Host;
import com.cisco.alto.host.VideoSystem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WifiWarningTest {

    private final Host host = new Host();
    private VideoSystem system;

    @After
    public void tearDown() {
        host.close();
        system.close();
    }

    /**
     * Matches the exact message text in each open dialog's standard message view, so a dialog with
     * other text, or with no message view, does not count as the warning.
     */
    private boolean warningShown() {
        for (Dialog dialog : host.dialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && "Please connect to wifi to use Acme Proximity".contentEquals(message.getText())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each wifi change is followed by a host step before any check reads the dialogs.
     */
    private void wifi(boolean on) {
        host.setWifi(on);
        host.step();
    }

    @Test
    public void warningShowsWhileWifiIsOffOnPairingAndDialer() throws Exception {
        system = VideoSystem.start("--name", "Room Wega");
        host.launch();
        host.press("Accept");
        wifi(false);
        assertTrue(warningShown());
        wifi(true);
        assertFalse(warningShown());

        // AndroidPairingTest shows the pairing listener reads this property as the heard token, so
        // setting it completes pairing and the dialer opens within 20 seconds.
        System.setProperty("ultrasound.token", system.token());
        assertTrue(host.until(() -> host.current() instanceof DialerActivity, 20000));
        wifi(false);
        assertTrue(warningShown());
        wifi(true);
        assertFalse(warningShown());
    }
}
