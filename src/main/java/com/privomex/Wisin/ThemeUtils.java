/*
 * Looks up colours and resource ids in a context's theme, returning 0 when an attribute is
 * missing, and derives the control tints from the theme's textColorPrimary state list. wrapTheme
 * puts an overlay on a context. getPrimaryColor and getSecondaryColor both read that same list,
 * through getTextColors, from the context they are given.
 */
package com.privomex.Wisin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for the player controls, which take their colours from the toolbar theme.
 */
final class ThemeUtils {

    private static final int[] ENABLED = { android.R.attr.state_enabled };
    /**
     * An empty state set stands for a view without state_enabled, so it selects an entry marked
     * -state_enabled or else the catch-all entry.
     */
    private static final int[] DISABLED = {};

    /** The colour a theme attribute holds, or 0 if the theme lacks it. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true here, so references are followed to the final value;
        // resolveResourceId passes false to keep the reference itself.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A colour state list file resolves to a string value with resourceId set, so its default
        // colour is read through the resource.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /** The resource (e.g. a style) a theme attribute points to, or 0 if the theme lacks it. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    /** The context's theme with the given theme overlay applied on top. */
    static Context wrapTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour, the tint of the active controls. */
    static int getPrimaryColor(Context themed) {
        ColorStateList colors = getTextColors(themed);
        return colors != null ? colors.getColorForState(ENABLED, colors.getDefaultColor())
                : resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The disabled variant of the primary text colour, or fallback if the theme has none. */
    static int getSecondaryColor(Context themed, int fallback) {
        ColorStateList colors = getTextColors(themed);
        if (colors == null) {
            return fallback;
        }
        int disabled = colors.getColorForState(DISABLED, fallback);
        // Example: enabled white and disabled grey gives grey; a list with the same colour in both
        // states gives fallback.
        return disabled != colors.getColorForState(ENABLED, disabled) ? disabled : fallback;
    }

    private static ColorStateList getTextColors(Context themed) {
        TypedArray array = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return array.getColorStateList(0);
        } finally {
            // recycle returns the array to the framework's pool; the state list was already read
            // out of it.
            array.recycle();
        }
    }
}
