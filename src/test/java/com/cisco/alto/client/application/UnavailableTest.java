/*
 * Robolectric tests that the unavailable screen follows the code the phone hears. The tests set
 * the system property "ultrasound.token" to the token the phone should hear. hear() first sends
 * the code to the room and then sets the property to the room's own token with everything after
 * its first eight characters replaced by that code. The disabled test returns to the room's own
 * code and expects pairing to go on.
 */
package com.cisco.alto.client.application;

import android.content.Intent;
import android.widget.TextView;

import com.cisco.alto.client.dialer.DialerActivity;
import com.cisco.alto.client.pairing.WelcomeActivity;
import com.cisco.alto.host.Host;
import com.cisco.alto.host.VideoSystem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UnavailableTest {

    private final Host host = new Host();
    private VideoSystem system;

    @After
    public void tearDown() {
        host.close();
        // The Spark test starts no system, so system can still be null here.
        if (system != null) {
            system.close();
        }
    }

    @Test
    public void disabledAndDeactivatedCodesNameTheSystemAndWhyUntilTheCodeIsBack() throws Exception {
        system = VideoSystem.start("--name", "Room Vega");
        // The room's own code is whatever follows the first eight characters of its token; it is
        // kept to be heard again at the end.
        String code = system.token().substring(8);
        host.launch();
        host.press("Accept");

        hear("aaaa");
        assertTrue(host.until(() -> shows("Room Vega", "Proximity is disabled"), 10000));
        assertEquals("Proximity has been disabled on this video system.", text("unavailable_body_text"));
        hear("5555");
        assertTrue(host.until(() -> shows("Room Vega", "Proximity is deactivated"), 15000));
        assertEquals("Proximity is not activated on this video system.", text("unavailable_body_text"));
        // Hearing the room's own code again leaves the unavailable screen: the welcome screen
        // names the room, and the dialer follows within 10000 ms.
        hear(code);
        assertTrue(host.until(() -> host.current() instanceof WelcomeActivity, 15000));
        assertEquals("Room Vega", text("system_name"));
        assertTrue(host.until(() -> host.current() instanceof DialerActivity, 10000));
    }

    @Test
    public void sparkRoomSaysWhyAndOffersTheSparkApp() {
        host.launch();
        host.press("Accept");
        // Set directly, with no system started, because only the token is needed to reach the
        // Spark status.
        System.setProperty("ultrasound.token", "SPARK");
        assertTrue(host.until(() -> host.current() instanceof UnavailableActivity, 10000));
        assertEquals("This is a Spark room", text("unavailable_heading_text"));
        assertEquals("This video system is used with the Spark app.", text("unavailable_body_text"));
        host.tap("spark_launch_button");
        // This is the first intent sent outside the app in this test, so index 0 holds the
        // launcher intent from the button.
        assertEquals(Intent.ACTION_MAIN, host.outsideIntents().get(0).getAction());
    }

    /** The room takes the code and the phone hears it. */
    private void hear(String code) {
        system.command("code " + code);
        // The room takes the code before the property changes, so by the time the phone hears the
        // new token the room already holds that code.
        System.setProperty("ultrasound.token", system.token().substring(0, 8) + code);
    }

    private boolean shows(String name, String heading) {
        return host.current() instanceof UnavailableActivity
                && name.equals(text("unavailable_system_text")) && heading.equals(text("unavailable_heading_text"));
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }
}
