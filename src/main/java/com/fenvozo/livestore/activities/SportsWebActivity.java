/*
 * Shows a guide of sports events in a full-screen WebView, with a native category spinner and
 * event list as a second view that the menu key or the header button switches to. onCreate builds
 * both views in code, installs a client that reports page loads back here, and asks
 * SportsGuideManager for events with this activity as the callback. onEventsLoaded stores the
 * events, refills the category and list adapters, and calls renderGuide. renderGuide groups the
 * events into a sport, league and event JSON payload and places it in an HTML template from
 * assets. The pageLoaded and pageReady flags decide whether to load the page or refresh it in
 * place, and a click in either view becomes a SportsEvent passed to SportsChannelMatcher.
 */
package com.fenvozo.livestore.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvozo.glass.ExternalEpgManager;
import com.fenvozo.glass.NativeImageClient;
import com.fenvozo.glass.SportsChannelMatcher;
import com.fenvozo.glass.SportsEvent;
import com.fenvozo.glass.SportsGuideManager;
import com.fenvozo.glass.SportsJsInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own events callback, spinner listener, list click listener and toggle-button click
 * listener, so every UI and data event is routed through the methods below.
 */
public class SportsWebActivity extends Activity implements SportsGuideManager.EventsCallback,
        AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Master list in arrival order; each event's position here is the "i" index written into the
     * page payload and read back by onWebEventIndex.
     */
    private List<SportsEvent> allEvents = new ArrayList<>();
    /**
     * Backing list of eventsAdapter, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private List<SportsEvent> displayedEvents = new ArrayList<>();
    /**
     * Backing list of categoriesAdapter, also changed in place; it starts as just "All" until
     * events arrive.
     */
    private List<String> categories = new ArrayList<>();
    
    private LinearLayout nativeContainer;
    private Spinner spinnerCategories;
    private ListView listViewEvents;
    private ProgressBar progressBar;
    private Button btnToggleView;
    
    private ArrayAdapter<String> categoriesAdapter;
    private ArrayAdapter<SportsEvent> eventsAdapter;
    
    /**
     * False means the WebView is showing; toggleView flips it and onBackPressed reads it.
     */
    private boolean isNativeView = false;
    private FrameLayout rootContainer;
    
    /**
     * Base URL for the bundled sports guide. The event payload is injected over
     * the GLASS_DATA placeholder via {@link #guideHtml(String)}.
     */
    static final String LOCAL_BASE = "https://glass.sports.local/";

    /** Cached raw HTML template (read once). */
    static String guideTemplate = null;

    @Override
    public void onPanelEventCount(int count) {
        // No-op.
    }

    /** True once the guide's DOM has been created (first render). */
    boolean pageLoaded = false;
    /** True once the guide page has finished loading (safe to hot-refresh). */
    boolean pageReady = false;
    /**
     * Bound to the main looper; onDestroy clears all of its pending callbacks and messages.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootContainer = new FrameLayout(this);
        // Views are stacked in the FrameLayout in the order added: native container, then WebView,
        // then progress bar on top.
        rootContainer.setBackgroundColor(Color.parseColor("#ff0b0716"));

        nativeContainer = new LinearLayout(this);
        nativeContainer.setOrientation(LinearLayout.VERTICAL);
        // 15 dp of padding, e.g. 23 px at density 1.5.
        int nativePadding = dp2px(15);
        nativeContainer.setPadding(nativePadding, nativePadding, nativePadding, nativePadding);

        LinearLayout headerContainer = new LinearLayout(this);
        headerContainer.setOrientation(LinearLayout.HORIZONTAL);
        headerContainer.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerLp.bottomMargin = dp2px(10);
        headerContainer.setLayoutParams(headerLp);

        TextView txtTitle = new TextView(this);
        txtTitle.setText("Sports Guide");
        txtTitle.setTextSize(18);
        txtTitle.setTextColor(Color.WHITE);
        txtTitle.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        // The button sits inside nativeContainer, so it is visible only in native mode; from the
        // web guide the menu key is the way to switch.
        btnToggleView = new Button(this);
        btnToggleView.setText("Web View");
        btnToggleView.setTextColor(Color.WHITE);
        try {
            // getIdentifier returns 0 when no drawable has that name, and then a flat colour is
            // used instead.
            int btnId = getResources().getIdentifier("btn_fav_bg", "drawable", getPackageName());
            if (btnId != 0) btnToggleView.setBackgroundResource(btnId);
            else btnToggleView.setBackgroundColor(Color.parseColor("#ff333333"));
        } catch (Exception e) {
            btnToggleView.setBackgroundColor(Color.parseColor("#ff333333"));
        }
        btnToggleView.setOnClickListener(this);

        headerContainer.addView(txtTitle);
        headerContainer.addView(btnToggleView);
        nativeContainer.addView(headerContainer);

        LinearLayout controlsContainer = new LinearLayout(this);
        controlsContainer.setOrientation(LinearLayout.HORIZONTAL);
        controlsContainer.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams controlsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        controlsLp.bottomMargin = dp2px(10);
        controlsContainer.setLayoutParams(controlsLp);

        TextView lblCategory = new TextView(this);
        lblCategory.setText("Category: ");
        lblCategory.setTextColor(Color.parseColor("#ffcccccc"));
        lblCategory.setTextSize(14);

        spinnerCategories = new Spinner(this);
        try {
            // Same lookup-with-fallback pattern as the toggle button, using a different drawable
            // name and colour.
            int spinnerId = getResources().getIdentifier("item_edit_bg", "drawable", getPackageName());
            if (spinnerId != 0) spinnerCategories.setBackgroundResource(spinnerId);
            else spinnerCategories.setBackgroundColor(Color.parseColor("#ff22222d"));
        } catch (Exception e) {
            spinnerCategories.setBackgroundColor(Color.parseColor("#ff22222d"));
        }
        LinearLayout.LayoutParams spinnerLp = new LinearLayout.LayoutParams(0, dp2px(36), 1.0f);
        spinnerCategories.setLayoutParams(spinnerLp);

        // Seeds the spinner so it has one entry before any events load.
        categories.add("All");
        categoriesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, categories);
        spinnerCategories.setAdapter(categoriesAdapter);
        spinnerCategories.setOnItemSelectedListener(this);

        controlsContainer.addView(lblCategory);
        controlsContainer.addView(spinnerCategories);
        nativeContainer.addView(controlsContainer);

        listViewEvents = new ListView(this);
        // Zero height with weight 1 lets the list fill whatever vertical space the header and
        // controls leave.
        LinearLayout.LayoutParams lvLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        listViewEvents.setLayoutParams(lvLp);
        eventsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, displayedEvents);
        listViewEvents.setAdapter(eventsAdapter);
        listViewEvents.setOnItemClickListener(this);

        nativeContainer.addView(listViewEvents);
        // Native mode starts hidden, which matches isNativeView being false.
        nativeContainer.setVisibility(View.GONE);
        
        rootContainer.addView(nativeContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mWeb = new WebView(this);
        // Exposes the interface object to page JavaScript as window.AndroidSports; it is bound
        // before any page is loaded.
        mWeb.addJavascriptInterface(new SportsJsInterface(this), "AndroidSports");
        WebSettings ws = mWeb.getSettings();
        ws.setJavaScriptEnabled(true);
        // Allow http content (e.g. images) inside the https guide page.
        try {
            ws.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        } catch (Throwable ignored) { /* pre-21 or unsupported */ }
        ws.setDomStorageEnabled(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setUseWideViewPort(true);
        mWeb.setBackgroundColor(Color.TRANSPARENT);
        // The WebView must be focusable so that key input reaches the guide page once requestFocus
        // is called.
        mWeb.setFocusable(true);
        mWeb.setFocusableInTouchMode(true);
        mWeb.setVisibility(View.VISIBLE);
        rootContainer.addView(mWeb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams pbLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pbLp.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(pbLp);
        
        rootContainer.addView(progressBar);
        
        setContentView(rootContainer);

        // Gives the guide key focus at start, since the web view is the one shown first.
        mWeb.requestFocus();

        ExternalEpgManager.maybeAutoSync(this);
        SportsChannelMatcher.prewarm();
        // The client is installed before fetchEvents so that the page-load reports from the first
        // render reach onWebPageFinished.
        mWeb.setWebViewClient(new SportsClient(this));
        // Passes this activity as both the context and the callback; results come back through
        // onEventsLoaded or onError.
        SportsGuideManager.fetchEvents(this, this);
    }

    /** Guide content finished loading in the WebView — hide the spinner. */
    public void onWebPageFinished(WebView view, String url) {
        // Only URLs under LOCAL_BASE count, so the about:blank load started in onDestroy never
        // marks the page ready. This may run twice per load, once from onPageCommitVisible and
        // once from onPageFinished.
        if (url != null && url.startsWith(LOCAL_BASE)) {
            progressBar.setVisibility(View.GONE);
            pageReady = true;
        }
    }

    /** Called from the guide page with the index of the clicked event. */
    public void onWebEventIndex(int index) {
        // The index is the "i" value from the payload, so it addresses allEvents directly rather
        // than the filtered displayedEvents; out-of-range values are ignored.
        if (index >= 0 && index < allEvents.size()) {
            SportsChannelMatcher.onSportsEventClicked(this, allEvents.get(index));
        }
    }

    WebView mWeb;

    public void toggleView() {
        // In web mode the button label is left as it is, because the button is hidden along with
        // nativeContainer.
        isNativeView = !isNativeView;
        if (isNativeView) {
            nativeContainer.setVisibility(View.VISIBLE);
            mWeb.setVisibility(View.GONE);
            btnToggleView.setText("Web View");
            // Moves focus to the list that has just become visible so key navigation lands there
            // and not on the hidden WebView.
            listViewEvents.requestFocus();
        } else {
            nativeContainer.setVisibility(View.GONE);
            mWeb.setVisibility(View.VISIBLE);
            mWeb.requestFocus();
        }
    }

    /**
     * Draw the guide. The first call builds the page; later calls hot-refresh the
     * already-rendered DOM via window.__glassRefresh (no page reload/white flash).
     */
    private void renderGuide() {
        WebView w = mWeb;
        // After onDestroy sets mWeb to null, a late callback returns here without doing anything.
        if (w == null) return;
        String json = buildSportsJson();
        // pageLoaded is set before loading, so any later call takes one of the other two branches.
        if (!pageLoaded) {
            pageLoaded = true;
            w.loadDataWithBaseURL(LOCAL_BASE, guideHtml(json), "text/html", "utf-8", null);
        } else if (pageReady) {
            // The refresh is guarded on the page side by checking that window.__glassRefresh
            // exists, so a template without that function ignores the call. The payload is valid
            // JSON and so also a valid JavaScript object literal.
            w.evaluateJavascript(
                    "window.__glassRefresh&&window.__glassRefresh(" + json + ");", null);
        } else {
            // Page still loading — reload it with the fresh payload.
            w.loadDataWithBaseURL(LOCAL_BASE, guideHtml(json), "text/html", "utf-8", null);
        }
    }

    private String guideHtml(String eventsJson) {
        // The template is static, so it is read at most once per process and shared by every
        // instance; a failed read caches the fallback page and is not retried.
        if (guideTemplate == null) {
            try {
                java.io.InputStream in = getAssets().open("sports_guide.html");
                java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                byte[] b = new byte[16384];
                int n;
                while ((n = in.read(b)) > 0) buf.write(b, 0, n);
                in.close();
                guideTemplate = new String(buf.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
            } catch (Exception e) {
                // The fallback keeps the same placeholder, so the payload is still assigned even
                // when the asset is absent.
                guideTemplate = "<html><body style='background:#0b0716;color:#eee'>"
                        + "<script>/*GLASS_DATA*/</script>Sports guide is missing</body></html>";
            }
        }
        // Every occurrence of the placeholder becomes an assignment, e.g.
        // "window.__SPORTS__={"sports":[...]};" inside the template's script tag.
        return guideTemplate.replace("/*GLASS_DATA*/", "window.__SPORTS__=" + eventsJson + ";");
    }

    /**
     * Normalize a raw "strSport" into a stable grouping key.
     */
    static String sportKey(String s) {
        // Lower-cases the name and strips everything but a to z, e.g. "Ice Hockey" becomes
        // "icehockey" and "American Football" becomes "americanfootball"; null becomes "".
        String k = s == null ? "" : s.toLowerCase(Locale.US).replaceAll("[^a-z]", "");
        // Both names group under one key, so "Football" and "Soccer" events land in the same sport
        // entry.
        if (k.equals("soccer") || k.equals("football")) return "soccer";
        if (k.equals("americanfootball") || k.equals("amfootball")) return "amfootball";
        if (k.equals("icehockey") || k.equals("hockey")) return "icehockey";
        if (k.equals("fighting") || k.equals("boxing") || k.equals("mma")) return "fighting";
        // Any prefix match groups together, e.g. "Motorsport" and "Motor Racing" both become
        // "motorsport".
        if (k.startsWith("motor")) return "motorsport";
        // Unmatched names keep their stripped form, e.g. "Formula 1" becomes "formula"; an empty
        // result, as from null or "123", becomes "other".
        return k.isEmpty() ? "other" : k;
    }

    /**
     * Build the Sport -> League -> Event payload for the guide page,
     * sorted with sports biggest-first and leagues busiest-first.
     */
    private String buildSportsJson() {
        try {
            // The LinkedHashMap keeps sports in first-seen order, which the stable sort below then
            // preserves among sports with equal counts.
            java.util.Map<String, org.json.JSONObject> sportByKey = new java.util.LinkedHashMap<>();
            java.util.Map<String, java.util.Map<String, org.json.JSONObject>> leagueByKey = new java.util.HashMap<>();

            for (int i = 0; i < allEvents.size(); i++) {
                SportsEvent e = allEvents.get(i);
                String sk = sportKey(e.strSport);
                org.json.JSONObject sport = sportByKey.get(sk);
                if (sport == null) {
                    // The display name is taken from the first event seen for this key, e.g.
                    // "Soccer" or "Football", whichever arrives first.
                    sport = new org.json.JSONObject().put("key", sk).put("name", e.strSport)
                            .put("count", 0).put("leagues", new org.json.JSONArray());
                    sportByKey.put(sk, sport);
                    leagueByKey.put(sk, new java.util.LinkedHashMap<>());
                }
                // Events with no league name are grouped under their sport name.
                String lname = (e.strLeague != null && !e.strLeague.isEmpty()) ? e.strLeague : e.strSport;
                java.util.Map<String, org.json.JSONObject> leagues = leagueByKey.get(sk);
                org.json.JSONObject league = leagues.get(lname);
                if (league == null) {
                    league = new org.json.JSONObject().put("name", lname).put("badge", "")
                            .put("sk", sk).put("events", new org.json.JSONArray());
                    leagues.put(lname, league);
                }
                // A league's badge is filled from the first event that has a non-empty one; later
                // events never overwrite it.
                if (league.optString("badge").isEmpty()
                        && e.strLeagueBadge != null && !e.strLeagueBadge.isEmpty()) {
                    league.put("badge", e.strLeagueBadge);   // adopt first real badge
                }
                // Two-team events show both sides with badges. A single-name event such as a race
                // puts strEvent in "home" and leaves "away" and both badges empty.
                boolean vs = !e.strHomeTeam.isEmpty() && !e.strAwayTeam.isEmpty();
                org.json.JSONObject ev = new org.json.JSONObject()
                        .put("i", i)
                        .put("home", vs ? e.strHomeTeam : e.strEvent)
                        .put("away", vs ? e.strAwayTeam : "")
                        .put("ts", e.startEpoch)
                        .put("tm", e.getLocalTime())
                        .put("hb", vs ? e.strHomeBadge : "")
                        .put("ab", vs ? e.strAwayBadge : "")
                        .put("st", e.statusKey())
                        .put("sc", e.strScore)
                        .put("ch", new org.json.JSONArray(e.channels));
                league.getJSONArray("events").put(ev);
                // The count is the total number of events across all of this sport's leagues,
                // which is the value SportOrder sorts on.
                sport.put("count", sport.getInt("count") + 1);
            }

            java.util.List<org.json.JSONObject> sports = new java.util.ArrayList<>(sportByKey.values());
            for (org.json.JSONObject s : sports) {
                java.util.List<org.json.JSONObject> ls =
                        new java.util.ArrayList<>(leagueByKey.get(s.getString("key")).values());
                // Collections.sort is stable, so leagues with the same number of events keep their
                // first-seen order.
                java.util.Collections.sort(ls, new LeagueOrder());
                org.json.JSONArray leaguesArr = s.getJSONArray("leagues");
                for (org.json.JSONObject l : ls) leaguesArr.put(l);
            }
            // Sorting happens after the league arrays are filled, and the JSON objects are shared
            // references, so each sorted sport still carries its sorted leagues.
            java.util.Collections.sort(sports, new SportOrder());

            org.json.JSONArray sportsArr = new org.json.JSONArray();
            for (org.json.JSONObject s : sports) sportsArr.put(s);
            // Guard against a stray "</" terminating the inline <script>.
            return new org.json.JSONObject().put("sports", sportsArr).toString()
                    .replace("</", "<\\/");
        } catch (Exception e) {
            // Any exception while building, including one from an event field, yields an empty
            // guide instead of no page.
            return "{\"sports\":[]}";
        }
    }

    /** Busiest league first. */
    static class LeagueOrder implements java.util.Comparator<org.json.JSONObject> {
        @Override public int compare(org.json.JSONObject a, org.json.JSONObject b) {
            // Sorts by descending size, e.g. a league with 5 events and a league with 3 give 5 - 3
            // = 2, so the 5-event league goes first.
            return b.optJSONArray("events").length() - a.optJSONArray("events").length();
        }
    }

    /** Biggest sport first. */
    static class SportOrder implements java.util.Comparator<org.json.JSONObject> {
        @Override public int compare(org.json.JSONObject a, org.json.JSONObject b) {
            // Sorts by descending event count, so a sport with 12 events comes before one with 4.
            return b.optInt("count") - a.optInt("count");
        }
    }

    /* =======================================================================
       EventsCallback
       ======================================================================= */

    @Override
    public void onEventsLoaded(List<SportsEvent> events, List<String> cats) {
        // Results that arrive after the activity has started finishing are dropped.
        if (isFinishing()) return;

        allEvents.clear();
        if (events != null) allEvents.addAll(events);

        categories.clear();
        if (cats != null && !cats.isEmpty()) {
            // The supplied list replaces everything, including the seeded "All"; if "All" is not
            // in it, the filter can only reach "All" through the reset below.
            categories.addAll(cats);
        } else {
            categories.add("All");
        }
        // categories is the adapter's own list, so this notification is what makes the spinner
        // show the new entries.
        categoriesAdapter.notifyDataSetChanged();

        // The native list is reset to every event, whatever spinner item is shown; "All" matches
        // in any letter case.
        filterEventsByCategory("All");
        // Hot-refresh the existing page instead of reloading it once it is ready.
        renderGuide();
    }

    @Override
    public void onError(String message) {
        if (isFinishing()) return;
        // Still show the guide with no events rather than a dead WebView.
        if (!pageLoaded) renderGuide();
        // The spinner is hidden here because a failed fetch might never render a page under
        // LOCAL_BASE.
        progressBar.setVisibility(View.GONE);
        android.widget.Toast.makeText(this, "Guide: " + message, android.widget.Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position is checked against categories in case the adapter and list sizes differ
        // while the list is being refilled.
        if (position >= 0 && position < categories.size()) {
            String category = categories.get(position);
            filterEventsByCategory(category);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    private void filterEventsByCategory(String category) {
        displayedEvents.clear();
        // Other categories are compared case-insensitively with the raw strSport, not with
        // sportKey, so "Ice Hockey" does not match events whose sport is "Hockey".
        if ("All".equalsIgnoreCase(category)) {
            displayedEvents.addAll(allEvents);
        } else {
            for (SportsEvent ev : allEvents) {
                if (category.equalsIgnoreCase(ev.strSport)) {
                    displayedEvents.add(ev);
                }
            }
        }
        eventsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is within the filtered displayedEvents, not allEvents, which is why the
        // event is read from this list.
        if (position >= 0 && position < displayedEvents.size()) {
            SportsEvent event = displayedEvents.get(position);
            SportsChannelMatcher.onSportsEventClicked(this, event);
        }
    }

    @Override
    public void onClick(View v) {
        // This is the only view that registers this activity as its click listener.
        if (v == btnToggleView) {
            toggleView();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The menu key toggles between the web guide and the native list.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) {
            toggleView();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Back from the native list returns to the web guide before leaving. */
    @Override
    public void onBackPressed() {
        // In native mode Back returns to the web guide; only from the web guide does it leave the
        // activity.
        if (isNativeView) {
            toggleView();
            return;
        }
        super.onBackPressed();
    }

    /** Tear down the guide WebView so a finished activity can't leak it. */
    @Override
    protected void onDestroy() {
        // Clears every pending callback and message on the handler so none can run against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        WebView w = mWeb;
        if (w != null) {
            try {
                // Loading is stopped and the page blanked before the WebView is detached and
                // destroyed. Any Throwable during teardown is swallowed so that super.onDestroy
                // still runs.
                w.stopLoading();
                w.loadUrl("about:blank");
                if (w.getParent() instanceof ViewGroup) {
                    ((ViewGroup) w.getParent()).removeView(w);
                }
                w.removeAllViews();
                w.destroy();
            } catch (Throwable ignored) {}
            // Clearing the field makes renderGuide return early if an events callback arrives
            // after destruction.
            mWeb = null;
        }
        super.onDestroy();
    }

    private int dp2px(float dp) {
        // Adds 0.5 before truncating to round to the nearest pixel, e.g. 10 dp at density 1.5
        // gives 15.5 and so 15; 15 dp at density 2.0 gives 30.5 and so 30.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }


    /* =======================================================================
       WebView client (reports page load to the activity)
       ======================================================================= */
    public static class SportsClient extends NativeImageClient {
        /**
         * Kept so that both page callbacks can be forwarded to the activity; the superclass gets
         * the same activity through its constructor.
         */
        private final SportsWebActivity activity;

        public SportsClient(SportsWebActivity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        public void onPageFinished(WebView v, String url) {
            // Forwarding to one activity method lets both callbacks share the LOCAL_BASE check and
            // the pageReady update.
            if (activity != null) activity.onWebPageFinished(v, url);
        }

        /** Fires when the page is first painted, earlier than onPageFinished. */
        @Override
        public void onPageCommitVisible(WebView v, String url) {
            // Whichever of the two callbacks fires first sets pageReady and hides the spinner; the
            // second call repeats the same idempotent steps.
            if (activity != null) activity.onWebPageFinished(v, url);
        }
    }
}
