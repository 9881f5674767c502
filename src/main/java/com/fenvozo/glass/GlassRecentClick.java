/*
 * Handles a tap on a recent-item tile. On a HomeActivity it opens the given item through
 * glassOpenRecent, or, when there is no item, clicks the movie or series layout instead. On any
 * other activity it does nothing, and any error is swallowed.
 */
package com.fenvozo.glass;

import android.app.Activity;
import android.view.View;

import com.fenvozo.livestore.activities.HomeActivity;
import com.laapkrebrand.tv.R;

import org.json.JSONObject;

public class GlassRecentClick implements View.OnClickListener {

    private final Activity activity;
    private final JSONObject item; // may be null
    private final int mode;        // 1 = movie, otherwise series

    public GlassRecentClick(Activity activity, JSONObject item, int mode) {
        this.activity = activity;
        this.item = item;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        try {
            if (activity instanceof HomeActivity) {
                HomeActivity home = (HomeActivity) activity;
                if (item != null) {
                    home.glassOpenRecent(item);
                } else {
                    // A mode of 1 picks ly_movie and any other value picks ly_series; a missing
                    // view is skipped.
                    View target = home.findViewById(mode == 1 ? R.id.ly_movie : R.id.ly_series);
                    if (target != null) target.performClick();
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
