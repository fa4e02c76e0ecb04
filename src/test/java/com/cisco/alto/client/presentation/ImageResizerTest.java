/*
 * Checks ImageResizer on blank bitmaps. Pictures are scaled to fit 1920x1080 with their shape kept
 * and even sides, and a ShareBitmap's rotation is applied before the sizing.
 */
package com.cisco.alto.client.presentation;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageResizerTest {

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static String resized(int width, int height) {
        // Rotation 0, so only the sizing is tested.
        return size(ImageResizer.resizeImage(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), 0));
    }

    @Test
    public void picturesFitIn1920x1080KeepingTheirShapeWithEvenSides() {
        // 3000x1000 is limited by its width: the factor 1920/3000 = 0.64 gives 1920x640. The tall
        // case is limited by its height, where 1080/3000 gives 360x1080.
        assertEquals("1920x640", resized(3000, 1000));
        assertEquals("360x1080", resized(1000, 3000));
        assertEquals("1920x1080", resized(1921, 1081));
        assertEquals("1920x1080", resized(1920, 1080));
        // 641x361 already fits and is not scaled, but each odd side is rounded up to the next even
        // number.
        assertEquals("642x362", resized(641, 361));
    }

    @Test
    public void picturesAreTurnedByTheirRotationBeforeSizing() {
        // left half red, right half blue
        Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                picture.setPixel(x, y, Color.RED);
            }
        }
        // A quarter turn makes 400x200 into 200x400 with the red left half on top. A half turn
        // keeps 400x200 but moves red to the right, so the left side reads blue.
        List<Bitmap> turned = ImageResizer.resizeImages(Arrays.asList(new ShareBitmap(picture, 90), new ShareBitmap(picture, 180)));
        assertEquals("200x400", size(turned.get(0)));
        assertEquals(Color.RED, turned.get(0).getPixel(100, 50));
        assertEquals(Color.BLUE, turned.get(0).getPixel(100, 350));
        assertEquals("400x200", size(turned.get(1)));
        assertEquals(Color.BLUE, turned.get(1).getPixel(50, 100));
    }
}
