/*
 * Answers colour questions for the UI. The accent colour is read from the current theme.
 * getColorName converts an ARGB int to HSV and tests brightness, then saturation, then hue, to
 * pick an entry of R.array.color_names.
 */
package com.privomex.Wisin;

import android.content.Context;
import android.graphics.Color;

/**
 * The app's accent colour and a plain name for a colour.
 */
final class AppColors {

    /** The theme's colorAccent. */
    static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The name of the nearest basic colour: black, white or grey for dark or unsaturated colours,
     * else the hue's name (see R.array.color_names).
     */
    static String getColorName(Context context, int color) {
        String[] names = context.getResources().getStringArray(R.array.color_names);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Brightness is tested first, so a dark colour gets index 0 whatever its hue or
        // saturation.
        if (hsv[2] < 0.15f) {
            return names[0];
        }
        if (hsv[1] < 0.15f) {
            return names[hsv[2] > 0.85f ? 1 : 2];
        }
        // Hue limits of red, orange, yellow, green, cyan, blue, purple, pink, then red again.
        float[] limits = { 15f, 45f, 70f, 170f, 200f, 260f, 300f, 340f };
        int index = 0;
        while (index < limits.length && hsv[0] >= limits[index]) {
            index++;
        }
        // Hue 100 passes 15, 45 and 70 but not 170, so index is 3 and the name is names[6]. Hue
        // 350 passes all eight limits: 8 % 8 = 0 gives names[3], the same as hue 5. The array
        // needs at least eleven entries.
        return names[3 + index % limits.length];
    }
}
