/*
 * Checks the update check against an update server that StandIn starts with updateserver.py at the
 * HostsFile address. A newer server version opens UpdateActivity and posts a notification, and
 * that screen stays in front even after a room pairs. The download button hands the update URL to
 * another app. The same version, or a server that cannot be reached, is logged as needing no
 * update.
 */
package com.cisco.alto.client.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cisco.alto.client.application.AltoApplication;
import com.cisco.alto.host.Host;
import com.cisco.alto.host.HostsFile;
import com.cisco.alto.host.StandIn;
import com.cisco.alto.host.VideoSystem;
import com.cisco.proximity.client.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private final Host host = new Host();
    private StandIn server;
    /**
     * Null in the test that starts no room, hence the check in tearDown.
     */
    private VideoSystem system;

    @After
    public void tearDown() {
        host.close();
        server.close();
        if (system != null) {
            system.close();
        }
    }

    @Test
    public void newerServerVersionShowsTheUpdateScreenAndNotificationAndHoldsOtherScreens() throws Exception {
        server = new StandIn("updateserver.py", HostsFile.UPDATE_SERVER, "--version", "android-1.1-beta");
        system = VideoSystem.start("--name", "Room Vega");
        // Its true result also shows that the file did not exist beforehand.
        assertTrue(new File(host.application().getFilesDir(), "eula_file").createNewFile()); // accepted at an earlier start
        // Set before launch, so pairing can start as soon as the app runs.
        System.setProperty("ultrasound.token", system.token());
        host.launch();
        assertTrue(host.until(() -> host.current() instanceof UpdateActivity, 20000));

        Context app = host.application();
        // Only the first posted notification is checked, against the three update strings.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.update_ticker), shown.tickerText.toString());
        assertEquals(app.getString(R.string.update_title), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.update_text), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The room is paired meanwhile, yet the update screen stays in front.
        assertTrue(host.until(() -> AltoApplication.getClient().isConnected(), 20000));
        // Gives the app 2.5 seconds of running after pairing to bring another screen forward,
        // which it must not do.
        host.run(2500);
        assertTrue(host.current() instanceof UpdateActivity);

        host.tap("download_button");
        // The download goes out as an intent for another app, which the host records instead of
        // starting.
        Intent download = host.outsideIntents().get(0);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(UpdateManager.UPDATE_URL, download.getData());
    }

    @Test
    public void sameVersionOrNoServerNeedsNoUpdate() throws Exception {
        UpdateManager manager = new UpdateManager(host.application());
        server = new StandIn("updateserver.py", HostsFile.UPDATE_SERVER, "--version", "android-1.0-beta");
        assertFalse(updateNeeded(manager));
        assertTrue(logged("Installed: android-1.0-beta == Server:android-1.0-beta. Update not needed."));

        // With the server closed, the version cannot be fetched, and the check still answers
        // false.
        server.close();
        assertFalse(updateNeeded(manager));
        assertTrue(logged("Not able to check server version. Skipping update check"));
    }

    private static boolean updateNeeded(UpdateManager manager) throws InterruptedException {
        // A capacity of 1 fits the single answer, and poll waits up to 20 seconds for the callback
        // to add it.
        BlockingQueue<Boolean> result = new ArrayBlockingQueue<>(1);
        manager.isUpdateNeeded(result::add);
        return result.poll(20, TimeUnit.SECONDS);
    }

    private static boolean logged(String message) {
        // Matches whole messages logged under the tag, not parts of them.
        return ShadowLog.getLogsForTag("Alto UpdateManager").stream().anyMatch(item -> item.msg.equals(message));
    }
}
