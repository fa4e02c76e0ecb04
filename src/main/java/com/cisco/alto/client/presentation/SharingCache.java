/*
 * Holds the list of bitmaps to share plus a flag recording whether the first one has been sent.
 * clear empties the list and resets the flag. setBitmaps keeps the caller's list object rather
 * than copying it, so later changes to that list show through get and size.
 */
package com.cisco.alto.client.presentation;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class SharingCache {
    private boolean firstPresented = false;
    private List<Bitmap> bitmaps = new ArrayList<Bitmap>();

    public boolean isEmpty() {
        return bitmaps.isEmpty();
    }

    public Bitmap get(int i) {
        return bitmaps.get(i);
    }

    public void clear() {
        bitmaps.clear();
        firstPresented = false;
    }

    public void setFirstPresented(boolean firstPresented) {
        this.firstPresented = firstPresented;
    }

    public void setBitmaps(List<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }

    public int size() {
        return bitmaps.size();
    }

    public boolean isFirstPresented() {
        return firstPresented;
    }
}
