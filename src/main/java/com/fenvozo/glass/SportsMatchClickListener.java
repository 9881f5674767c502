package com.fenvozo.glass;

import android.app.Activity;
import android.view.View;

/**
 * OnClickListener that starts sports channel matching with an empty event name.
 */
public class SportsMatchClickListener implements View.OnClickListener {

    Activity activity;

    public SportsMatchClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // No event name is available from a view click, so matching starts with an empty one.
        SportsChannelMatcher.onSportsEventClicked(activity, "");
    }
}
