/*
 * Tests the SQLite-backed recents store. It covers adding placed, missed and received calls,
 * case-insensitive prefix search, deletion by name and address, and opening a version-1 database.
 * Each test opens a RecentsController on the application context and closes it afterwards. rows()
 * flattens hits to name, first address and type for comparison.
 */
package com.cisco.alto.client.dialer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cisco.proximity.client.protocol2.response.CallStatus;
import com.cisco.proximity.client.protocol2.response.CallStatusInfo;
import com.cisco.proximity.client.protocol2.response.ContactSearchHit;
import com.cisco.proximity.client.protocol2.response.ContactType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecentsControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private RecentsController recents;

    @After
    public void tearDown() {
        recents.close();
    }

    @Test
    public void addKeepsOneRowPerNameAndAddressNewestFirst() {
        recents = new RecentsController(context);
        long before = System.currentTimeMillis();
        // The single-argument add uses the address as the name, so it reads as that address twice.
        recents.addToRecents("5000");
        recents.addToRecents("Anna", "anna@example.com");
        recents.addMissed(Collections.singletonList(new CallStatusInfo("2", CallStatus.RINGING, "Bob", "bob@example.com")));
        // Name and address match case-insensitively, so this received call replaces the earlier
        // placed row for the same contact. The row keeps the new casing and moves to the top.
        recents.addReceived(Collections.singletonList(new CallStatusInfo("3", CallStatus.CONNECTED, "ANNA", "Anna@Example.com")));
        // An empty or null address adds nothing.
        recents.addToRecents("Nobody", "");
        recents.addToRecents("Nobody", null);

        assertEquals(Arrays.asList("ANNA Anna@Example.com recentsReceived", "Bob bob@example.com recentsMissed",
                "5000 5000 recentsPlaced"), rows(recents.getAllRecents()));
        // The newest row is stamped at insertion time.
        assertTrue(recents.getAllRecents().get(0).getDate().getTime() >= before);
    }

    @Test
    public void searchMatchesTheStartOfNameOrAddressNewestFirst() {
        recents = new RecentsController(context);
        recents.addToRecents("Anna Berg", "anna@example.com");
        recents.addToRecents("Bob", "bob.anna@example.com");
        recents.addToRecents("Annex", "room7@example.com");

        // Search ignores case and matches only the start of the name or the address. ANN finds the
        // two names starting with it, newest first, but not an address where it follows a dot.
        // room matches an address start, and berg, which starts only a later word of a name,
        // matches nothing.
        assertEquals(Arrays.asList("Annex room7@example.com recentsPlaced", "Anna Berg anna@example.com recentsPlaced"),
                rows(recents.searchRecents("ANN")));
        assertEquals(Collections.singletonList("Annex room7@example.com recentsPlaced"), rows(recents.searchRecents("room")));
        assertEquals(Collections.emptyList(), rows(recents.searchRecents("berg")));
    }

    @Test
    public void deleteRemovesOnlyTheRowWithThatNameAndAddress() {
        recents = new RecentsController(context);
        recents.addToRecents("Anna", "anna@example.com");
        recents.addToRecents("Anna", "anna@example.org");
        recents.addToRecents("Bob", "bob@example.com");

        // Deletion matches name and address case-insensitively. A null name deletes nothing, and
        // an address with no stored row deletes nothing.
        recents.deleteExistingRecents("anna", "ANNA@example.com");
        recents.deleteExistingRecents(null, "bob@example.com");
        recents.deleteExistingRecents("Bob", "bob@example.org");

        assertEquals(Arrays.asList("Bob bob@example.com recentsPlaced", "Anna anna@example.org recentsPlaced"),
                rows(recents.getAllRecents()));
    }

    @Test
    public void upgradeFromVersion1KeepsOldRowsAsPlacedCalls() {
        // Creates the Recents table at version 1 without date or type columns, so the controller
        // has to upgrade it.
        SQLiteOpenHelper version1 = new SQLiteOpenHelper(context, "Recents", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Recents (id integer primary key autoincrement, name TEXT, uri TEXT);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        version1.getWritableDatabase().execSQL("INSERT INTO Recents (name, uri) VALUES (?, ?)",
                new Object[] {"Old Room", "old@example.com"});
        // Closed before the controller opens the same database.
        version1.close();

        recents = new RecentsController(context);
        recents.addToRecents("New", "new@example.com");

        assertEquals(Arrays.asList("New new@example.com recentsPlaced", "Old Room old@example.com recentsPlaced"),
                rows(recents.getAllRecents()));
        // The old row gets date 0 and type placed, so it sorts after every new row.
        assertEquals(0, recents.getAllRecents().get(1).getDate().getTime());
        assertEquals(2, recents.getReadableDatabase().getVersion());
    }

    private static List<String> rows(List<ContactSearchHit> hits) {
        List<String> rows = new ArrayList<>();
        for (ContactSearchHit hit : hits) {
            rows.add(hit.getName() + " " + hit.getCallAddresses().get(0) + " " + hit.getType());
        }
        return rows;
    }
}
