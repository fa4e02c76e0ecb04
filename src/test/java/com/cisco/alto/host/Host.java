package com.cisco.alto.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Picture;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cisco.alto.client.application.AltoApplication;
import com.cisco.alto.client.pairing.PairingActivity;
import com.cisco.alto.client.pairing.WelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part of a run under Robolectric, as a phone would play it: the application comes from
 * the manifest, activities the app starts are created and the ones it finishes are destroyed, in
 * Android's order (pause the old one, start and resume the new one, then stop the old one), with
 * the flags the app uses (CLEAR_TOP, NO_HISTORY). The clock follows real time, so the app's own
 * threads (network, microphone) and its delayed posts meet as on a device. The device has Wi-Fi
 * and an ANDROID_ID unless told otherwise, a media store (MediaProvider) for its pictures and its
 * shared storage in target/sdcard.
 */
public final class Host {

    private static final class Record {
        final ActivityController<? extends Activity> controller;
        final boolean noHistory;
        boolean stopped;

        Record(ActivityController<? extends Activity> controller, boolean noHistory) {
            this.controller = controller;
            this.noHistory = noHistory;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final Application application;
    private final List<Record> stack = new ArrayList<>();
    private final List<Intent> outsideIntents = new ArrayList<>();
    private boolean inBackground;
    private long lastTick;

    public Host() {
        // The phone has its id before the app starts (where the app is lazy, as in AppStart).
        String androidId = System.getProperty("host.androidId", "5e7a1c0de0000001");
        if (!androidId.isEmpty()) {
            Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, androidId);
        }
        application = RuntimeEnvironment.getApplication();
        setWifi(!"off".equals(System.getProperty("host.wifi", "on")));
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageDirectory(new File("target/sdcard").getAbsoluteFile().toPath());
        lastTick = System.currentTimeMillis();
    }

    public Application application() {
        return application;
    }

    /** Starts the manifest's MAIN/LAUNCHER activity, as a tap on the app's icon does. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        List<ResolveInfo> found = application.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("The manifest names no MAIN/LAUNCHER activity");
        }
        main.setComponent(new ComponentName(application.getPackageName(), found.get(0).activityInfo.name));
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(main);
        step();
        return current();
    }

    /** Hands the app an intent from another app; the manifest's filters pick the activity. */
    public void send(Intent intent) {
        List<ResolveInfo> found = application.getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("No activity of the app takes " + intent);
        }
        intent.setComponent(new ComponentName(application.getPackageName(), found.get(0).activityInfo.name));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        step();
    }

    /**
     * A picture in the phone's gallery, recorded as the media scanner does (its file, and the
     * orientation its EXIF gives); returns the content URI a gallery shares it by.
     */
    public Uri addToGallery(File file) throws IOException {
        int orientation;
        try (InputStream in = new FileInputStream(file)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        }
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            default: degrees = 0;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.ORIENTATION, degrees);
        return application.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    public boolean isInBackground() {
        return inBackground;
    }

    /** Intents the app sent to other apps (a browser, another room app), oldest first. */
    public List<Intent> outsideIntents() {
        return outsideIntents;
    }

    /** One tick: the clock catches up with real time, the main looper runs, activities come and go. */
    public void step() {
        long now = System.currentTimeMillis();
        long elapsed = Math.max(0, now - lastTick);
        lastTick = now;
        shadowOf(Looper.getMainLooper()).idleFor(elapsed, TimeUnit.MILLISECONDS);
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent next;
            while ((next = shadowOf(application).getNextStartedActivity()) != null) {
                startActivity(next);
                changed = true;
            }
            changed |= finishActivities();
            shadowOf(Looper.getMainLooper()).idle();
        }
        draw();
        Activity top = current();
        if (top != null && !inBackground && shadowOf(top).isTaskMovedToBack()) {
            Record record = stack.get(stack.size() - 1);
            record.controller.pause().stop();
            record.stopped = true;
            inBackground = true;
            // Robolectric keeps the flag once set: cleared, so the app is seen to move back each time it does.
            ReflectionHelpers.setField(shadowOf(top), "isTaskMovedToBack", false);
        }
    }

    /** The display's part: windows whose views changed are drawn (recorded), which moves scrolls on. */
    private void draw() {
        if (inBackground) {
            return;
        }
        for (View root : windows()) {
            if (root.isDirty() && root.getWidth() > 0 && root.getHeight() > 0) {
                Picture frame = new Picture();
                root.draw(frame.beginRecording(root.getWidth(), root.getHeight()));
                frame.endRecording();
            }
        }
    }

    /** Runs for the given time in short ticks. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            sleep(20);
        }
        step();
    }

    /** Runs until the condition holds, at most the given time; tells whether it holds. */
    public boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        step();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            sleep(20);
            step();
        }
        return true;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(application.getPackageName())) {
            // Another app (a browser, a store): it comes to the front and the app's activity stops.
            outsideIntents.add(intent);
            leaveTop();
            inBackground = true;
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No activity class " + component.getClassName(), e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int at = indexOf(type);
            if (at >= 0) {
                while (stack.size() > at) {
                    Record record = stack.remove(stack.size() - 1);
                    close(record);
                }
            }
        }
        Record previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null && !previous.stopped) {
            previous.controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(new Record(controller, (intent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0));
        controller.create().start().postCreate(null).resume().visible().topActivityResumed(true);
        inBackground = false;
        if (previous != null) {
            if (!previous.stopped) {
                previous.controller.stop();
                previous.stopped = true;
            }
            if (previous.noHistory || previous.activity().isFinishing()) {
                stack.remove(previous);
                previous.controller.destroy();
            }
        }
    }

    private int indexOf(Class<? extends Activity> type) {
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).activity().getClass() == type) {
                return i;
            }
        }
        return -1;
    }

    private void close(Record record) {
        if (!record.stopped) {
            record.controller.pause().stop();
        }
        record.controller.destroy();
    }

    private boolean finishActivities() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Record record = stack.get(i);
            if (!record.activity().isFinishing()) {
                continue;
            }
            boolean top = i == stack.size() - 1;
            stack.remove(i);
            changed = true;
            if (top && !record.stopped) {
                record.controller.pause();
                if (!stack.isEmpty()) {
                    bringBack(stack.get(stack.size() - 1));
                }
                record.controller.stop();
                record.controller.destroy();
            } else {
                close(record);
            }
        }
        return changed;
    }

    private void bringBack(Record record) {
        if (record.stopped) {
            record.controller.restart();
            record.stopped = false;
        }
        record.controller.resume().topActivityResumed(true);
    }

    private void leaveTop() {
        if (!stack.isEmpty()) {
            Record top = stack.get(stack.size() - 1);
            if (!top.stopped) {
                top.controller.pause().stop();
                top.stopped = true;
            }
        }
    }

    /**
     * From a fresh start to a paired app: accepts the EULA, lets the microphone hear the system's
     * token and waits until the app shows the screen it shows once connected.
     */
    public Activity pair(VideoSystem system) {
        launch();
        press("Accept");
        System.setProperty("ultrasound.token", system.token());
        if (!until(() -> AltoApplication.getClient().isConnected()
                && !(current() instanceof PairingActivity) && !(current() instanceof WelcomeActivity), 20000)) {
            throw new IllegalStateException("Not paired with " + system.token() + ": " + current());
        }
        return current();
    }

    /** Ends a run: nothing heard any more, the client stopped, the activities destroyed. */
    public void close() {
        System.clearProperty("ultrasound.token");
        AltoApplication.getClient().stop(false);
        while (!stack.isEmpty()) {
            close(stack.remove(stack.size() - 1));
        }
        step();
    }

    /** The top activity is made again from its saved state, as on a configuration change it does not handle. */
    public void recreate() {
        stack.get(stack.size() - 1).controller.recreate();
        step();
    }

    /** The Home key: the app goes to the background, its activity paused and stopped. */
    public void home() {
        leaveTop();
        inBackground = true;
        step();
    }

    /** The app comes back to the front, as from the recent apps list. */
    public void resumeApp() {
        if (!stack.isEmpty()) {
            bringBack(stack.get(stack.size() - 1));
        }
        inBackground = false;
        step();
    }

    /** Wi-Fi connects or drops; the app hears it as Android tells it, by broadcast. */
    public void setWifi(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        application.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /** Dialogs of the current activity that show now, oldest first. */
    public List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        Activity top = current();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog shown again after a dismiss is listed twice by Robolectric.
            if (dialog.isShowing() && top != null && ownerOf(dialog) == top && !showing.contains(dialog)) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    private static Activity ownerOf(Dialog dialog) {
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return dialog.getOwnerActivity();
    }

    /** The views a person sees, the front dialog first. */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = dialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        if (current() != null) {
            roots.add(current().getWindow().getDecorView());
        }
        return roots;
    }

    /** A shown view found by its id name (R.id) or, failing that, by its text. */
    public View find(String idOrText) {
        int id = application.getResources().getIdentifier(idOrText, "id", application.getPackageName());
        for (View root : windows()) {
            View found = id != 0 ? root.findViewById(id) : null;
            if (found == null) {
                found = findByText(root, idOrText);
            }
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("No view " + idOrText + " on " + current());
    }

    private static View findByText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row a view stands in, or the view itself when it stands in no list. */
    private static View rowOf(View view) {
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        return row.getParent() instanceof AdapterView ? row : view;
    }

    /** A tap: a list row goes to its list, as a touch would. */
    public void tap(String idOrText) {
        View view = find(idOrText);
        View row = rowOf(view);
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            // A view that takes touches, not clicks (a slide): a finger down and up on its middle.
            int[] at = new int[2];
            view.getLocationInWindow(at);
            float x = at[0] + view.getWidth() / 2f;
            float y = at[1] + view.getHeight() / 2f;
            long time = SystemClock.uptimeMillis();
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        }
        step();
    }

    /** A swipe across a pager: a drag over most of its width, to the next page (left) or back. */
    public void swipe(String id, boolean left) {
        ViewPager pager = (ViewPager) find(id);
        pager.beginFakeDrag();
        pager.fakeDragBy((left ? -0.6f : 0.6f) * pager.getWidth());
        pager.endFakeDrag();
        step();
    }

    public void longTap(String idOrText) {
        View view = find(idOrText);
        View row = rowOf(view);
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        } else {
            view.performLongClick();
        }
        step();
    }

    /** Types text key by key at the end of a field; a key typed over selected text replaces it and the cursor stands after it, as a keyboard does. */
    public void type(String id, String text) {
        TextView field = (TextView) find(id);
        for (char c : text.toCharArray()) {
            int start = field.getSelectionStart();
            int end = field.getSelectionEnd();
            if (start >= 0 && start < end) {
                field.getEditableText().replace(start, end, String.valueOf(c));
                Selection.setSelection(field.getEditableText(), start + 1);
            } else {
                field.append(String.valueOf(c));
            }
        }
        step();
    }

    /** A finger puts a slider's thumb at the value and lifts off. */
    public void slide(String id, int value) {
        SeekBar bar = (SeekBar) find(id);
        float x = Math.round(bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * (float) value / bar.getMax());
        float y = bar.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        step();
    }

    /** The keyboard's action key (Go, Done ...) on a field. */
    public void editorAction(String id, int action) {
        ((TextView) find(id)).onEditorAction(action);
        step();
    }

    /** Presses a dialog's button by its text. */
    public void press(String text) {
        for (Dialog dialog : dialogs()) {
            if (dialog instanceof AlertDialog) {
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    View button = ((AlertDialog) dialog).getButton(which);
                    if (button instanceof TextView && text.contentEquals(((TextView) button).getText())) {
                        button.performClick();
                        step();
                        return;
                    }
                }
            }
        }
        throw new IllegalArgumentException("No dialog button " + text);
    }

    /** A hardware key, pressed and released; BACK goes to a front dialog first. */
    public void key(int keyCode) {
        List<Dialog> dialogs = dialogs();
        if (inBackground && keyCode == KeyEvent.KEYCODE_BACK) {
            return;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && !dialogs.isEmpty()) {
            dialogs.get(dialogs.size() - 1).onBackPressed();
        } else if (current() != null) {
            long time = SystemClock.uptimeMillis();
            current().dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_DOWN, keyCode, 0));
            current().dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_UP, keyCode, 0));
        }
        step();
    }
}
