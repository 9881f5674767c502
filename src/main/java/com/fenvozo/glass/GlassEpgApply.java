/*
 * Fills the continue card's category and programme labels from fixed strings when run, hiding any
 * label whose text is null or empty and showing the separator dot only when both are present.
 */
package com.fenvozo.glass;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.laapkrebrand.tv.R;

/**
 * Runnable that sets the category and "now playing" EPG text on the
 * continue card. Empty columns are hidden so the card collapses
 * (SHOW-ONLY-WHEN-APPLICABLE).
 */
public class GlassEpgApply implements Runnable {
    private final Activity activity;
    private final String category;
    private final String epg;

    public GlassEpgApply(Activity activity, String category, String epg) {
        this.activity = activity;
        this.category = category;
        this.epg = epg;
    }

    /**
     * Views that are missing or are not TextViews are left as they are; a TextView with empty text
     * is set to GONE so it takes no space.
     */
    private static void setOrHide(Activity activity, int viewId, String text) {
        View view = activity.findViewById(viewId);
        if (view != null && view instanceof TextView) {
            if (text != null && text.length() > 0) {
                TextView textView = (TextView) view;
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
                return;
            }
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void run() {
        if (activity == null) return;
        // Any failure while touching views is swallowed, leaving the card as it was at that point.
        try {
            String categoryLabel = category;
            String epgLabel = epg;
            setOrHide(activity, R.id.continue_meta_a, categoryLabel);
            setOrHide(activity, R.id.continue_meta_c, epgLabel);

            // Separator dot only between two real columns
            View dot2 = activity.findViewById(R.id.continue_meta_dot2);
            if (dot2 != null) {
                // Example: category "Sports" with empty EPG text shows only the category label and
                // hides the dot.
                boolean both = (categoryLabel != null && categoryLabel.length() > 0)
                            && (epgLabel != null && epgLabel.length() > 0);
                dot2.setVisibility(both ? View.VISIBLE : View.GONE);
            }
        } catch (Throwable ignored) {}
    }
}
