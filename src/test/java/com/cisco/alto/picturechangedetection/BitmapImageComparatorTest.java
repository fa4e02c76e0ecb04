/*
 * Checks BitmapImageComparator.isDifferent on generated bitmaps under Robolectric's native
 * graphics mode. It covers equal pictures, a change of size, a small uniform brightening, a share
 * of clearly changed pixels above and below the limit, tiny pictures and a recycled bitmap.
 */
package com.cisco.alto.picturechangedetection;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapImageComparatorTest {

    private final BitmapImageComparator comparator = new BitmapImageComparator();

    /** A grey picture whose first rows have another colour. */
    private static Bitmap picture(int width, int height, int grey, int rows, int rowsColour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(grey, grey, grey));
        // Only rows 0 to rows-1 are recoloured, so rows = 0 gives a uniform grey picture.
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, rowsColour);
            }
        }
        return bitmap;
    }

    @Test
    public void picturesDifferInSizeOrInEnoughClearlyChangedPixels() {
        Bitmap slide = picture(200, 200, 100, 0, 0);
        assertFalse(comparator.isDifferent(slide, picture(200, 200, 100, 0, 0)));
        assertTrue(comparator.isDifferent(slide, picture(200, 100, 100, 0, 0)));
        // every pixel a little lighter (20 per channel at most) is noise
        assertFalse(comparator.isDifferent(slide, picture(200, 200, 120, 0, 0)));
        // 1 % of the pixels clearly changed is a new slide, 0.25 % is not (the limit is 0.3 %)
        assertTrue(comparator.isDifferent(slide, picture(200, 200, 100, 2, Color.WHITE)));
        // new int[100] holds zeros, so the first 100 pixels of row 0 turn fully transparent black:
        // 100 of 40,000 pixels.
        Bitmap speck = picture(200, 200, 100, 0, 0);
        speck.setPixels(new int[100], 0, 100, 0, 0, 100, 1);
        assertFalse(comparator.isDifferent(slide, speck));
    }

    @Test
    public void tinyPicturesNeverDifferAndUnreadableOnesAlwaysDo() {
        // At 100 × 100 even black against white yields false.
        assertFalse(comparator.isDifferent(picture(100, 100, 0, 0, 0), picture(100, 100, 255, 0, 0)));
        Bitmap recycled = picture(200, 200, 100, 0, 0);
        recycled.recycle();
        // A recycled bitmap cannot be read, and the comparator reports it as different.
        assertTrue(comparator.isDifferent(picture(200, 200, 100, 0, 0), recycled));
    }
}
