/*
 * Runs the app by hand instead of checking it. run reads an action file and a duration from system
 * properties, launches the app through Host, carries out each action, and then keeps the app
 * running until the deadline. After every action and every short run, show builds a text picture
 * of the foreground screen, its dialogs, posted notifications and intents sent to other apps. It
 * prints that text and saves a PNG only when the text differs from the last one; lastScreen,
 * screens and toasts are the state this change detection and the file numbering rely on.
 */
package com.cisco.alto.host;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric plays the phone (see Host), boots the app from the manifest and launches
 * its MAIN/LAUNCHER activity, then runs for start.seconds, printing each screen when it changes
 * and saving it to target/screens/NN-Name.png. start.actions names a file of what a person does,
 * one action a line (# starts a comment):
 * <pre>
 * wait SECONDS                 tap ID|TEXT            longtap ID|TEXT
 * type ID TEXT                 go ID (keyboard Go)    press DIALOG-BUTTON-TEXT
 * key BACK|VOLUME_UP|VOLUME_DOWN                      resume (the app back to the front)
 * home (the Home key)          slide ID VALUE (a finger moves a slider to VALUE and lets go)
 * wifi on|off                  token [HEARD-ULTRASOUND-TOKEN]
 * intent CALL DATA [KEY=VALUE ...]   intent SEND FILE   intent SEND_MULTIPLE FILE ...
 * crash [oom]                  (a background thread of the app fails: an exception, or out of memory)
 * swipe ID left|right (a pager to its next or previous page)
 * </pre>
 * SEND shares pictures as a gallery does: each FILE is put in the phone's media store and sent by
 * its content URI. Toasts are printed when they show.
 * Not a test (surefire leaves it out by name): mvn test -Dtest=AppStart, see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStart {

    private Host host;
    /**
     * Text of the last printed screen; it starts empty, so the first show always prints.
     */
    private String lastScreen = "";
    /**
     * Count of printed screens, used as the number in each PNG's name.
     */
    private int screens;
    /**
     * Toasts already printed, compared with the total shown to find a new one.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        List<String> actions = new ArrayList<>();
        // An unset or empty start.actions means no actions, only the timed run.
        String file = System.getProperty("start.actions", "");
        if (!file.isEmpty()) {
            actions.addAll(Files.readAllLines(new File(file).toPath()));
        }
        // The deadline is counted from before launch, so launch and actions use up start.seconds.
        // With the default of 20 it is 20000 ms, and actions that take longer than that skip the
        // final run.
        long end = System.currentTimeMillis() + (long) (Double.parseDouble(System.getProperty("start.seconds", "20")) * 1000);
        host = new Host();
        host.launch();
        show();
        for (String line : actions) {
            line = line.trim();
            // Lines are trimmed first, so indented comments and blank lines are skipped too.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            act(line);
            show();
        }
        // Runs in turns of 200 ms, so screens keep being printed as the app changes.
        while (System.currentTimeMillis() < end) {
            runShowing(200);
        }
    }

    /**
     * Runs the app in slices of at most 100 ms and shows the screen after each slice, until millis
     * of wall-clock time have passed.
     */
    private void runShowing(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            host.run(Math.min(100, millis));
            show();
        }
    }

    private void act(String line) throws IOException {
        // Splits off only the first word, so rest keeps its spaces. In type search_field 555 1234,
        // the field gets 555 1234.
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "wait":
                // Fractional seconds are allowed: wait 0.5 runs 500 ms in slices of at most 200
                // ms.
                long millis = (long) (Double.parseDouble(rest) * 1000);
                long end = System.currentTimeMillis() + millis;
                while (System.currentTimeMillis() < end) {
                    runShowing(Math.min(200, end - System.currentTimeMillis()));
                }
                break;
            case "tap":
                host.tap(rest);
                break;
            case "longtap":
                host.longTap(rest);
                break;
            case "type":
                String[] field = rest.split("\\s+", 2);
                host.type(field[0], field.length > 1 ? field[1] : "");
                break;
            case "go":
                // Sends the keyboard's Go action to the field named by rest.
                host.editorAction(rest, EditorInfo.IME_ACTION_GO);
                break;
            case "press":
                host.press(rest);
                break;
            case "key":
                // The prefix forms a key code name, so key BACK asks for KEYCODE_BACK.
                host.key(KeyEvent.keyCodeFromString("KEYCODE_" + rest));
                break;
            case "slide":
                String[] slider = rest.split("\\s+");
                host.slide(slider[0], Integer.parseInt(slider[1]));
                break;
            case "home":
                host.home();
                break;
            case "resume":
                host.resumeApp();
                break;
            case "wifi":
                // Only the exact word on turns wifi on, and any other word turns it off. step then
                // advances the app once after the change.
                host.setWifi("on".equals(rest));
                host.step();
                break;
            case "token":
                // token with no value clears the property, so no token is given any more.
                if (rest.isEmpty()) {
                    System.clearProperty("ultrasound.token");
                } else {
                    System.setProperty("ultrasound.token", rest);
                }
                break;
            case "intent":
                host.send(intent(rest.split("\\s+")));
                break;
            case "crash":
                // One of the app's background threads fails: an exception, or with "oom" an OutOfMemoryError.
                Thread failing = new Thread(() -> {
                    if (rest.equals("oom")) {
                        throw new OutOfMemoryError("crash action");
                    }
                    throw new IllegalStateException("crash action");
                });
                failing.start();
                try {
                    // Waits for the thread to die, so its failure is handled before the next
                    // screen is shown.
                    failing.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                break;
            case "swipe":
                String[] swipe = rest.split("\\s+");
                // left moves the pager to its next page, and any other word counts as right.
                host.swipe(swipe[0], "left".equals(swipe[1]));
                break;
            default:
                throw new IllegalArgumentException("Unknown action: " + line);
        }
    }

    private Intent intent(String[] words) throws IOException {
        // The first word completes the action name, so intent CALL becomes
        // android.intent.action.CALL.
        Intent intent = new Intent("android.intent.action." + words[0]);
        List<String> args = Arrays.asList(words).subList(1, words.length);
        if (words[0].equals("SEND")) {
            intent.setType("image/*");
            // SEND uses only the first file. Each file is put in the media store and sent by the
            // content URI it gets there.
            intent.putExtra(Intent.EXTRA_STREAM, host.addToGallery(new File(args.get(0)).getAbsoluteFile()));
        } else if (words[0].equals("SEND_MULTIPLE")) {
            intent.setType("image/*");
            ArrayList<Uri> uris = new ArrayList<>();
            for (String path : args) {
                uris.add(host.addToGallery(new File(path).getAbsoluteFile()));
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            for (String arg : args) {
                int eq = arg.indexOf('=');
                // A word without = is the data URI; when there are several such words, the last
                // one wins.
                if (eq < 0) {
                    intent.setData(Uri.parse(arg));
                } else if (arg.endsWith("=true") || arg.endsWith("=false")) {
                    // Values ending in =true or =false become booleans, and all other values are
                    // strings. The split is at the first =, so a=b=c gives key a and value b=c.
                    intent.putExtra(arg.substring(0, eq), Boolean.parseBoolean(arg.substring(eq + 1)));
                } else {
                    intent.putExtra(arg.substring(0, eq), arg.substring(eq + 1));
                }
            }
        }
        return intent;
    }

    /** Prints the screen and saves its picture, when it differs from the last one printed. */
    private void show() {
        // Compares the total shown with the count already printed. Only the latest toast is
        // printed, so two new toasts between calls print one line.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        }
        StringBuilder screen = new StringBuilder();
        // The name is Background both when the app is in the background and when no activity is
        // current, and in neither case is a screen walked or saved.
        String name = host.isInBackground() || host.current() == null
                ? "Background" : host.current().getClass().getSimpleName();
        screen.append("== ").append(name).append('\n');
        if (!host.isInBackground() && host.current() != null) {
            texts(host.current().getWindow().getDecorView(), screen);
            for (Dialog dialog : host.dialogs()) {
                screen.append("  [dialog]");
                if (dialog instanceof AlertDialog) {
                    TextView title = dialog.findViewById(android.R.id.title);
                    // The title is looked up through the platform's alertTitle id first, with
                    // android.R.id.title as the fallback.
                    TextView alertTitle = dialog.findViewById(dialog.getContext().getResources()
                            .getIdentifier("alertTitle", "id", "android"));
                    TextView message = dialog.findViewById(android.R.id.message);
                    for (TextView view : new TextView[] {alertTitle != null ? alertTitle : title, message}) {
                        // A hidden or empty title or message is left out, and line breaks become /
                        // so each dialog stays on one line.
                        if (view != null && view.isShown() && view.getText().length() > 0) {
                            screen.append(' ').append(view.getText().toString().trim().replace('\n', '/'));
                        }
                    }
                    for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                        TextView button = ((AlertDialog) dialog).getButton(which);
                        if (button != null && button.isShown()) {
                            screen.append(" [").append(button.getText()).append(']');
                        }
                    }
                    screen.append('\n');
                } else {
                    screen.append('\n');
                    // Other dialogs are walked like the screen, below their own line.
                    texts(dialog.getWindow().getDecorView(), screen);
                }
            }
        }
        for (Notification posted : shadowOf((NotificationManager) host.application().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            screen.append("  [notification] ").append(posted.tickerText).append(" / ").append(posted.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" / ").append(posted.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        for (Intent outside : host.outsideIntents()) {
            screen.append("  [sent to another app] ").append(outside.getAction()).append(' ').append(outside.getDataString()).append('\n');
        }
        String text = screen.toString();
        // Only changed text prints and counts a screen, so a screen that stays still is printed
        // once however often show runs.
        if (!text.equals(lastScreen)) {
            lastScreen = text;
            screens++;
            System.out.print(text);
            System.out.flush();
            if (!host.isInBackground() && host.current() != null) {
                // Saved only for a foreground activity: the third change, on PairingActivity,
                // gives 03-PairingActivity.png.
                save(String.format("%02d-%s.png", screens, name));
            }
        }
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view hides its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // The order of checks matters. EditText is a TextView, so it must be tested first, and
        // only a view that matches none of the branches has its children walked, so a pager's
        // pages are not listed.
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            // An empty field prints its hint in parentheses.
            out.append("  [field ").append(field.getText().length() > 0 ? field.getText() : "(" + field.getHint() + ")").append("]\n");
        } else if (view instanceof SeekBar) {
            out.append("  [slider ").append(((SeekBar) view).getProgress()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Clickable text is printed in brackets like a button, with (activated) added for
            // activated views.
            out.append("  ").append(view.isClickable() ? "[" : "").append(((TextView) view).getText().toString().trim().replace('\n', '/'))
                    .append(view.isClickable() ? "]" : "").append(view.isActivated() ? " (activated)" : "").append('\n');
        } else if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
            ViewPager pager = (ViewPager) view;
            // The page number is capped at the count, so an empty adapter prints page 0/0 rather
            // than 1/0.
            out.append("  [page ").append(Math.min(pager.getCurrentItem() + 1, pager.getAdapter().getCount())).append('/').append(pager.getAdapter().getCount()).append("]\n");
        } else if (view instanceof ImageView && view.isClickable() && view.getContentDescription() != null) {
            out.append("  [").append(view.getContentDescription()).append("]\n");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    private void save(String fileName) {
        View decor = host.current().getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, which a view that is not yet laid
        // out has, so each side is at least 1.
        int width = Math.max(1, decor.getWidth());
        int height = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : host.dialogs()) {
            View window = dialog.getWindow().getDecorView();
            // Each dialog darkens what is already drawn with half-transparent black and is then
            // drawn centred on it.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.save();
            // Centring uses the dialog's own measured size, and save and restore undo the
            // translation before the next dialog.
            canvas.translate((width - window.getWidth()) / 2f, (height - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A failed write is printed, and the run goes on.
            System.out.println("  (screen not saved: " + e + ")");
        }
    }
}
