/*
 * Tests the adapter that turns contact search hits into list rows and row views. Each call address
 * of each hit becomes its own row map, with name, uri and type keys. Each row view shows the name,
 * the address and an icon for the hit's kind. Calling populateContactList again replaces the
 * earlier rows instead of adding to them. The row helper flattens a row map into one string so
 * that whole rows compare at once.
 */
package com.cisco.alto.client.dialer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cisco.proximity.client.R;
import com.cisco.proximity.client.protocol2.response.ContactSearchHit;
import com.cisco.proximity.client.protocol2.response.ContactType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ContactListAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContactListAdapter adapter = new ContactListAdapter(context, R.layout.list_item);

    @Test
    public void oneRowPerAddressInTheOrderGivenReplacingTheOldRows() {
        // This first population must be gone after the second one.
        adapter.populateContactList(Collections.singletonList(hit("Old", ContactType.searchHit, "old@example.com")));
        // A hit with two addresses gives two rows in the given order, and a hit with a null
        // address list gives none, so these three hits yield three rows.
        adapter.populateContactList(Arrays.asList(
                hit("Bob Berg", ContactType.searchHit, "bob.berg@example.com", "+4722000102"),
                new ContactSearchHit("Nobody", null, ContactType.searchHit, new Date()),
                hit("Dana", ContactType.recentsMissed, "dana@example.org")));

        assertEquals(3, adapter.getCount());
        assertEquals("Bob Berg bob.berg@example.com searchHit", row(0));
        assertEquals("Bob Berg +4722000102 searchHit", row(1));
        assertEquals("Dana dana@example.org recentsMissed", row(2));
    }

    @Test
    public void rowShowsNameAddressAndTheIconOfItsKind() {
        adapter.populateContactList(Arrays.asList(hit("Bob", ContactType.searchHit, "bob@example.com"),
                hit("Carol", ContactType.recentsPlaced, "carol@example.com"),
                hit("Dana", ContactType.recentsReceived, "dana@example.org"),
                hit("Eve", ContactType.recentsMissed, "eve@example.org")));
        ViewGroup parent = new FrameLayout(context);

        // A null convertView makes the adapter build a fresh row. A search hit has no recents
        // icon, so its indicator is GONE.
        View row = adapter.getView(0, null, parent);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.list_name)).getText().toString());
        assertEquals("bob@example.com", ((TextView) row.findViewById(R.id.list_details)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.recents_indicator).getVisibility());
        int[] icons = {R.drawable.outgoing_call_icon, R.drawable.incoming_call_icon, R.drawable.missed_call_icon};
        // Positions 1 to 3 are placed, received and missed calls, and they map to icons[0] to
        // icons[2]. Passing the row back in must return that same view, refilled, which exercises
        // the recycling path.
        for (int i = 1; i <= 3; i++) {
            assertSame(row, adapter.getView(i, row, parent));
            ImageView indicator = row.findViewById(R.id.recents_indicator);
            assertEquals(View.VISIBLE, indicator.getVisibility());
            // Drawables are compared by constant state because each getDrawable call returns a new
            // object.
            assertEquals(context.getDrawable(icons[i - 1]).getConstantState(), indicator.getDrawable().getConstantState());
        }
        // After the last reuse the details text holds the missed hit's address, so recycling
        // replaced the text as well as the icon.
        assertEquals("eve@example.org", ((TextView) row.findViewById(R.id.list_details)).getText().toString());
    }

    private String row(int position) {
        Map<String, String> row = adapter.getItem(position);
        return row.get("name") + " " + row.get("uri") + " " + row.get("type");
    }

    /**
     * Builds a hit dated now, with the addresses kept in the order given.
     */
    private static ContactSearchHit hit(String name, ContactType type, String... addresses) {
        List<String> list = Arrays.asList(addresses);
        return new ContactSearchHit(name, list, type, new Date());
    }
}
