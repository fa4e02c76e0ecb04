package com.cisco.alto.client.presentation;

import android.content.Context;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * A zoomable page of the presentation pager that remembers the id of the snapshot it shows.
 */
public class BitmapImageViewTouch extends ImageViewTouch {
    private String bitmapId;

    public BitmapImageViewTouch(Context context) {
        super(context);
    }

    public String getBitmapId() {
        return bitmapId;
    }

    public void setBitmapId(String bitmapId) {
        this.bitmapId = bitmapId;
    }
}
