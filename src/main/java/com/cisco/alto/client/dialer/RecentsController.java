/*
 * Stores placed, received and missed calls in a SQLite table, one row per name and address pair,
 * and reads them back newest first. Each add first deletes any matching pair, so a repeated call
 * moves the contact to the top instead of duplicating it, since reads sort by the autoincrement
 * id. Version 2 of the schema adds the type and date columns; rows upgraded from version 1 have
 * both null and read back as placed calls dated at epoch 0.
 */
package com.cisco.alto.client.dialer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cisco.proximity.client.protocol2.response.CallStatusInfo;
import com.cisco.proximity.client.protocol2.response.ContactSearchHit;
import com.cisco.proximity.client.protocol2.response.ContactType;
import com.cisco.splunk.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class is responsible for managing the data for the recents section.  It makes the historical
 * call information available for the UI components (such as the recents list) that need it.
 */
public class RecentsController extends SQLiteOpenHelper
{
    private static final String LOG_TAG = "Alto " + RecentsController.class.getSimpleName();

    private static final String RECENTS_TABLE_NAME = "Recents";

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_URI = "uri";
    private static final String KEY_TYPE = "type";
    private static final String KEY_DATE = "date";

    private static final String RECENTS_TABLE_CREATE = "CREATE TABLE " + RECENTS_TABLE_NAME + " " +
            "(" +
            KEY_ID + " integer primary key autoincrement, " +
            KEY_NAME + " TEXT, " +
            KEY_URI + " TEXT, " +
            KEY_TYPE + " TEXT, " +
            KEY_DATE + " long" +
            ");";

    public RecentsController( Context applicationContext )
    {
        // The database file is named after the table; version 2 makes SQLiteOpenHelper call
        // onUpgrade for an existing version 1 database.
        super( applicationContext, RECENTS_TABLE_NAME, null, 2 );
    }

    @Override public void onCreate( SQLiteDatabase sqLiteDatabase )
    {
        sqLiteDatabase.execSQL( RECENTS_TABLE_CREATE );
    }

    @Override public void onUpgrade( SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion )
    {
        Log.i( LOG_TAG, "Recents database onUpgrade called. OldVersion: " + oldVersion + " newVersion: " + newVersion );

        // Only the step from 1 to 2 is handled; any other version pair is logged and leaves the
        // schema unchanged.
        if( oldVersion == 1 && newVersion == 2 )
        {
            sqLiteDatabase.execSQL( "ALTER TABLE " + RECENTS_TABLE_NAME + " ADD COLUMN " + KEY_TYPE + " TEXT;" );
            sqLiteDatabase.execSQL( "ALTER TABLE " + RECENTS_TABLE_NAME + " ADD COLUMN " + KEY_DATE + " long;" );

            Log.i( LOG_TAG, "Recents database successfully upgraded" );
        }
    }

    /**
     * Query projection; the column index constants below must match this order.
     */
    private static final String[] COLUMN_LIST = new String[]
    {
            KEY_NAME,
            KEY_URI,
            KEY_TYPE,
            KEY_DATE,
    };

    private static final int NAME_COLUMN_INDEX = 0;
    private static final int URI_COLUMN_INDEX = 1;
    private static final int TYPE_COLUMN_INDEX = 2;
    private static final int DATE_COLUMN_INDEX = 3;

    /**
     * Uses the name as the address too, so a null or empty name is not stored.
     */
    public void addToRecents( String name )
    {
        addToRecents(name, name);
    }

    public void addToRecents( String name, String uri )
    {
        addToRecents(name, uri, ContactType.recentsPlaced);
    }

    public void addToRecents( String name, String uri, ContactType type)
    {
        // A null or empty address is skipped; the name may be null.
        if( uri !=null && uri.length() != 0)
        {
            // Deleting the same pair first keeps one row per pair and gives the new row the
            // highest id, so it sorts first.
            deleteExistingRecents(name, uri);

            ContentValues values = new ContentValues();
            values.put( KEY_NAME, name );
            values.put( KEY_URI, uri );
            // Stores the enum constant's name; cursorToContactSearchHit parses it back with
            // valueOf, so stored values must stay valid constant names.
            values.put( KEY_TYPE, String.valueOf(type));
            // Stored as epoch milliseconds in the long column.
            values.put( KEY_DATE, System.currentTimeMillis() );

            getWritableDatabase().insert( RECENTS_TABLE_NAME, null, values );
        }
        else
        {
            Log.e( LOG_TAG, "Not adding empty recent" );
        }
    }

    public void deleteExistingRecents(String name, String uri)
    {
        // NOCASE ignores ASCII case, so rows differing only in case are also removed; _ and % are
        // plain characters. A null name matches no row.
        String whereClause = KEY_NAME + " = ? COLLATE NOCASE AND " + KEY_URI + " = ? COLLATE NOCASE";
        String[] whereArgs = new String[] { name, uri };

        int totalDeleted = getWritableDatabase().delete( RECENTS_TABLE_NAME, whereClause, whereArgs );
        Log.d( LOG_TAG, "Deleted " + totalDeleted + " existing recents" );
    }

    /**
     * Prefix match on name or address, newest first. Example: filter "ab" becomes "ab%", which
     * matches "abc@host" but not "cab"; SQLite LIKE ignores ASCII case. Wildcards typed in the
     * filter keep their LIKE meaning, and a null filter becomes the literal "null%".
     */
    public List<ContactSearchHit> searchRecents( String filter )
    {
        String sortOrder = KEY_ID + " DESC";
        filter += "%";
        String whereClause = KEY_NAME + " LIKE ? OR " + KEY_URI + " LIKE ?";
        String[] whereArgs = {filter, filter};

        return searchRecents( sortOrder, whereClause, whereArgs );
    }

    /**
     * On an empty result moveToFirst leaves the cursor after the last row, so the loop never runs
     * and an empty list is returned; otherwise every row is copied into the list before the cursor
     * is closed.
     */
    private List<ContactSearchHit> searchRecents( String sortOrder, String whereClause, String[] whereArgs )
    {
        List<ContactSearchHit> results = new ArrayList<ContactSearchHit>();


        Cursor cursor = getWritableDatabase().query( RECENTS_TABLE_NAME, COLUMN_LIST, whereClause, whereArgs, null, null, sortOrder );

        cursor.moveToFirst();

        while(!cursor.isAfterLast())
        {
            ContactSearchHit contact = cursorToContactSearchHit( cursor );

            results.add( contact );

            cursor.moveToNext();
        }

        cursor.close();

        return results;
    }

    public List<ContactSearchHit> getAllRecents()
    {
        String sortOrder = KEY_ID + " DESC";

        return searchRecents( sortOrder, null, null );
    }

    /**
     * Reads columns by their position in COLUMN_LIST; a null type means a placed call, and a null
     * date reads as 0.
     */
    private ContactSearchHit cursorToContactSearchHit( Cursor cursor )
    {
        String name = cursor.getString( NAME_COLUMN_INDEX );
        String uri = cursor.getString( URI_COLUMN_INDEX );

        ContactType type;
        if (cursor.getString(TYPE_COLUMN_INDEX) == null)
        {
            type = ContactType.recentsPlaced;
        }
        else
        {
            type = ContactType.valueOf(cursor.getString(TYPE_COLUMN_INDEX));
        }

        long millis = cursor.getLong( DATE_COLUMN_INDEX );
        Date date = new Date(millis);

        // A hit carries a list of addresses, here just the one stored address.
        List<String> uris = new ArrayList<String>();
        uris.add( uri );

        return new ContactSearchHit( name, uris, type, date );
    }

    /**
     * Each status becomes a received entry under the same add rules, so statuses without an
     * address are skipped and repeats replace older rows.
     */
    public void addReceived( List<CallStatusInfo> callStatusesReceived )
    {
        for( CallStatusInfo info : callStatusesReceived )
        {
            addToRecents( info.getDisplayName(), info.getCallAddress(), ContactType.recentsReceived  );
        }
    }

    public void addMissed( List<CallStatusInfo> callStatusesMissed )
    {
        for( CallStatusInfo info : callStatusesMissed )
        {
            addToRecents( info.getDisplayName(), info.getCallAddress(), ContactType.recentsMissed );
        }
    }

}
