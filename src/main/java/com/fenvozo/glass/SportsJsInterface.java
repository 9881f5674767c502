/*
 * Receives calls from JavaScript running in a WebView and hands each one to the UI thread through
 * a small Runnable. onEventData and onEventFull turn their string arguments into a SportsEvent
 * with trimmed fields, a parsed start time and a list of channels without duplicates, then post an
 * EventRunnable that passes the event to SportsChannelMatcher. onEventIndex posts the same
 * runnable with a null event so SportsWebActivity handles the list position instead.
 * onPanelEventCount and toggleView share CountRunnable, where -2 selects the toggle. Each bridge
 * method returns early when no activity is set.
 */
package com.fenvozo.glass;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.fenvozo.livestore.activities.SportsWebActivity;

/**
 * JavaScript bridge for the sports WebView.
 *
 * JS callbacks:
 *
 *   onEventData(title, league, tv, datetime)   — full data
 *   onEventClick(strEvent)                     — event name only
 *   onEventIndex(index)                        — list position
 */
public class SportsJsInterface {

    /**
     * Needed to post work to the UI thread, since JavascriptInterface methods are invoked on a
     * WebView background thread.
     */
    Activity activity;

    public SportsJsInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void onEventData(String title, String league, String tv, String datetime) {
        if (activity == null) return;
        SportsEvent sportsEvent = new SportsEvent();
        sportsEvent.strEvent = title != null ? title.trim() : "";
        sportsEvent.strLeague = league != null ? league.trim() : "";
        sportsEvent.strTime = datetime != null ? datetime.trim() : "";
        sportsEvent.startEpoch = SportsEvent.parseTimestamp(sportsEvent.strTime);
        if (tv != null) {
            for (String channel : tv.split("[,;|/\\n]")) {
                String cleaned = channel.replaceAll("(?i)^\\s*(tv|channels?)\\s*:", "").trim();
                // Empty pieces are skipped, and the contains check keeps only the first copy of a
                // channel in its original order.
                if (!cleaned.isEmpty() && !sportsEvent.channels.contains(cleaned)) {
                    sportsEvent.channels.add(cleaned);
                }
            }
        }
        // An index of -1 marks a runnable that carries a full event rather than a list position.
        activity.runOnUiThread(new EventRunnable(activity, sportsEvent, -1));
    }

    @JavascriptInterface
    public void onEventClick(String strEvent) {
        // Only the name is known here; the empty tv string splits into a single empty piece, which
        // is skipped, so the channel list stays empty.
        onEventData(strEvent, "", "", "");
    }

    @JavascriptInterface
    public void onEventIndex(int index) {
        if (activity == null) return;
        activity.runOnUiThread(new EventRunnable(activity, null, index));
    }

    @JavascriptInterface
    public void onEventFull(String strEvent, String strHomeTeam, String strAwayTeam,
                            String strLeague, String channels, String strTimestamp) {
        if (activity == null) return;
        SportsEvent sportsEvent = new SportsEvent();
        sportsEvent.strEvent = strEvent != null ? strEvent.trim() : "";
        sportsEvent.strHomeTeam = strHomeTeam != null ? strHomeTeam.trim() : "";
        sportsEvent.strAwayTeam = strAwayTeam != null ? strAwayTeam.trim() : "";
        sportsEvent.strLeague = strLeague != null ? strLeague.trim() : "";
        sportsEvent.strTimestamp = strTimestamp != null ? strTimestamp.trim() : "";
        sportsEvent.startEpoch = SportsEvent.parseTimestamp(sportsEvent.strTimestamp);
        if (channels != null) {
            // Unlike onEventData, slash is not a separator and no label prefix is removed, so
            // "Sky/BT" stays a single channel.
            for (String channel : channels.split("[,;|\\n]")) {
                String cleaned = channel.trim();
                if (!cleaned.isEmpty() && !sportsEvent.channels.contains(cleaned)) {
                    sportsEvent.channels.add(cleaned);
                }
            }
        }
        activity.runOnUiThread(new EventRunnable(activity, sportsEvent, -1));
    }

    public static class EventRunnable implements Runnable {
        Activity activity;
        SportsEvent event; // may be null (index-only callback)
        int index;

        public EventRunnable(Activity activity, SportsEvent event, int index) {
            this.activity = activity;
            this.event = event;
            this.index = index;
        }

        @Override
        public void run() {
            // The activity may start finishing between posting and running, so the check is
            // repeated on the UI thread.
            if (activity == null || activity.isFinishing()) return;
            if (this.event != null) {
                // A non-null event takes precedence, and the index is ignored in that case.
                SportsChannelMatcher.onSportsEventClicked(this.activity, this.event);
            } else if (activity instanceof SportsWebActivity) {
                ((SportsWebActivity) activity).onWebEventIndex(index);
            }
        }
    }

    @JavascriptInterface
    public void onPanelEventCount(int count) {
        if (activity == null) return;
        activity.runOnUiThread(new CountRunnable(activity, count));
    }

    public static class CountRunnable implements Runnable {
        Activity activity;
        int count;

        public CountRunnable(Activity activity, int count) {
            this.activity = activity;
            this.count = count;
        }

        @Override
        public void run() {
            // The instanceof test also rejects a null activity.
            if (!(activity instanceof SportsWebActivity) || activity.isFinishing()) return;
            SportsWebActivity sportsActivity = (SportsWebActivity) this.activity;
            // -2 is the marker for a view toggle request
            if (this.count == -2) {
                sportsActivity.toggleView();
            } else {
                sportsActivity.onPanelEventCount(this.count);
            }
        }
    }

    @JavascriptInterface
    public void toggleView() {
        if (activity == null) return;
        // Reuses CountRunnable with the -2 marker, so onPanelEventCount(-2) also toggles the view.
        activity.runOnUiThread(new CountRunnable(activity, -2));
    }
}
