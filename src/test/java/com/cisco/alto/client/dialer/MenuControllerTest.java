/*
 * Tests which menubar buttons MenuController shows for given client answers, with no real client
 * behind it. A dynamic proxy answers every ProximityClient call from a map keyed by method name.
 * setUp builds an Activity with the conversations layout and seeds a connected client with call
 * control, share-to-client, a snapshot cache and API version 4. It then hands the layout's views
 * to the controller. Each check changes the map, calls showMenu and reads back the labels of the
 * visible buttons.
 */
package com.cisco.alto.client.dialer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cisco.alto.client.presentation.SnapshotCache;
import com.cisco.proximity.client.ProximityClient;
import com.cisco.proximity.client.R;
import com.cisco.proximity.client.protocol2.response.InitConnectionStatusResponse;
import com.cisco.proximity.client.protocol2.response.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** MenuController's button sets: by call state and presentation, then by capability and capacity. */
@RunWith(RobolectricTestRunner.class)
public class MenuControllerTest {

    /** The client's answers: false, 0 or null unless set. */
    private final Map<String, Object> state = new HashMap<>();
    /**
     * Answers are looked up by method name alone, so overloads share one answer. Unset methods
     * return false for boolean, 0 for int and null otherwise, which keeps primitive returns from
     * unboxing a null.
     */
    private final ProximityClient client = (ProximityClient) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ProximityClient.class}, (proxy, method, args) -> {
                Object value = state.get(method.getName());
                if (value == null && method.getReturnType() == boolean.class) {
                    return false;
                }
                return value == null && method.getReturnType() == int.class ? 0 : value;
            });
    private Activity activity;
    private MenuController menu;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.conversations);
        set("isConnected", true);
        set("isCallControlEnabled", true);
        set("isShareToClientEnabled", true);
        set("getSnapshotCache", new SnapshotCache());
        apiVersion(4);
        menu = new MenuController(view(R.id.system_bar), view(R.id.menubar), view(R.id.keypad), view(R.id.keypad_arrow),
                view(R.id.volume_slider_layout_horizontal), view(R.id.volume_slider_layout_vertical), activity, client, null);
    }

    private void set(String question, Object answer) {
        state.put(question, answer);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Only the API version varies; every other field of the paired-system info is fixed.
     */
    private void apiVersion(int version) {
        set("getPairedSystemInfo", new InitConnectionStatusResponse(Status.OK, version, null, null, null, 0, 0,
                null, false, null, null, null, 0, null, null, true, true, true));
    }

    /** The buttons shown after the menu shows, left to right. */
    private String buttons() {
        // showMenu runs before every read, so the result always reflects the current map.
        menu.showMenu();
        ViewGroup bar = (ViewGroup) view(R.id.menubar_innerlayout);
        String shown = "";
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown += ((Button) bar.getChildAt(i)).getText() + " ";
            }
        }
        // The labels are joined by single spaces, and the result is empty when no button is
        // visible.
        return shown.trim();
    }

    @Test
    public void buttonsFollowTheCallStateAndThePresentation() {
        // Connected but idle shows only Add.
        assertEquals("Add", buttons());
        set("isCallConnecting", true);
        assertEquals("Add Mute End", buttons());
        set("isCallConnecting", false);
        set("inCall", true);
        assertEquals("Add Mute Keypad End", buttons());
        // API version 1 drops Keypad from an active call.
        apiVersion(1);
        assertEquals("Add Mute End", buttons());

        // Presenting adds Snapshot from API 2 on. Outside a call it gives New Call and Snapshot,
        // and while connecting Snapshot is left out.
        apiVersion(2);
        set("isPresenting", true);
        assertEquals("Add Snapshot Mute Keypad End", buttons());
        set("inCall", false);
        assertEquals("New Call Snapshot", buttons());
        set("isCallConnecting", true);
        assertEquals("Add Mute End", buttons());

        // Disconnected: the bar keeps its last set.
        set("isConnected", false);
        set("isCallConnecting", false);
        assertEquals("Add Mute End", buttons());
    }

    @Test
    public void capabilitiesAndCapacityTakeButtonsAway() {
        set("inCall", true);
        set("isPresenting", true);
        set("isCallControlEnabled", false);
        // With call control off, only Snapshot remains and the horizontal volume slider is hidden.
        // Turning share-to-client off as well removes Snapshot too.
        assertEquals("Snapshot", buttons());
        assertEquals(View.GONE, view(R.id.volume_slider_layout_horizontal).getVisibility());
        set("isShareToClientEnabled", false);
        assertEquals("", buttons());

        set("isCallControlEnabled", true);
        assertEquals("Add Mute Keypad End", buttons());
        assertEquals(View.VISIBLE, view(R.id.volume_slider_layout_horizontal).getVisibility());
        set("isCallCapacityReached", true);
        // Reaching call capacity removes only Add.
        assertEquals("Mute Keypad End", buttons());
    }
}
