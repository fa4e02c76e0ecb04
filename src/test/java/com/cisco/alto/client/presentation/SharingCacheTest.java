/*
 * Checks SharingCache's first-presented flag. The flag starts false for new pictures, survives
 * setBitmaps, and is reset only by clear, which also empties the cache.
 */
package com.cisco.alto.client.presentation;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharingCacheTest {

    @Test
    public void firstPresentedHoldsForNewPicturesUntilCleared() {
        SharingCache cache = new SharingCache();
        Bitmap picture = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        cache.setBitmaps(new ArrayList<>(Arrays.asList(picture, picture)));
        assertFalse(cache.isFirstPresented());
        cache.setFirstPresented(true);
        cache.setBitmaps(new ArrayList<>(Arrays.asList(picture)));
        // setBitmaps replaces rather than appends: two pictures, then one, leaves size 1.
        assertEquals(1, cache.size());
        assertTrue(cache.isFirstPresented());
        cache.clear();
        assertTrue(cache.isEmpty());
        assertFalse(cache.isFirstPresented());
    }
}
