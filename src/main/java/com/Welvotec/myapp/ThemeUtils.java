/*
 * Reads theme colours and resource ids. The public methods either resolve one attribute of a
 * context's theme or build a separate theme from a style resource. All colour lookups share
 * color(), which reads one attribute and falls back to a given value when the theme does not
 * define it.
 */
package com.Welvotec.myapp;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes: the toolbar theme that the player controls follow and
 * colour attributes of the screen's own theme.
 */
public class ThemeUtils {

    /** The resource id an attribute of the context's theme refers to, or 0. */
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, an attribute that points to another attribute is followed to the
        // final resource; 0 means there is none.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A theme made of the given style, to read its attributes. */
    public static Resources.Theme resolveThemeStyle(Context context, int themeResId) {
        // The new theme is separate from the context's own theme, so applying the style leaves the
        // screen's theme unchanged.
        Resources.Theme theme = context.getResources().newTheme();
        // Force true lets the style's values overwrite any already set in the new theme.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour, or white when it names none. */
    public static int getPrimaryTextColor(Resources.Theme theme) {
        // The fallback 0xFFFFFFFF is opaque white.
        return color(theme, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    /** The theme's secondary text colour, or the given colour when it names none. */
    public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return color(theme, android.R.attr.textColorSecondary, fallback);
    }

    /** A colour attribute of the context's theme, or 0 when it names none. */
    public static int resolveColor(Context context, int attr) {
        return color(context.getTheme(), attr, 0);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        // A one-element attribute array, so the colour is at index 0 of the returned array.
        android.content.res.TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            // TypedArray instances are pooled by the framework, so the array is recycled even when
            // getColor throws.
            a.recycle();
        }
    }
}
