/*
 * Checks presentation end to end against a started VideoSystem that is driven by text commands.
 * One test follows slides the room presents into the SnapshotCache and the ViewPager, together
 * with the picture-in-picture view that leads back to the newest slide. One test saves the viewed
 * slide to the media store through a background task that the test runs itself. One test shares
 * gallery pictures from outside the app, which pairs and then presents them page by page;
 * presented reads the room's output lines to see what reached it.
 */
package com.cisco.alto.client.presentation;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.cisco.alto.client.application.AltoApplication;
import com.cisco.alto.client.dialer.ConversationsActivity;
import com.cisco.alto.client.dialer.DialerActivity;
import com.cisco.alto.client.pairing.PairingActivity;
import com.cisco.alto.host.Host;
import com.cisco.alto.host.VideoSystem;
import com.cisco.proximity.client.ProximityClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresentationTest {

    private final Host host = new Host();
    /**
     * Taken when the test object is built; the tests read client state through it.
     */
    private final ProximityClient client = AltoApplication.getClient();
    private VideoSystem system;

    @After
    public void tearDown() {
        host.close();
        system.close();
    }

    @Test
    public void roomSlidesArePagedWithThePipAndKeptWhenTheRoomStops() throws Exception {
        system = VideoSystem.start();
        system.command("present stubs/slides/slide-1.jpg");
        // The room shows a slide before pairing, so the first cached snapshot comes without any
        // new present command.
        system.waitFor("room shows slide 1", 5000);
        assertTrue(host.pair(system) instanceof ConversationsActivity);
        SnapshotCache cache = client.getSnapshotCache();
        assertTrue(host.until(() -> cache.size() == 1, 10000));
        system.command("present stubs/slides/slide-2.jpg");
        assertTrue(host.until(() -> cache.size() == 2, 10000));
        assertEquals("1", cache.get(0).getId());
        ViewPager pager = (ViewPager) host.find("presentation_view");
        View pip = host.find("presentation_pip");
        // Two slides put the pager on item 1, the newest, where the picture-in-picture is hidden.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, pip.getVisibility());

        // false swipes to the previous page, an older slide, so the picture-in-picture appears.
        host.swipe("presentation_view", false);
        assertEquals(View.VISIBLE, pip.getVisibility());
        system.command("present stubs/slides/slide-1.jpg");
        assertTrue(host.until(() -> cache.size() == 3, 10000));
        // A new slide arrives while an older one is viewed. The pager stays on item 0, and a tap
        // on the picture-in-picture jumps to the newest, item 2.
        assertEquals(0, pager.getCurrentItem());
        host.tap("presentation_pip");
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, pip.getVisibility());

        // the menu hides by itself while presenting; a tap on the settled slide shows it
        View menu = host.find("menubar");
        // A scrollX of two page widths means the pager has settled on item 2.
        assertTrue(host.until(() -> menu.getVisibility() == View.GONE && pager.getScrollX() == 2 * pager.getWidth(), 8000));
        host.tap("presentation_view");
        assertTrue(host.until(() -> menu.getVisibility() == View.VISIBLE, 2000));

        // The room stops while item 1 is viewed. The pager keeps its place and the cache keeps all
        // three slides.
        host.swipe("presentation_view", false);
        system.command("stop");
        assertTrue(host.until(() -> !client.isPresenting(), 10000));
        assertEquals(View.GONE, pip.getVisibility());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, cache.size());
    }

    @Test
    public void snapshotButtonSavesTheViewedSlideToTheGallery() throws Exception {
        // The room starts with share-to-client off, and it is switched on only after a slide is
        // up.
        system = VideoSystem.start("--share-to-client", "off", "--connect-delay", "0.2");
        host.pair(system);
        host.type("search_field", "5551234");
        host.tap("call_button");
        // Dialling a number puts the app in a call, and the call ends on ConversationsActivity.
        assertTrue(host.until(() -> client.inCall() && host.current() instanceof ConversationsActivity, 10000));
        system.command("present stubs/slides/slide-1.jpg");
        system.command("sharetoclient on");
        assertTrue(host.until(() -> host.find("menubar_snapshot").isShown(), 10000));
        host.tap("menubar_snapshot");
        // The button shows once sharing is on, but with no snapshot cached yet a tap only gives
        // this toast.
        assertEquals("No snapshot to save", ShadowToast.getTextOfLatestToast());

        system.command("present stubs/slides/slide-2.jpg");
        assertTrue(host.until(() -> client.getSnapshotCache().size() == 1, 10000));
        List<Runnable> saving = new ArrayList<>();
        // From here on, AsyncTask work is collected in saving instead of being run, so the test
        // controls when the file is written.
        ShadowPausedAsyncTask.overrideExecutor(saving::add);
        host.tap("menubar_snapshot");
        // The tap only hands the JPEG writing to a background task.
        assertEquals(1, saving.size());
        saving.get(0).run();
        // Runs the main looper so the result posted after the task can show its toast.
        host.step();
        assertEquals("Snapshot saved to gallery.", ShadowToast.getTextOfLatestToast());
        // Reads the first image row in the media store, which is where the saved snapshot is
        // expected.
        try (Cursor row = host.application().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_data", "mime_type", "date_added", "datetaken"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File saved = new File(row.getString(0));
            assertEquals(new File(Environment.getExternalStorageDirectory(), "proximity/Presentation Snapshots"), saved.getParentFile());
            // The snapshot is saved 640 pixels wide.
            assertEquals(640, BitmapFactory.decodeFile(saved.getPath()).getWidth());
            assertEquals("image/jpeg", row.getString(1));
            assertEquals(row.getLong(3) / 1000, row.getLong(2));  // seconds, as the media store counts them
        }
    }

    @Test
    public void sharedPicturesAreTurnedSizedAndPresentedPageByPage() throws Exception {
        system = VideoSystem.start();
        Uri photo = host.addToGallery(photoTurnedAQuarter());
        // The share arrives before any pairing, so the app first shows the pairing screen with its
        // dialog.
        host.send(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo));
        assertTrue(host.current() instanceof PairingActivity);
        host.press("Accept");
        // Once the token is set, the app pairs and presents the shared picture without further
        // input.
        System.setProperty("ultrasound.token", system.token());
        assertTrue(host.until(() -> presented(1) != null, 20000));
        // The photo is 3001x2001, but its EXIF turns it a quarter, so it stands 2001x3001. Fitting
        // 1080 high gives 2001 x 1080/3001 ≈ 720, hence 720x1080.
        assertTrue(presented(1).contains("image 720x1080"));
        // The room's line names the file it saved, and the regex pulls out that path so the
        // picture's width can be checked.
        assertEquals(720, BitmapFactory.decodeFile(presented(1).replaceAll(".*saved to (.*); .*", "$1")).getWidth());
        assertEquals("1/1", ((TextView) host.find("page_counter")).getText().toString());
        system.command("stop");
        assertTrue(host.until(() -> host.current() instanceof DialerActivity, 10000));

        ArrayList<Uri> pictures = new ArrayList<>(Arrays.asList(photo, host.addToGallery(new File("stubs/slides/slide-2.jpg"))));
        host.send(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures));
        assertTrue(host.until(() -> presented(2) != null, 10000));
        assertEquals("1/2", ((TextView) host.find("page_counter")).getText().toString());
        // true swipes to the next page, so the second picture is presented as well.
        host.swipe("share_viewpager", true);
        assertEquals("2/2", ((TextView) host.find("page_counter")).getText().toString());
        assertTrue(host.until(() -> presented(3) != null, 10000));
        assertTrue(presented(3).contains("image 640x360"));
    }

    /** The stand-in's line for the Nth picture presented to the room, null before it comes. */
    private String presented(int n) {
        // Skips the first n - 1 matching lines, so n = 2 waits for a second successful
        // presentImage. The result is null until that many lines have been printed.
        return system.lines().stream().filter(line -> line.contains("presentImage -> 200 OK")).skip(n - 1).findFirst().orElse(null);
    }

    /** A 3001x2001 camera picture whose EXIF says it was taken turned a quarter (orientation 6). */
    private static File photoTurnedAQuarter() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(3001, 2001, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        byte[] data = jpeg.toByteArray();
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 1, 18, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Splices the exif bytes in after the first two bytes, so they come before all of the
            // compressed image's own segments.
            out.write(data, 0, 2);
            out.write(exif);
            out.write(data, 2, data.length - 2);
        }
        return file;
    }
}
