/*
 * Saves a bitmap as a JPEG file on external storage and registers it in the MediaStore images
 * table, away from the UI thread. Each save method starts a fresh AsyncTask. It passes the
 * context, bitmap, target directory, bucket name and handler as one Object array, which
 * doInBackground unpacks by position. The background step creates the directory if needed, writes
 * the file, builds the media row and inserts it. Any exception becomes a false result, and
 * onPostExecute hands true or false to the handler.
 */
package com.cisco.alto.client.presentation;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import com.cisco.alto.common.io.IoUtils;
import com.cisco.proximity.client.util.ResultHandler;
import com.cisco.splunk.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public final class SnapshotSaver {

    private static final String GALLERY_NAME = "Presentation Snapshots";
    private static final String DEBUG_GALLERY_NAME = "SharedSnapshotsDebug";
    private static final String MIME_TYPE_JPEG = "image/jpeg";
    /**
     * Both folders are resolved once, when the class loads, under the external storage root.
     */
    private static final File DIRECTORY = new File(new File(Environment.getExternalStorageDirectory(), "proximity"), GALLERY_NAME);
    private static final File DEBUG_DIRECTORY = new File(new File(Environment.getExternalStorageDirectory(), "proximityDebug"), DEBUG_GALLERY_NAME);
    private static final String LOG_TAG = "Alto " + SnapshotSaver.class.getSimpleName();

    /**
     * Held for the saver's lifetime; the task uses it for locale date formats and the content
     * resolver.
     */
    private Context context;

    public SnapshotSaver(Context context) {
        this.context = context;
    }

    public void saveSnapshotToMediaStore(Bitmap bitmap, ResultHandler<Boolean> resultHandler) {
        SaveSnapshotTask task = new SaveSnapshotTask();

        // A new task per call, because an AsyncTask instance can execute only once; the argument
        // order must match the casts in doInBackground.
        task.execute(context, bitmap, DIRECTORY, GALLERY_NAME, resultHandler);
    }

    public void saveSnapshotToMediaStoreDebugDirectory(Bitmap bitmap, ResultHandler<Boolean> resultHandler) {
        SaveSnapshotTask task = new SaveSnapshotTask();

        task.execute(context, bitmap, DEBUG_DIRECTORY, DEBUG_GALLERY_NAME, resultHandler);
    }

    private final class SaveSnapshotTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        private ResultHandler<Boolean> resultHandler;

        @Override
        protected Boolean doInBackground(Object... params) {
            Context context = (Context) params[0];
            Bitmap bitmap = (Bitmap) params[1];
            File directory = (File) params[2];
            String galleryName = (String) params[3];
            resultHandler = (ResultHandler<Boolean>) params[4];

            try {
                saveSnapshot(context, bitmap, directory, galleryName);
                // File.equals compares paths, so this tells a normal save from a debug save for
                // logging only.
                if (SnapshotSaver.DIRECTORY.equals(directory)) {
                    Log.i(LOG_TAG, "SlideAction=SaveToAlbum");
                } else {
                    Log.d(LOG_TAG, "Debug shared snapshot saved to album");
                }
                return true;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Ignoring", e);
                return false;
            }
        }

        // The handler shows toasts, so it gets the result on the UI thread.
        @Override
        protected void onPostExecute(Boolean result) {
            resultHandler.result(result);
        }

    }

    private static void saveSnapshot(Context context, Bitmap bitmap, File directory, String galleryName) {
        // Checked first because mkdirs returns false when the directory already exists, which
        // would otherwise raise the error.
        if (!directory.isDirectory()) {
            if (!directory.mkdirs()) {
                throw new IllegalStateException("Unable to create directory " + directory);
            }
        }

        Date now = new Date();
        // Title and display name use the user's locale date and time formats.
        String timeDate = DateFormat.getDateFormat(context).format(now) + " " + DateFormat.getTimeFormat(context).format(now);
        // The file is written before the row is built, so SIZE holds the actual bytes written.
        File jpegFile = createJPEGFile(bitmap, directory);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, timeDate);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, timeDate);
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "Snapshot of presentation taken " + timeDate);
        // DATE_ADDED and DATE_MODIFIED are in seconds, so the milliseconds are divided by 1000;
        // DATE_TAKEN stays in milliseconds.
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, now.getTime() / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, now.getTime());
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, now.getTime() / 1000);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, MIME_TYPE_JPEG);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        // Hashing the absolute path gives every snapshot in the same folder the same bucket id.
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, directory.getAbsolutePath().hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, galleryName);
        values.put(MediaStore.Images.ImageColumns.SIZE, jpegFile.length());
        values.put(MediaStore.Images.ImageColumns.DATA, jpegFile.getAbsolutePath());

        // The returned row URI is not used; DATA links the row to the file on disk.
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static File createJPEGFile(Bitmap bitmap, File directory) {
        FileOutputStream outputStream = null;
        File file = new File(directory, "snapshot-" + (new Date()).getTime() + ".jpg");
        try {
            try {
                outputStream = new FileOutputStream(file);
                // Quality 90 on the 0 to 100 JPEG scale; compress returns false on failure.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)) {
                    throw new IllegalStateException("Unable to write snapshot " + file);
                }
            } catch (Exception e) {
                // Wraps checked exceptions such as a failed open, so they unwind to the task's
                // catch.
                throw new RuntimeException(e);
            }
        } finally {
            // Runs whether compress succeeded or threw.
            IoUtils.closeSilently(outputStream);
        }

        return file;
    }

}
