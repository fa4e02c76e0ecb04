package com.cisco.alto.client.application;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Typefaces from the system's own font families; the app ships no font files.
 */
public final class TypefaceUtil {
    private static final String REGULAR_FAMILY = "sans-serif";
    private static final String LIGHT_FAMILY = "sans-serif-light";
    private static final String THIN_FAMILY = "sans-serif-thin";
    /**
     * The system has no extra light (200) family; thin (100) is the nearest lighter one.
     */
    private static final String EXTRA_LIGHT_FAMILY = THIN_FAMILY;

    private TypefaceUtil() {
    }

    public static Typeface createThinTypeface(Context context) {
        return Typeface.create(THIN_FAMILY, Typeface.NORMAL);
    }

    public static Typeface createExtraLightTypeface(Context context) {
        return Typeface.create(EXTRA_LIGHT_FAMILY, Typeface.NORMAL);
    }

    /**
     * Applies the light family to every TextView (buttons and edit fields included) in the
     * activity's content view.
     */
    public static void setLightTypeFaceOnAllTextViews(Activity activity) {
        setFamilyOnAllTextViews(activity.findViewById(android.R.id.content), LIGHT_FAMILY);
    }

    public static void setRegularTypefaceOnAllTextViews(ViewGroup viewGroup) {
        setFamilyOnAllTextViews(viewGroup, REGULAR_FAMILY);
    }

    /**
     * Keeps each view's own style (bold, italic) and only changes the family.
     */
    private static void setFamilyOnAllTextViews(View view, String family) {
        if (view instanceof TextView) {
            TextView textView = (TextView)view;
            Typeface current = textView.getTypeface();
            int style = current != null ? current.getStyle() : Typeface.NORMAL;
            textView.setTypeface(Typeface.create(family, style));
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setFamilyOnAllTextViews(viewGroup.getChildAt(i), family);
            }
        }
    }
}
