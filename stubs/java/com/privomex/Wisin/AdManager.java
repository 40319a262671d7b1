package com.privomex.Wisin;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * STAND-IN for the ad service, which cannot be had here. It loads no ads: showInLayout puts a
 * plain placeholder view into the screen's ad area, and refresh does nothing.
 */
final class AdManager {

    /** Shows the placeholder in the layout, replacing what it held; a null layout is ignored. */
    static void showInLayout(Activity activity, LinearLayout layout) {
        if (layout == null) {
            return;
        }
        TextView placeholder = new TextView(activity);
        placeholder.setText(R.string.ad_placeholder);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(0xFFE0E0E0);
        placeholder.setTextColor(0xFF424242);
        int padding = Math.round(12 * activity.getResources().getDisplayMetrics().density);
        placeholder.setPadding(padding, padding, padding, padding);
        layout.removeAllViews();
        layout.addView(placeholder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** Nothing to reload: the placeholder never changes. */
    static void refresh() {
    }
}
