/*
 * Keeps a capped, ordered list of downloaded JPEG snapshots, oldest first, and tells registered
 * listeners when it changes. Live snapshots are appended at the tail only when they differ from
 * the newest entry, and the head is evicted when the cap is reached. Historic snapshots are
 * prepended only while there is room, and they never evict anything. The cap starts at MAX_SIZE
 * and drops by SHRINK_VALUE on each out-of-memory report until it would fall below MIN_SIZE,
 * trimming the oldest entries each time. getAll returns the backing list itself, not a copy.
 */
package com.cisco.alto.client.presentation;

import com.cisco.alto.client.OutOfMemoryErrorListener;
import com.cisco.alto.picturechangedetection.BitmapImageComparator;
import com.cisco.proximity.client.ProximityClientAdapter;
import com.cisco.splunk.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SnapshotCache extends ProximityClientAdapter implements OutOfMemoryErrorListener {

    private static final String LOG_TAG = "Alto " + SnapshotCache.class.getSimpleName();
    /**
     * Starting capacity; with SHRINK_VALUE 5 and MIN_SIZE 5 the capacity can step 30, 25, 20, 15,
     * 10, 5, and the next shrink (to 0) is refused.
     */
    public static final int MAX_SIZE = 30;
    public static final int MIN_SIZE = 5;

    public static final int SHRINK_VALUE = 5;

    private final LinkedList<JpegImage> list = new LinkedList<JpegImage>();
    private final BitmapImageComparator comparator = new BitmapImageComparator();
    private final List<SnapshotCacheListener> snapshotCacheListeners = new ArrayList<SnapshotCacheListener>();
    /**
     * Zero means nothing has been appended yet, so the first append only records the time and logs
     * nothing.
     */
    private long lastSlideDetectTime;
    /**
     * Current cap, lowered only by gotOutOfMemoryError; no shown code raises it again.
     */
    private int cacheSize = MAX_SIZE;

    @Override
    public void snapshotDownloaded(JpegImage image) {
        // An empty cache accepts any image, and the short-circuit || below keeps list.getLast()
        // from being called on an empty list.
        boolean addImageToCache = list.isEmpty();

        // Images without an id are compared by content
        if (image.getId().equals("{}")) {
            addImageToCache = addImageToCache || comparator.isDifferent(image.getBitmap(), list.getLast().getBitmap());
        } else {
            addImageToCache = addImageToCache || !image.getId().equals(list.getLast().getId());
        }

        if (addImageToCache) {
            int oldSize = list.size();
            // Called before eviction and append, so the logged CachedSnapshots is the size before
            // this image.
            logLastSlideDetect();
            // Uses >= so the list never exceeds the cap: with cap 30 and 30 entries, one head
            // entry goes, the image is added, the size stays 30, and listeners get (30, true).
            boolean cacheFull = list.size() >= cacheSize;
            if (cacheFull) {
                Log.v(LOG_TAG, "Removing old image from cache");
                list.removeFirst();
            }
            list.addLast(image);
            notifyListeners(oldSize, cacheFull);
        }
    }

    @Override
    public void historicSnapshotDownloaded(JpegImage image) {
        // Historic images are checked for duplicates only against the oldest entry, because they
        // are added at the head.
        boolean addImageToCache = list.isEmpty();
        addImageToCache = addImageToCache || !image.getId().equals(list.getFirst().getId());
        // A full cache drops historic images instead of evicting, so live images are never pushed
        // out by older history.
        addImageToCache = addImageToCache && list.size() < cacheSize;
        if (addImageToCache) {
            int oldSize = list.size();
            list.addFirst(image);
            Log.d(LOG_TAG, "Added historic image to pager");
            notifyListeners(oldSize, false);
        }
    }

    /**
     * Listeners run synchronously on the caller's thread, in registration order.
     */
    private void notifyListeners(int oldSize, boolean removedFirst) {
        for (SnapshotCacheListener snapshotCacheListener : snapshotCacheListeners) {
            snapshotCacheListener.snapshotCacheAddedLast(oldSize, removedFirst);
        }
    }

    private void logLastSlideDetect() {
        long now = System.currentTimeMillis();

        if (lastSlideDetectTime != 0) {
            double diffSeconds = (now - lastSlideDetectTime) / 1000.0;
            Log.i(LOG_TAG, "Image added to cache. CachedSnapshots=" + list.size() + " Time_Since_Last_Slide=" + diffSeconds);
        }

        lastSlideDetectTime = now;
    }

    public int size() {
        return list.size();
    }

    /**
     * Returns null instead of throwing when empty.
     */
    public JpegImage getLast() {
        return list.isEmpty() ? null : list.getLast();
    }

    /**
     * Out-of-range indexes, negative ones included, give null rather than an exception.
     */
    public JpegImage get(int i) {
        return i < 0 || i >= list.size() ? null : list.get(i);
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public void addSnapshotCacheListener(SnapshotCacheListener listener) {
        snapshotCacheListeners.add(listener);
    }

    public void removeSnapshotCacheListener(SnapshotCacheListener listener) {
        snapshotCacheListeners.remove(listener);
    }

    /**
     * Does not notify listeners, and keeps the current cap and last-detect time.
     */
    public void clear() {
        list.clear();
    }

    public boolean hasSnapshots() {
        return !isEmpty();
    }

    public LinkedList<JpegImage> getAll() {
        return list;
    }

    @Override
    public boolean gotOutOfMemoryError() {
        boolean shrinkSuccessful = true;

        int oldCacheSize = cacheSize;
        int newCacheSize = oldCacheSize - SHRINK_VALUE;

        if (newCacheSize >= MIN_SIZE) {
            cacheSize = newCacheSize;
            Log.i(LOG_TAG, "Snapshot cache shrunk because we are low on memory. SnapshotCacheSize=" + cacheSize);


            //In case the cache is larger than the maxSize. Delete older elements
            if (list.size() > cacheSize) {
                Log.i(LOG_TAG, "Snapshot cache is now larger than new maxSize. Removing oldest snapshots.");
                while (list.size() > cacheSize) {
                    list.removeFirst();
                }
                // Sends the new cap as the count with removedFirst true, even when several images
                // were dropped: 30 entries with the cap cut to 25 removes five and sends (25,
                // true).
                notifyListeners(cacheSize, true);
            }
        } else {
            Log.e(LOG_TAG, "Cannot shrink cache any lower. SnapshotCacheSize=" + cacheSize);
            shrinkSuccessful = false;
        }

        return shrinkSuccessful;
    }
}
