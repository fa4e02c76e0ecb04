/*
 * Keeps image rows in memory for a Robolectric run and serves them back as a content provider.
 * insert stores a copy of the values and returns a URI whose ID is the row's 1-based position.
 * query walks the rows that match that ID, or all rows when the last path segment is not numeric.
 * openFile runs query for the DATA column and opens that path read-only, while delete and update
 * change nothing, so rows are only ever appended.
 */
package com.cisco.alto.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's media store (content://media) as the app and a gallery use it: an inserted image
 * gets a row content://media/external/images/media/ID with the columns given; a query by ID (or
 * none: all rows) returns them, and openInputStream reads the row's file (DATA).
 */
public final class MediaProvider extends ContentProvider {

    /**
     * Row at index N has ID N+1, and since rows are never removed an ID handed out by insert keeps
     * naming the same row.
     */
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // A copy, so later changes to the caller's values object do not alter the stored row.
        rows.add(new ContentValues(values));
        String file = values.getAsString(MediaStore.Images.Media.DATA);
        System.out.println("  [media store] " + file + " (" + new File(file).length() + " bytes)");
        // The ID is the list size after adding: the first insert gets ID 1, the third gets ID 3.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.size());
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String id = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < rows.size(); i++) {
            // A non-numeric last segment, such as "media" of the base URI, keeps every row; a
            // numeric one such as "3" keeps only index 2.
            if (id.matches("\\d+") && Integer.parseInt(id) != i + 1) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                // _ID is not among the stored values, so it is computed from the row's position.
                row[c] = MediaStore.Images.Media._ID.equals(projection[c]) ? Integer.valueOf(i + 1) : rows.get(i).get(projection[c]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // try-with-resources closes only the cursor; the returned descriptor stays open for the
        // caller.
        try (Cursor row = query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            if (!row.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
