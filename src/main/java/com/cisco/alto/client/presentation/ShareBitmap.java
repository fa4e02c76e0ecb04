/*
 * Immutable pairing of a bitmap with the rotation to apply to it; ImageResizer.resizeImages reads
 * both to rotate and scale each image.
 */
package com.cisco.alto.client.presentation;

import android.graphics.Bitmap;

/**
 * A Bitmap with associated rotation (in degrees)
 */
public class ShareBitmap {
    private final Bitmap bitmap;
    private final int rotationInDegrees;

    public ShareBitmap(Bitmap bitmap, int rotationInDegrees) {
        this.bitmap = bitmap;
        this.rotationInDegrees = rotationInDegrees;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getRotationInDegrees() {
        return rotationInDegrees;
    }
}
