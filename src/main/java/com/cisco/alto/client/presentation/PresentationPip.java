/*
 * Displays an image clipped to rounded corners that the user can drag around a RelativeLayout
 * parent by rewriting its left and top margins. When dropped within 20 px of a window edge, it
 * snaps to that edge. A touch with at most six MOVE events is treated as a click rather than a
 * drag. Landscape and portrait each get their own lazily created layout params, so the view
 * remembers a separate position per orientation. The parent must be a RelativeLayout, because the
 * layout params are cast to RelativeLayout.LayoutParams.
 */
package com.cisco.alto.client.presentation;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cisco.alto.common.Util;
import com.cisco.splunk.Log;

/**
 * A PiP displaying what is presented from a client to the app.
 * This view can be moved around in {@link PresentationFragment}
 * and snaps to the sides for a more clean look while it is dragged.
 */
public class PresentationPip extends ImageView {
    private static final String LOG_TAG = "Alto " + PresentationPip.class.getSimpleName();
    /**
     * In raw pixels, not dip: the default position sits this far left of the rightmost allowed x.
     */
    private static final int DEFAULT_MARGIN_RIGHT = 20;
    /**
     * Default top margin in raw pixels.
     */
    private static final int DEFAULT_MARGIN_TOP = 110;
    private static final int SNAP_PIXEL_SIZE = 20;
    /**
     * Up to this many MOVE events still count as a tap. Dragging only starts on the seventh MOVE,
     * which absorbs finger jitter.
     */
    private static final int MAX_NUMBER_OF_MOVES_FOR_ON_CLICK = 6;

    private float offsetX = 0;
    private float offsetY = 0;
    /**
     * Top of the visible display frame, captured on each DOWN and subtracted from raw Y, because
     * raw coordinates include the status bar but margins do not.
     */
    private int statusBarHeight;

    /**
     * Saved per orientation and mutated in place by moveView, so each orientation keeps its last
     * dragged position.
     */
    private RelativeLayout.LayoutParams landscapeParams;
    private RelativeLayout.LayoutParams portraitParams;
    private int numberOfMoveForCurrentEvent;

    public PresentationPip(Context context) {
        super(context);
    }

    public PresentationPip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PresentationPip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // The first time the view becomes visible in an orientation, it is placed at the default
        // position. Later visibility changes keep whatever params are current.
        if (visibility == View.VISIBLE) {
            int orientation = getResources().getConfiguration().orientation;
            if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                if (landscapeParams == null) {
                    landscapeParams = newDefaultLayoutParams();
                    setLayoutParams(landscapeParams);
                }
            } else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                if (portraitParams == null) {
                    portraitParams = newDefaultLayoutParams();
                    setLayoutParams(portraitParams);
                }
            }
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Unlike onVisibilityChanged, this always applies the orientation's saved params,
        // restoring that orientation's last position.
        setOrientation(newConfig.orientation);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clips to a rectangle inset 2dp with 10dp corner radius. The insets leave a thin border
        // around the image.
        Path clippingPath = new Path();
        int padding = Util.dipToPx(getContext(), 2);
        RectF rect = new RectF(padding, padding, getWidth()-padding, getHeight()-padding);
        int arc = Util.dipToPx(getContext(), 10);
        clippingPath.addRoundRect(rect, arc, arc, Path.Direction.CW);
        try {
            // Some canvases reject clipPath with UnsupportedOperationException; it is caught so
            // the image still draws, just with square corners.
            canvas.clipPath(clippingPath);
        } catch (UnsupportedOperationException e) {
            Log.e(LOG_TAG, "This device does not allow clipping of views. Not making rounded corners on presentation pip.");
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect frame = getWindowSize();
            statusBarHeight = frame.top;
            // a gesture the system cancelled left its count behind
            numberOfMoveForCurrentEvent = 0;

            // The touch point inside the view, kept so the view does not jump to put its corner
            // under the finger.
            offsetX = event.getX();
            offsetY = event.getY();
            Log.v(LOG_TAG, "Action == DOWN (Setting offset: x=" + offsetX + " y=" + offsetY + ")");
        } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
            numberOfMoveForCurrentEvent++;
            if (numberOfMoveForCurrentEvent > MAX_NUMBER_OF_MOVES_FOR_ON_CLICK) {
                float x = event.getRawX() - offsetX;
                // Example: raw (500, 300), offset (40, 20) and a status bar of 24 give x = 460 and
                // y = 256.
                float y = event.getRawY() - offsetY - statusBarHeight;

                int maxX = getMaxX();
                int maxY = getMaxY();

                // Handle snapping
                if (x > maxX - SNAP_PIXEL_SIZE) {
                    x = maxX;
                }
                if (y > maxY - SNAP_PIXEL_SIZE) {
                    y = maxY;
                }
                if (x < SNAP_PIXEL_SIZE) {
                    x = 0;
                }
                if (y < SNAP_PIXEL_SIZE) {
                    y = 0;
                }
                Log.v(LOG_TAG, "Action == MOVE (x=" + x + ", y=" + y + ")");
                moveView(x, y);
            }
        } else if (MotionEvent.ACTION_UP == event.getAction()) {
            // A touch that never passed the move threshold fires the click listener. The counters
            // and offsets are reset for the next gesture either way.
            if (numberOfMoveForCurrentEvent <= MAX_NUMBER_OF_MOVES_FOR_ON_CLICK) {
                callOnClick();
            }
            Log.v(LOG_TAG, "Action == UP");
            offsetX = 0;
            offsetY = 0;
            numberOfMoveForCurrentEvent = 0;
        }
        // Always consumes the event, so the parent never receives touches that start on the PiP.
        return true;
    }

    private int getMaxY() {
        // Relies on the layout params holding an explicit pixel height. WRAP_CONTENT or
        // MATCH_PARENT are negative constants and would give a wrong bound.
        return getWindowSize().height() - getLayoutParams().height;
    }

    private int getMaxX() {
        return getWindowSize().width() - getLayoutParams().width;
    }

    private Rect getWindowSize() {
        Rect rect = new Rect();
        // The visible display frame excludes system bars, so the bounds match the area the view
        // can be dragged in.
        getWindowVisibleDisplayFrame(rect);
        return rect;
    }

    private void moveView(float x, float y) {
        // Edits the currently attached params object, which is the saved landscape or portrait
        // instance, so the new position is remembered for that orientation.
        RelativeLayout.LayoutParams layoutParams = getRelativeLayoutParams();
        layoutParams.leftMargin = Math.round(x);
        layoutParams.topMargin = Math.round(y);
        setLayoutParams(layoutParams);
    }

    public void setOrientation(int orientation) {
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            if (landscapeParams == null) {
                landscapeParams = newDefaultLayoutParams();
            }
            setLayoutParams(landscapeParams);
        } else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            if (portraitParams == null) {
                portraitParams = newDefaultLayoutParams();
            }
            setLayoutParams(portraitParams);
        }
    }

    private RelativeLayout.LayoutParams newDefaultLayoutParams() {
        // Copies the current params so size and layout rules carry over. Only the margins are
        // replaced, with the position at the right edge minus 20 px and 110 px from the top.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) getRelativeLayoutParams());
        layoutParams.leftMargin = getMaxX() - DEFAULT_MARGIN_RIGHT;
        layoutParams.topMargin = DEFAULT_MARGIN_TOP;
        Log.d(LOG_TAG, "LayoutParams = left:" + layoutParams.leftMargin + " top: " + layoutParams.topMargin);
        return layoutParams;
    }

    private RelativeLayout.LayoutParams getRelativeLayoutParams() {
        return (RelativeLayout.LayoutParams) getLayoutParams();
    }
}
