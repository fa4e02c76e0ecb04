/*
 * Checks the order, removal of duplicates, size cap and memory shrinking of SnapshotCache. It uses
 * real slide JPEGs from stubs/slides and a listener that records each (count, removedFirst) notice
 * as text in heard.
 */
package com.cisco.alto.client.presentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapshotCacheTest {

    private final SnapshotCache cache = new SnapshotCache();
    private final List<String> heard = new ArrayList<>();

    private static JpegImage slide(String id, int slide) throws IOException {
        return new JpegImage(id, Files.readAllBytes(Paths.get("stubs/slides/slide-" + slide + ".jpg")));
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (JpegImage image : cache.getAll()) {
            ids.add(image.getId());
        }
        return ids;
    }

    @Test
    public void liveSnapshotsGoLastHistoricOnesFirstAndAnUnchangedSlideOnce() throws IOException {
        cache.addSnapshotCacheListener((count, removedFirst) -> heard.add(count + " " + removedFirst));
        // The same id twice is kept once, and historic snapshots go to the front. So 7, 7, 8, then
        // 5 twice, leave 5, 7, 8 and three notices.
        cache.snapshotDownloaded(slide("7", 1));
        cache.snapshotDownloaded(slide("7", 1));
        cache.snapshotDownloaded(slide("8", 2));
        cache.historicSnapshotDownloaded(slide("5", 2));
        cache.historicSnapshotDownloaded(slide("5", 2));
        assertEquals(List.of("5", "7", "8"), ids());
        assertEquals(List.of("0 false", "1 false", "2 false"), heard);

        // snapshots without an id ({}) are told apart by their pictures
        cache.snapshotDownloaded(slide("{}", 2));
        cache.snapshotDownloaded(slide("{}", 1));
        cache.snapshotDownloaded(slide("{}", 1));
        assertEquals(List.of("5", "7", "8", "{}"), ids());
        assertTrue(cache.getLast().getBitmap().sameAs(slide("{}", 1).getBitmap()));
    }

    @Test
    public void aFullCacheDropsTheOldestAndOutOfMemoryShrinksItByFiveDownToFive() throws IOException {
        // Fills the cache to MAX_SIZE, ids 1 to 30, before the listener is added, so only later
        // notices are heard.
        for (int i = 1; i <= SnapshotCache.MAX_SIZE; i++) {
            cache.snapshotDownloaded(slide(String.valueOf(i), 1));
        }
        cache.addSnapshotCacheListener((count, removedFirst) -> heard.add(count + " " + removedFirst));
        // A live snapshot on a full cache drops the oldest, id 1. A historic one is not added at
        // all, which leaves 2 first.
        cache.snapshotDownloaded(slide("31", 2));
        cache.historicSnapshotDownloaded(slide("0", 2));
        assertEquals(30, cache.size());
        assertEquals("2", cache.get(0).getId());
        assertEquals(List.of("30 true"), heard);

        // Each out-of-memory report cuts five: 30 to 25, 20, 15, 10 and 5. At 5 it returns false
        // and keeps ids 27 to 31.
        for (int size = 25; size >= 5; size -= 5) {
            assertTrue(cache.gotOutOfMemoryError());
            assertEquals(size, cache.size());
        }
        assertFalse(cache.gotOutOfMemoryError());
        assertEquals(List.of("27", "28", "29", "30", "31"), ids());
        assertEquals(List.of("30 true", "25 true", "20 true", "15 true", "10 true", "5 true"), heard);
        // The cap stays at five afterwards, so adding 32 drops 27.
        cache.snapshotDownloaded(slide("32", 1));
        assertEquals(List.of("28", "29", "30", "31", "32"), ids());
    }
}
