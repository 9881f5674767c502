/*
 * Robolectric tests of the sports guide. Each test first signs in with sports channels, syncs a
 * programme guide that has the match on two channels, and opens the Sports tile, whose page gets
 * sports, leagues and events from the panel as embedded JSON, next to a native spinner and list
 * that filter them. Choosing an event from the list, from the page's JavaScript bridge or from the
 * home search opens a channel picker dialog; its rows rank the matching channels, and clicking one
 * starts playback on the mobile or TV player. The picker's rows are found by walking its view tree
 * and matching their full text.
 */
package com.laapkrebrand.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fenvozo.glass.ChannelMatch;
import com.fenvozo.glass.SportsChannelMatcher;
import com.fenvozo.glass.SportsJsInterface;
import com.fenvozo.livestore.activities.HomeActivity;
import com.fenvozo.livestore.activities.LiveActivity;
import com.fenvozo.livestore.activities.SportsWebActivity;
import com.fenvozo.livestore.activities.mobile.LiveMobileActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SportsTest extends AppTest {

    /**
     * Set by openGuide; the tests read them after it returns.
     */
    HomeActivity home;
    SportsWebActivity guide;

    /** Signs in with sports channels, syncs a guide with the match on two of them, opens the Sports tile. */
    void openGuide() throws Exception {
        openGuide(true);
    }

    /**
     * With panelHasEvents false the sports feed file is never written, which leads to the HTTP 404
     * case.
     */
    void openGuide(boolean panelHasEvents) throws Exception {
        write("provider/get_live_categories.json", "[{\"category_id\":\"1\",\"category_name\":\"Sports\"},"
                + "{\"category_id\":\"2\",\"category_name\":\"News\"},{\"category_id\":\"3\",\"category_name\":\"Events\"}]");
        // Only the first stream has a guide channel id; the stream in category 3 has the match
        // title in its name.
        write("provider/get_live_streams.json", "["
                + "{\"stream_id\":101,\"name\":\"Sky Sports Main Event\",\"epg_channel_id\":\"sky.main\",\"category_id\":\"1\"},"
                + "{\"stream_id\":103,\"name\":\"BT Sport 1\",\"category_id\":\"1\"},"
                + "{\"stream_id\":201,\"name\":\"BBC News HD\",\"category_id\":\"2\"},"
                + "{\"stream_id\":301,\"name\":\"PPV: Arsenal vs Chelsea\",\"category_id\":\"3\"}]");
        // Offsets are seconds from now: the first match started 30 minutes ago and is live, the
        // others start one or two days later.
        JSONArray events = new JSONArray()
                .put(event("Arsenal vs Chelsea", "Soccer", "English Premier League", -1800))
                .put(event("Liverpool vs Everton", "Soccer", "English Premier League", 86400))
                .put(event("Real Madrid vs Barcelona", "Soccer", "La Liga", 172800))
                .put(event("Lakers vs Celtics", "Basketball", "NBA", 86400));
        if (panelHasEvents) write("api/sports.json", new JSONObject().put("events", events).toString());
        home = signIn();
        // In the synced guide the match is live now on sky.main and starts in one hour on bt1; the
        // sync result must begin with true.
        assertTrue(syncGuide(home, "<channel id=\"sky.main\"><display-name>Sky Main</display-name></channel>"
                + "<channel id=\"bt1\"><display-name>BT Sport 1</display-name></channel>"
                + "<programme channel=\"sky.main\" start=\"" + at(-1800) + "\" stop=\"" + at(5400) + "\"><title>Arsenal v Chelsea</title></programme>"
                + "<programme channel=\"bt1\" start=\"" + at(3600) + "\" stop=\"" + at(9000) + "\"><title>Arsenal v Chelsea</title></programme>")
                .startsWith("true"));
        home.findViewById(R.id.ly_sports).performClick();
        // The intent the tile started is replayed to build the guide activity.
        guide = Robolectric.buildActivity(SportsWebActivity.class, started(home)).setup().get();
        final WebView web = ContentTest.find(guide.getWindow().getDecorView(), WebView.class);
        // The guide page is loaded as data with a base URL, so the test waits for that load.
        await("the guide page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
    }

    /**
     * Builds one panel event; home and away teams come from splitting the title on " vs ", so a
     * title without it throws ArrayIndexOutOfBoundsException at teams[1]. Every event lists the
     * same single channel.
     */
    JSONObject event(String title, String sport, String league, long offset) throws Exception {
        String[] teams = title.split(" vs ");
        return new JSONObject().put("strEvent", title).put("strSport", sport).put("strLeague", league)
                .put("strHomeTeam", teams[0]).put("strAwayTeam", teams[1])
                .put("strTimestamp", String.valueOf(now + offset)).put("channels", new JSONArray().put("Sky Sports Main Event"));
    }

    /** The channel picker the app shows once matching is done. */
    static List<String> picker() throws Exception {
        // The picker counts as ready once the latest dialog is showing and has a Cancel text; the
        // list returned holds its texts.
        await("the channel picker", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Cancel"));
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void theGuideShowsTheSportsAndTheirLeaguesAndFilters() throws Exception {
        openGuide();
        WebView web = ContentTest.find(guide.getWindow().getDecorView(), WebView.class);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The JSON sits after window.__SPORTS__=, which is 18 characters long, hence the + 18, and
        // ends before ;</script>.
        JSONArray sports = new JSONObject(page.substring(page.indexOf("window.__SPORTS__=") + 18,
                page.indexOf(";</script>"))).getJSONArray("sports");
        assertEquals("Soccer", sports.getJSONObject(0).getString("name"));
        assertEquals("English Premier League", sports.getJSONObject(0).getJSONArray("leagues").getJSONObject(0).getString("name"));
        assertEquals("La Liga", sports.getJSONObject(0).getJSONArray("leagues").getJSONObject(1).getString("name"));
        assertEquals("Basketball", sports.getJSONObject(1).getString("name"));
        // The event that started 30 minutes ago has the state live.
        assertEquals("live", sports.getJSONObject(0).getJSONArray("leagues").getJSONObject(0)
                .getJSONArray("events").getJSONObject(0).getString("st"));

        Spinner spinner = ContentTest.find(guide.getWindow().getDecorView(), Spinner.class);
        // Three spinner entries with Basketball at index 2; choosing it cuts the four events in
        // the list down to one.
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("Basketball", spinner.getAdapter().getItem(2));
        ListView list = ContentTest.find(guide.getWindow().getDecorView(), ListView.class);
        assertEquals(4, list.getAdapter().getCount());
        spinner.setSelection(2);
        idleFor(0);
        assertEquals(1, list.getAdapter().getCount());

        // Releasing MENU hides the page; the bridge's toggleView shows it again.
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(View.GONE, web.getVisibility());
        ((SportsJsInterface) shadowOf(web).getJavascriptInterface("AndroidSports")).toggleView();
        idleFor(0);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void aFailingGuideToastsAndStillShowsThePage() throws Exception {
        openGuide(false);
        // Without the sports feed the request fails with 404, which is shown as a toast.
        await("the toast", () -> "Guide: HTTP 404".equals(ShadowToast.getTextOfLatestToast()));
        WebView web = ContentTest.find(guide.getWindow().getDecorView(), WebView.class);
        // The page is still loaded, with an empty sports array.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("window.__SPORTS__={\"sports\":[]}"));
    }

    @Test
    public void anEventListsItsChannelsBestFirstAndPlaysThePick() throws Exception {
        openGuide();
        guide.toggleView();
        // Clicks the first event, the live match.
        shadowOf(ContentTest.find(guide.getWindow().getDecorView(), ListView.class)).performItemClick(0);
        List<String> rows = picker();
        assertTrue(rows.contains("3 channels found — pick the one you want"));
        // Rows are ranked with the channel live on the guide first, then the later guide match
        // with its HH:mm start, then the event channel matched by its name.
        int sky = rows.indexOf("Sky Sports Main Event (Sports)\nLIVE on guide: Arsenal v Chelsea");
        assertTrue(rows.get(sky + 1).matches("BT Sport 1 \\(Sports\\)\nGuide \\d\\d:\\d\\d: Arsenal v Chelsea"));
        assertEquals("PPV: Arsenal vs Chelsea (Events)\nEvent channel", rows.get(sky + 2));

        Dialog picker = ShadowDialog.getLatestDialog();
        // Typing into the search field switches the picker to search results over all channels.
        ContentTest.find(picker.getWindow().getDecorView(), EditText.class).setText("news");
        rows = texts(picker.getWindow().getDecorView());
        assertTrue(rows.contains("Search results: 1"));
        assertTrue(rows.contains("BBC News HD (News)"));

        ContentTest.find(picker.getWindow().getDecorView(), EditText.class).setText("");
        clickRow(picker, "Sky Sports Main Event (Sports)\nLIVE on guide: Arsenal v Chelsea");
        // Playing starts the mobile live activity with the stream id, name and position 0, and
        // saves category and channel positions of 0 in the account preferences.
        Intent play = started(guide);
        assertEquals(LiveMobileActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("101", play.getStringExtra("stream_id"));
        assertEquals("Sky Sports Main Event", play.getStringExtra("name"));
        assertEquals(0, play.getIntExtra("channel_pos", -1));
        assertEquals(0, home.getSharedPreferences("account", 0).getInt("category_pos", -1));
        assertEquals(0, home.getSharedPreferences("account", 0).getInt("channel_pos", -1));
    }

    /**
     * Rows are Buttons, and the text must match exactly, including the newline between the name
     * and the detail line; if no row matches the test fails.
     */
    static void clickRow(Dialog picker, String text) {
        for (View v : views(picker.getWindow().getDecorView())) {
            if (v instanceof android.widget.Button && text.equals(((android.widget.Button) v).getText().toString())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Lists the root and then every descendant depth first; a view that is not a ViewGroup ends
     * the loop at once and returns only itself.
     */
    static List<View> views(View root) {
        List<View> out = new java.util.ArrayList<>();
        out.add(root);
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            out.addAll(views(((android.view.ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    @Test
    public void pageClicksAndHomeSearchOpenThePickerAndPlayOnATv() throws Exception {
        openGuide();
        WebView web = ContentTest.find(guide.getWindow().getDecorView(), WebView.class);
        SportsJsInterface page = (SportsJsInterface) shadowOf(web).getJavascriptInterface("AndroidSports");
        // Index 3 is the basketball event, which no channel matches; the fallback list offers the
        // event channel but not the news channel.
        page.onEventIndex(3);
        List<String> rows = picker();
        assertTrue(rows.contains("No channel found for this event. Search any channel below."));
        assertTrue(rows.contains("PPV: Arsenal vs Chelsea (Events)"));
        assertTrue(!rows.contains("BBC News HD (News)"));
        ShadowDialog.getLatestDialog().dismiss();

        // Kick-off 30 minutes ago, in milliseconds.
        Date kickOff = new Date((now - 1800) * 1000);
        // onEventData takes an ISO-8601 time with an offset; the picker header shows the title and
        // the local HH:mm.
        page.onEventData("Arsenal vs Chelsea", "EPL", "Sky Sports Main Event",
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(kickOff));
        assertTrue(picker().contains("Arsenal vs Chelsea  •  " + new SimpleDateFormat("HH:mm").format(kickOff)));
        ShadowDialog.getLatestDialog().dismiss();

        // onEventFull takes the kick-off as epoch seconds in a string.
        page.onEventFull("Arsenal vs Chelsea", "Arsenal", "Chelsea", "EPL", "Sky Sports Main Event", String.valueOf(now - 1800));
        assertTrue(picker().contains("3 channels found — pick the one you want"));
        // With the leanback feature the device counts as a TV, so playback goes to LiveActivity;
        // the event channel is at position 3.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.software.leanback", true);
        clickRow(ShadowDialog.getLatestDialog(), "PPV: Arsenal vs Chelsea (Events)\nEvent channel");
        Intent play = started(guide);
        assertEquals(LiveActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(3, play.getIntExtra("channel_pos", -1));

        // The home search opens the picker without an event.
        home.findViewById(R.id.btn_search).performClick();
        assertTrue(picker().contains("No channel found for this event. Search any channel below."));
    }

    @Test
    public void aChannelInNoCategoryIsReportedHidden() throws Exception {
        openGuide();
        // Stream id 999 is in no stored category, so the app reports the channel as hidden.
        SportsChannelMatcher.playChannel(guide, new ChannelMatch("Gone TV", "999", "Sports", 0));
        await("the toast", () -> "Gone TV is hidden or locked in your playlist settings."
                .equals(ShadowToast.getTextOfLatestToast()));
    }
}
