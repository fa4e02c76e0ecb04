/*
 * Checks the very first launch of the app. The launched screen is PairingActivity, which opens a
 * dialog with Accept and Review buttons while the system finder is still idle. Pressing Accept
 * closes the dialog and starts the search, which the test polls for up to 2000 ms before it reads
 * the status text.
 */
package com.cisco.alto.client.pairing;

import android.app.AlertDialog;
import android.widget.TextView;

import com.cisco.alto.client.application.AltoApplication;
import com.cisco.alto.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void firstStartAsksForTheEulaThenListens() {
        Host host = new Host();
        assertTrue(host.application() instanceof AltoApplication);
        assertTrue(host.launch() instanceof PairingActivity);

        AlertDialog eula = (AlertDialog) host.dialogs().get(0);
        assertEquals("Accept", eula.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Review", eula.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The search must wait until the dialog is accepted.
        assertFalse(AltoApplication.getClient().getSystemFinder().isSearching());

        host.press("Accept");
        assertTrue(host.until(() -> AltoApplication.getClient().getSystemFinder().isSearching(), 2000));
        assertEquals("Searching for video systems...", ((TextView) host.find("pairing_info_text")).getText().toString());
        assertTrue(host.dialogs().isEmpty());
    }
}
