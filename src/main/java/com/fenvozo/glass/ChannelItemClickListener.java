/*
 * Handles a tap on a row of the channel search list: it looks up the tapped ChannelMatch, closes
 * the hosting dialog if one was given, and hands the match to SportsChannelMatcher.playChannel.
 */
package com.fenvozo.glass;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

/** Tap a channel row -> close the search dialog and play it. */
public class ChannelItemClickListener implements AdapterView.OnItemClickListener {

    Activity activity;
    List<ChannelMatch> displayList;
    AlertDialog dialog;

    public ChannelItemClickListener(Activity activity, List<ChannelMatch> displayList,
                                    AlertDialog dialog) {
        this.activity = activity;
        this.displayList = displayList;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is read straight from displayList, so this must be the same list, in the same
        // order, that the adapter shows.
        ChannelMatch match = displayList.get(position);
        if (dialog != null) dialog.dismiss();
        SportsChannelMatcher.playChannel(activity, match);
    }
}
