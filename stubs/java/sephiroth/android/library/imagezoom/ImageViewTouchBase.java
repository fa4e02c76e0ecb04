/*
 * Stand-in for sephiroth.android.library.imagezoom.ImageViewTouchBase of the ImageViewTouch library
 * (a zoomable ImageView), which no registry serves in this package. Holds only what the app calls:
 * the display type, where FIT_TO_SCREEN shows the whole bitmap scaled into the view. Zooming is not
 * reproduced.
 */
package sephiroth.android.library.imagezoom;

import android.content.Context;
import android.widget.ImageView;

public class ImageViewTouchBase extends ImageView {

    public enum DisplayType {
        /** The whole bitmap, scaled to fit the view and centred. */
        FIT_TO_SCREEN
    }

    private DisplayType displayType;

    public ImageViewTouchBase(Context context) {
        super(context);
    }

    public void setDisplayType(DisplayType type) {
        displayType = type;
        if (type == DisplayType.FIT_TO_SCREEN) {
            setScaleType(ScaleType.FIT_CENTER);
        }
    }

    public DisplayType getDisplayType() {
        return displayType;
    }
}
