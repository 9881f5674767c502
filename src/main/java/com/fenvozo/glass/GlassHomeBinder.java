package com.fenvozo.glass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvozo.livestore.activities.HomeActivity;
import com.laapkrebrand.tv.R;
import com.telvito.AdPopup;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import p2.b;

/**
 * Binds the home screen's content: the hero card with its rotation, the continue card, the recent
 * slots, and the Live, Movies and Series tiles.
 */
public class GlassHomeBinder {

    /** The provider's movies (get_vod_streams); the hero card rotates through the first five. */
    public static JSONArray heroResults;
    public static int heroIndex;

    static final String PREFS = "glass_recent";
    static final String KEY_ITEMS = "items";
    static final int MAX_RECENT = 10;
    static final int[] MOVIE_SLOTS = {R.id.recent_movie_1, R.id.recent_movie_2};
    static final int[] SERIES_SLOTS = {R.id.recent_series_1, R.id.recent_series_2};

    public static void bind(final Activity activity) {
        heroIndex = 0;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONArray movies = fetch(activity, "get_vod_streams");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        heroResults = movies;
                        bindHeroAt(activity, heroIndex);
                    }
                });
            }
        }, "home-hero").start();
        handler.postDelayed(new GlassHeroRotator(activity, handler), 7500);
        activity.findViewById(R.id.ly_live).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLive(activity);
            }
        });
        activity.findViewById(R.id.ly_movie).setOnClickListener(new SectionClick(activity, "get_vod_streams", "Movies"));
        activity.findViewById(R.id.ly_series).setOnClickListener(new SectionClick(activity, "get_series", "Series"));
    }

    /** Rebinds what playing changes: the recent slots and the continue card. */
    public static void refresh(final Activity activity) {
        bindRecent(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                bindContinue(activity, new Handler(Looper.getMainLooper()));
            }
        }, "home-continue").start();
    }

    /** Shows the movie at idx on the hero card; Watch opens it. */
    public static void bindHeroAt(Activity activity, int idx) {
        JSONArray results = heroResults;
        JSONObject movie = results == null ? null : results.optJSONObject(idx);
        if (movie == null) return;
        ((TextView) activity.findViewById(R.id.hero_title)).setText(movie.optString("name"));
        activity.findViewById(R.id.btn_watch).setOnClickListener(new GlassRecentClick(activity, movie, 1));
    }

    /** The last channel played, its category and what is on now (runs off the UI thread). */
    static void bindContinue(final Activity activity, Handler handler) {
        String streamId = new b(activity).lastStreamId();
        for (SportsChannelMatcher.ChannelInfo ci : SportsChannelMatcher.getChannelSnapshot()) {
            if (!ci.streamId.equals(streamId)) continue;
            final ChannelMatch match = new ChannelMatch(ci.name, ci.streamId, ci.categoryName, 0);
            match.categoryId = ci.categoryId;
            handler.post(new GlassEpgApply(activity, ci.categoryName,
                    ExternalEpgManager.getNowPlayingTitle(activity, streamId)));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((TextView) activity.findViewById(R.id.continue_title)).setText(match.name);
                    activity.findViewById(R.id.ly_continue).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SportsChannelMatcher.playChannel(activity, match);
                        }
                    });
                }
            });
            return;
        }
    }

    /** Fills the recent slots, newest first; an empty slot opens its section. */
    public static void bindRecent(Activity activity) {
        JSONArray recent = recent(activity);
        int movies = 0, series = 0;
        for (int i = 0; i < recent.length(); i++) {
            JSONObject item = recent.optJSONObject(i);
            boolean isSeries = item.has("series_id");
            int[] slots = isSeries ? SERIES_SLOTS : MOVIE_SLOTS;
            int n = isSeries ? series++ : movies++;
            if (n < slots.length) bindSlot(activity, slots[n], item, isSeries ? 2 : 1);
        }
        for (; movies < MOVIE_SLOTS.length; movies++) bindSlot(activity, MOVIE_SLOTS[movies], null, 1);
        for (; series < SERIES_SLOTS.length; series++) bindSlot(activity, SERIES_SLOTS[series], null, 2);
    }

    static void bindSlot(Activity activity, int id, JSONObject item, int mode) {
        TextView slot = (TextView) activity.findViewById(id);
        slot.setText(item != null ? item.optString("name") : mode == 1 ? "+ Movies" : "+ Series");
        slot.setOnClickListener(new GlassRecentClick(activity, item, mode));
    }

    static JSONArray recent(Context context) {
        try {
            return new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_ITEMS, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** Puts the item first in the recent list, dropping its earlier entry. */
    public static void remember(Context context, JSONObject item) {
        JSONArray old = recent(context);
        JSONArray list = new JSONArray().put(item);
        for (int i = 0; i < old.length() && list.length() < MAX_RECENT; i++) {
            JSONObject o = old.optJSONObject(i);
            if (o != null && !key(o).equals(key(item))) list.put(o);
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_ITEMS, list.toString()).apply();
    }

    static String key(JSONObject item) {
        return item.has("series_id") ? "s" + item.optString("series_id") : "m" + item.optString("stream_id");
    }

    /** The provider's list for an action, or an empty one. */
    static JSONArray fetch(Context context, String action) {
        try {
            String json = AdPopup.get(new b(context).api("&action=" + action));
            return json == null ? new JSONArray() : new JSONArray(json);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** The Movies or Series tile: the provider's list; a pick opens it. */
    public static class SectionClick implements View.OnClickListener, DialogInterface.OnClickListener {
        final Activity activity;
        final String action;
        final String title;
        JSONArray items;

        public SectionClick(Activity activity, String action, String title) {
            this.activity = activity;
            this.action = action;
            this.title = title;
        }

        @Override
        public void onClick(View v) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    items = fetch(activity, action);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String[] names = new String[items.length()];
                            for (int i = 0; i < names.length; i++) names[i] = items.optJSONObject(i).optString("name");
                            new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert)
                                    .setTitle(title).setItems(names, SectionClick.this).show();
                        }
                    });
                }
            }, "home-section").start();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            ((HomeActivity) activity).glassOpenRecent(items.optJSONObject(which));
        }
    }

    /** The Live tile: every channel, filtered as the user types; a tap plays the row. */
    static void showLive(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ChannelMatch> all = new ArrayList<ChannelMatch>();
                for (SportsChannelMatcher.ChannelInfo ci : SportsChannelMatcher.getChannelSnapshot()) {
                    ChannelMatch m = new ChannelMatch(ci.name, ci.streamId, ci.categoryName, 0);
                    m.categoryId = ci.categoryId;
                    all.add(m);
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<ChannelMatch> displayList = new ArrayList<ChannelMatch>(all);
                        LinearLayout layout = new LinearLayout(activity);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        EditText search = new EditText(activity);
                        search.setHint("Search channels or categories...");
                        search.setSingleLine(true);
                        ListView list = new ListView(activity);
                        layout.addView(search);
                        layout.addView(list);
                        ArrayAdapter<ChannelMatch> adapter = new ArrayAdapter<ChannelMatch>(activity,
                                android.R.layout.simple_list_item_1, displayList);
                        list.setAdapter(adapter);
                        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert)
                                .setTitle("Live TV").setView(layout).create();
                        search.addTextChangedListener(new ChannelSearchWatcher(all, displayList, adapter));
                        list.setOnItemClickListener(new ChannelItemClickListener(activity, displayList, dialog));
                        dialog.show();
                    }
                });
            }
        }, "home-live").start();
    }
}
