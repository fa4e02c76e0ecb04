package com.cisco.alto.client.presentation;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.cisco.splunk.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that prepare bitmaps for sharing. The class has no instances.
 */
public class ImageResizer {
    private final static String LOG_TAG = "Alto " + ImageResizer.class.getSimpleName();

    private ImageResizer() {
    }

    /**
     * Rotates an image and resizes it to a resolution accepted by Proximity (max 1080p),
     * keeping its aspect ratio and making both dimensions even.
     *
     * @param image             The original image to scale
     * @param rotationInDegrees How much to rotate the image when creating a new one
     * @return a new image which is sized correctly
     */
    public static Bitmap resizeImage(Bitmap image, int rotationInDegrees) {
        int originalHeight = image.getHeight();
        int originalWidth = image.getWidth();

        Matrix matrix = new Matrix();
        if (rotationInDegrees != 0) {
            matrix.preRotate(rotationInDegrees);
        }

        // The bitmap is rotated first, because a 90 or 270 degree turn swaps width and height.
        // Dimensions are therefore read again from the rotated result.
        Bitmap rotatedImage = Bitmap.createBitmap(image, 0, 0, originalWidth, originalHeight, matrix, false);

        int height = rotatedImage.getHeight();
        int width = rotatedImage.getWidth();
        Log.d(LOG_TAG, "Original width * height: " + width + " * " + height);

        float ratio = width / (float) height;
        Log.d(LOG_TAG, "Aspect ratio: " + ratio);

        float target_ratio = 16 / 9f; //16:9
        int max_width = 1920;  //16:9
        int max_height = 1080; //16:9
        // Only an exact 1920x1080 image skips rescaling. Every other size goes through the
        // branches below and the even rounding.
        if (width != max_width || height != max_height) {
            int newHeight;
            int newWidth;
            // Wider than 16:9 and too wide, so width is capped. Example: 3000x1000 (ratio 3.0)
            // becomes 1920x640.
            if (ratio >= target_ratio && width > max_width) {
                Log.d(LOG_TAG, "Ratio > 16:9");
                newWidth = max_width;
                newHeight = (int) (newWidth / ratio);
            } else if (ratio <= target_ratio && height > max_height) {
                Log.d(LOG_TAG, "Ratio < 16:9");
                newHeight = max_height;
                newWidth = (int) (newHeight * ratio);
            } else {
                Log.d(LOG_TAG, "Else");
                newWidth = width;
                newHeight = height;
            }

            if (newHeight % 2 != 0) {
                newHeight++;
            }
            if (newWidth % 2 != 0) {
                newWidth++;
            }

            Log.d(LOG_TAG, "Creating resized image with dimensions: " + newWidth + " * " + newHeight);
            rotatedImage = Bitmap.createScaledBitmap(rotatedImage, newWidth, newHeight, false);
        }

        return rotatedImage;
    }

    /**
     * Rotates and resizes the images so they fit the Proximity settings of max 1080p and a
     * number of rotations according to the rotation done on all the selected images.
     *
     * @param imagesToShare List of images to resize and rotate for sharing
     * @return a list of resized images
     */
    public static List<Bitmap> resizeImages(List<ShareBitmap> imagesToShare) {
        // One output per input, in the same order. An empty list gives an empty list.
        List<Bitmap> resizedImages = new ArrayList<Bitmap>();
        for (ShareBitmap shareBitmap : imagesToShare) {
            resizedImages.add(resizeImage(shareBitmap.getBitmap(), shareBitmap.getRotationInDegrees()));
        }
        return resizedImages;
    }
}
