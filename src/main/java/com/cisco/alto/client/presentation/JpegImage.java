package com.cisco.alto.client.presentation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A snapshot downloaded from the video system: its id and the bitmap decoded from its JPEG bytes.
 * The bitmap is null when the bytes cannot be decoded.
 */
public class JpegImage {
    private final String id;
    private final Bitmap bitmap;

    public JpegImage(String id, byte[] jpeg) {
        this.id = id;
        this.bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    public String getId() {
        return id;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
