/*
 * Robolectric test of the about screen, driven through the Host helper. It opens the screen before
 * Accept on first launch and again from the pairing screen. It checks that the system finder stops
 * searching while the screen is in front, including while links go out to a browser. It also
 * checks that searching starts again within 2000 ms after leaving by the cross or by the back key.
 * listening() reads the search state of the shared client's finder.
 */
package com.cisco.alto.client.about;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.cisco.alto.client.application.AltoApplication;
import com.cisco.alto.client.pairing.PairingActivity;
import com.cisco.alto.host.Host;
import com.cisco.splunk.SplunkUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    private static boolean listening() {
        return AltoApplication.getClient().getSystemFinder().isSearching();
    }

    @Test
    public void aboutHoldsListeningShowsVersionAndSupportIdAndOpensLinksInABrowser() throws Exception {
        host.launch();
        // On first launch Review opens the about screen; its cross returns to the screen where
        // Accept is pressed, and only after that does searching start.
        host.press("Review");
        assertTrue(host.current() instanceof AboutActivity);
        host.tap("about_cross");
        host.press("Accept");
        assertTrue(host.until(AboutActivityTest::listening, 2000));

        host.tap("pairing_about_button");
        assertTrue(host.current() instanceof AboutActivity);
        assertFalse(listening());
        assertEquals("Version android-1.0-beta", ((TextView) host.find("about_version_label")).getText().toString());
        // The expected support ID is the 40-hex-digit SHA-1 of the fixed ID string, computed with
        // the same SplunkUtil helper.
        assertEquals("Support ID: " + SplunkUtil.sha1Hash("5e7a1c0de0000001"), ((TextView) host.find("support_id_label")).getText().toString());

        String[][] links = {
                {"about_privacy_statement", "http://www.acme.example/legal/privacy.html"},
                {"about_eula", "http://www.acme.example/go/eula"},
                {"about_support", "http://www.acme.example/go/proximity"}};
        for (String[] link : links) {
            host.tap(link[0]);
            // The last outside intent is the one this tap sent; earlier taps in the loop leave
            // theirs in the list.
            List<Intent> sent = host.outsideIntents();
            assertEquals(Intent.ACTION_VIEW, sent.get(sent.size() - 1).getAction());
            assertEquals(link[1], sent.get(sent.size() - 1).getDataString());
            assertFalse(listening());
            // Brings the app back from the browser so the next tap is made on the about screen
            // again.
            host.resumeApp();
        }

        host.tap("about_cross");
        assertTrue(host.current() instanceof PairingActivity);
        assertTrue(host.until(AboutActivityTest::listening, 2000));
        host.tap("pairing_about_button");
        assertFalse(listening());
        // Back is the second way out, and it must restart searching just as the cross does.
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.current() instanceof PairingActivity);
        assertTrue(host.until(AboutActivityTest::listening, 2000));
    }
}
