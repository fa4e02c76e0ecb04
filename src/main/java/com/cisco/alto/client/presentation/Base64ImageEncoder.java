package com.cisco.alto.client.presentation;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Turns a bitmap into the text the video system takes for presentImage: JPEG, then Base64 without
 * line breaks.
 */
public final class Base64ImageEncoder {
    private static final int JPEG_QUALITY = 90;

    private Base64ImageEncoder() {
    }

    public static String base64EncodeImage(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }
}
