/*
 * Decides whether a new frame differs enough from the previous one by sampling pixel colors, and
 * keeps pixel buffers between calls so they are not reallocated each time. isDifferent reads both
 * bitmaps into int arrays, treats a size change as different and a small second bitmap as
 * unchanged, and otherwise asks isSignificantlyDifferent. The two buffers swap roles after each
 * call. previousSlideBitmap remembers the last bitmap reported as different, so its pixels can be
 * reused when it is passed back as bitmap1.
 */
package com.cisco.alto.picturechangedetection;

import android.graphics.Bitmap;

import com.cisco.splunk.Log;

import java.util.concurrent.TimeUnit;

public class BitmapImageComparator {
    private static final String LOG_TAG = "Alto " + BitmapImageComparator.class.getSimpleName();

    private static final int MIN_PIXEL_DIFF_TO_HAVE_DIFFERENT_PIXELS = 20;
    private static final float MIN_PIXEL_DIFF_PERCENTAGE_TO_HAVE_DIFFERENT_PICTURES = 0.3f;

    /**
     * Bitmap whose pixels are currently held in reusablePixels1, matched by identity; reusing them
     * assumes the bitmap's contents have not changed since they were read.
     */
    private Bitmap previousSlideBitmap;
    private int[] reusablePixels1;
    private int[] reusablePixels2;

    public boolean isDifferent(final Bitmap bitmap1, final Bitmap bitmap2) {
        try {
            final long start = System.nanoTime();

            final int[] pixels1;
            if (previousSlideBitmap == bitmap1) {
                pixels1 = reusablePixels1;
                Log.d(LOG_TAG, "Reusing bitmap and pixels for previous slide");
            } else {
                pixels1 = ensureUsablePixels(reusablePixels1, bitmap1.getWidth() * bitmap1.getHeight());
                bitmap1.getPixels(pixels1, 0, bitmap1.getWidth(), 0, 0, bitmap1.getWidth(), bitmap1.getHeight());
            }

            final int[] pixels2 = ensureUsablePixels(reusablePixels2, bitmap2.getWidth() * bitmap2.getHeight());
            bitmap2.getPixels(pixels2, 0, bitmap2.getWidth(), 0, 0, bitmap2.getWidth(), bitmap2.getHeight());

            final boolean different;
            if (bitmap1.getWidth() != bitmap2.getWidth() || bitmap1.getHeight() != bitmap2.getHeight()) {
                different = true;
            } else if (isSuspiciouslySmall(bitmap2)) {
                different = false;
            } else {
                different = isSignificantlyDifferent(pixels1, pixels2);
            }

            if (different) {
                plog("Found difference", start, System.nanoTime());
                previousSlideBitmap = bitmap2;

                // Set the reusable pixels to the pixels for the current slide.
                reusablePixels1 = pixels2;
                // Set the second array to be reused on the next iteration
                reusablePixels2 = pixels1;
                return true;
            } else {
                plog("No difference", start, System.nanoTime());
                // With no change bitmap1 stays the reference, so each buffer keeps its role for
                // the next call.
                reusablePixels1 = pixels1;
                reusablePixels2 = pixels2;
                return false;
            }
        } catch (final Exception e) {
            // Any failure resets the cached state, so the next call reads both bitmaps afresh, and
            // the failure is reported as a change.
            Log.e(LOG_TAG, "Failed to decode/compare jpegs. Returning true.", e);
            reusablePixels1 = null;
            reusablePixels2 = null;
            previousSlideBitmap = null;
            return true;
        }
    }

    /**
     * Samples every third pixel, starting from the last index, and counts a pixel as different
     * when its red, green or blue channel moves by more than 20; alpha is ignored. The 0.3
     * threshold is a percentage, not a fraction. For 1,000,000 pixels, 333,334 are sampled and at
     * least 1,001 must differ, since 1,000 gives only 0.29999%.
     */
    private boolean isSignificantlyDifferent(int[] pixels1, int[] pixels2) {
        int numDifferent = 0;
        int numCompared = 0;

        for (int q = pixels1.length - 1; q >= 0; q -= 3) {
            final int p1 = pixels1[q];
            final int p2 = pixels2[q];

            final int r2 = p2 >> 16 & 0xFF;
            final int g2 = p2 >> 8 & 0xFF;
            final int b2 = p2 & 0xFF;

            final int r1 = p1 >> 16 & 0xFF;
            final int g1 = p1 >> 8 & 0xFF;
            final int b1 = p1 & 0xFF;

            final int absRDiff = Math.abs(r1 - r2);
            final int absGDiff = Math.abs(g1 - g2);
            final int absBDiff = Math.abs(b1 - b2);

            if (absRDiff > MIN_PIXEL_DIFF_TO_HAVE_DIFFERENT_PIXELS
                    || absGDiff > MIN_PIXEL_DIFF_TO_HAVE_DIFFERENT_PIXELS
                    || absBDiff > MIN_PIXEL_DIFF_TO_HAVE_DIFFERENT_PIXELS) {
                numDifferent++;
            }
            numCompared++;
        }
        final float diffPercentage = (100f * numDifferent) / numCompared;

        Log.v(LOG_TAG, "Diff percentage: " + diffPercentage
                + " min diff percentage to trigger pcd: " + MIN_PIXEL_DIFF_PERCENTAGE_TO_HAVE_DIFFERENT_PICTURES);
        return diffPercentage >= MIN_PIXEL_DIFF_PERCENTAGE_TO_HAVE_DIFFERENT_PICTURES;
    }

    /**
     * Keeps the existing buffer only when its length equals the bitmap's pixel count exactly;
     * otherwise a new array is allocated.
     */
    private static int[] ensureUsablePixels(int pixels[], final int length) {
        return pixels == null || pixels.length != length ? new int[length] : pixels;
    }

    private static void plog(final String msg, long start, long stop) {
        final long durationNs = stop - start;
        Log.v(LOG_TAG, msg + " in " + TimeUnit.NANOSECONDS.toMillis(durationNs)
                + " ms (" + durationNs + " ns)");
    }

    /**
     * Counts bytes, not pixels. An ARGB_8888 bitmap of 100 by 100 takes 40,000 bytes and is
     * treated as unchanged, while 125 by 100 takes exactly 50,000 and is compared.
     */
    private static boolean isSuspiciouslySmall(final Bitmap bitmap) {
        return bitmap.getByteCount() < 50000;
    }
}
