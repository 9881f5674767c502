package com.laapkrebrand.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvozo.glass.GlassHeroRotator;
import com.fenvozo.glass.GlassHomeBinder;
import com.fenvozo.livestore.activities.HomeActivity;
import com.fenvozo.livestore.activities.LiveActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ContentTest extends AppTest {

    /**
     * Movies numbered 1 to count, all mp4, so movie i plays at movie/…/i.mp4; series 7 gets an
     * info file, series 8 none.
     */
    void movies(int count) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 1; i <= count; i++) {
            list.put(new JSONObject().put("stream_id", i).put("name", "Movie " + i).put("container_extension", "mp4"));
        }
        write("provider/get_vod_streams.json", list.toString());
        write("provider/get_series.json", "[{\"series_id\":7,\"name\":\"Harbour\"},{\"series_id\":8,\"name\":\"Empty\"}]");
        // Season 2 is listed before season 1 and 9102 has no extension; the recent-slot test still
        // expects 9101.mkv, season 1's first episode.
        write("provider/get_series_info/7.json", "{\"episodes\":{\"2\":[{\"id\":\"9201\",\"container_extension\":\"mp4\"}],"
                + "\"1\":[{\"id\":\"9101\",\"container_extension\":\"mkv\"},{\"id\":\"9102\"}]}}");
    }

    static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    static void assertPlays(HomeActivity home, String url) throws Exception {
        // Waits for the next intent the home starts, then checks it views the URL as video.
        Intent play = started(home);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(url, play.getDataString());
        assertEquals("video/*", play.getType());
    }

    @Test
    public void theHeroRotatesThroughTheFirstFiveMovies() throws Exception {
        // Seven movies, yet only the first five rotate.
        movies(7);
        final HomeActivity home = signIn();
        await("the first movie", () -> "Movie 1".equals(text(home, R.id.hero_title)));
        for (int i = 2; i <= 5; i++) {
            // Each 8000 ms of looper time moves the hero on one movie: 2, 3, 4, 5, then back to 1
            // rather than 6.
            idleFor(8000);
            assertEquals("Movie " + i, text(home, R.id.hero_title));
        }
        idleFor(8000);
        assertEquals("Movie 1", text(home, R.id.hero_title));
        // Watch plays the movie shown: stream 1 with its mp4 extension.
        home.findViewById(R.id.btn_watch).performClick();
        assertPlays(home, server.base() + "movie/ann/pw/1.mp4");
    }

    @Test
    public void theRotationWrapsOverFewerThanFiveMovies() throws Exception {
        HomeActivity home = signIn();
        // Results and index are set directly, without a fetch: three items, starting at index 0.
        GlassHomeBinder.heroResults = new JSONArray("[{\"name\":\"A\"},{\"name\":\"B\"},{\"name\":\"C\"}]");
        GlassHomeBinder.heroIndex = 0;
        GlassHeroRotator rotator = new GlassHeroRotator(home, new Handler(Looper.getMainLooper()));
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // Each run moves on before showing, so four runs show B, C, wrap to A, then B;
            // idleFor(500) lets the posted update land before the title is read.
            rotator.run();
            idleFor(500);
            shown.append(text(home, R.id.hero_title));
        }
        assertEquals("BCAB", shown.toString());
    }

    @Test
    public void theContinueCardShowsTheLastChannelAndPlaysIt() throws Exception {
        HomeActivity home = signIn();
        // The programme runs from now − 600 s to now + 3000 s, so it is the one on air.
        assertTrue(syncGuide(home, "<channel id=\"sky.main\"><display-name>Sky Main</display-name></channel>"
                + "<programme channel=\"sky.main\" start=\"" + at(-600) + "\" stop=\"" + at(3000) + "\">"
                + "<title>Big Match</title></programme>").startsWith("true"));

        // Opening the live screen for 101 records it as the last channel, which a new home then
        // reads.
        Robolectric.buildActivity(LiveActivity.class, new Intent().putExtra("stream_id", "101")
                .putExtra("name", "Sky Sports Main Event")).setup();
        final HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await("the continue card", () -> "Big Match".equals(text(again, R.id.continue_meta_c)));
        assertEquals("Sky Sports Main Event", text(again, R.id.continue_title));
        assertEquals("Sports", text(again, R.id.continue_meta_a));
        assertEquals(View.VISIBLE, again.findViewById(R.id.continue_meta_dot2).getVisibility());

        // With the leanback feature reported, the card opens LiveActivity at channel_pos 0, 101's
        // index in the full list.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("android.software.leanback", true);
        again.findViewById(R.id.ly_continue).performClick();
        Intent live = started(again);
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("101", live.getStringExtra("stream_id"));
        assertEquals("Sky Sports Main Event", live.getStringExtra("name"));
        assertEquals(0, live.getIntExtra("channel_pos", -1));

        // Stream 102 is opened without a name: the card takes the title from the stream list, and
        // with no guide id there is no programme, so that text and its dot are hidden.
        Robolectric.buildActivity(LiveActivity.class, new Intent().putExtra("stream_id", "102")).setup();
        final HomeActivity third = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await("the continue card", () -> "ESPN".equals(text(third, R.id.continue_title)));
        assertEquals(View.GONE, third.findViewById(R.id.continue_meta_c).getVisibility());
        assertEquals(View.GONE, third.findViewById(R.id.continue_meta_dot2).getVisibility());
    }

    @Test
    public void recentSlotsOpenTheirItemOrTheirSection() throws Exception {
        movies(3);
        HomeActivity home = signIn();
        // An empty slot shows a placeholder and opens the section list.
        assertEquals("+ Movies", text(home, R.id.recent_movie_1));
        home.findViewById(R.id.recent_movie_1).performClick();
        // Index 2 of three movies is Movie 3; once played it fills slot 1, and clicking the slot
        // then plays it directly.
        pick("Movies", 2);
        assertPlays(home, server.base() + "movie/ann/pw/3.mp4");
        assertEquals("Movie 3", text(home, R.id.recent_movie_1));
        home.findViewById(R.id.recent_movie_1).performClick();
        assertPlays(home, server.base() + "movie/ann/pw/3.mp4");

        // Series slot 2 is empty too; picking series 0 plays its first episode, the series fills
        // slot 1 and movie slot 2 stays a placeholder.
        home.findViewById(R.id.recent_series_2).performClick();
        pick("Series", 0);
        assertPlays(home, server.base() + "series/ann/pw/9101.mkv");
        assertEquals("Harbour", text(home, R.id.recent_series_1));
        assertEquals("+ Movies", text(home, R.id.recent_movie_2));
    }

    /** Picks an entry of the section list that opens. */
    static void pick(final String title, int index) throws Exception {
        // The title check keeps waiting until the requested list is the latest dialog, not one
        // opened earlier in the test.
        await(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    @Test
    public void theRecentListKeepsEachItemOnceNewestFirst() throws Exception {
        HomeActivity home = signIn();
        // Movie 1 is remembered twice: the second time it moves to the front instead of taking
        // another slot, leaving 1 then 2. The series entry goes to the series slots.
        for (String id : new String[] {"1", "2", "1"}) {
            GlassHomeBinder.remember(home, new JSONObject().put("stream_id", id).put("name", "Movie " + id));
        }
        GlassHomeBinder.remember(home, new JSONObject().put("series_id", "1").put("name", "Series 1"));
        // Redraws the slots from what remember stored.
        GlassHomeBinder.bindRecent(home);
        assertEquals("Movie 1", text(home, R.id.recent_movie_1));
        assertEquals("Movie 2", text(home, R.id.recent_movie_2));
        assertEquals("Series 1", text(home, R.id.recent_series_1));
    }

    @Test
    public void liveListsFiltersAndPlaysTheTappedRow() throws Exception {
        HomeActivity home = signIn();
        home.findViewById(R.id.ly_live).performClick();
        await("the channel list", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        View content = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        ListView list = find(content, ListView.class);
        // Rows read "name (category)" in stream order, so the third is stream 201.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("BBC News HD (News)", list.getAdapter().getItem(2).toString());

        // The filter matches the category name regardless of case: "sports" keeps both category-1
        // channels.
        find(content, EditText.class).setText("sports");
        assertEquals(2, list.getAdapter().getCount());
        find(content, EditText.class).setText("espn");
        assertEquals("ESPN (Sports)", list.getAdapter().getItem(0).toString());
        // Row 0 of the filtered list is stream 102, yet channel_pos is 1, its index in the full
        // three-channel list.
        shadowOf(list).performItemClick(0);
        Intent live = started(home);
        assertEquals("102", live.getStringExtra("stream_id"));
        assertEquals(1, live.getIntExtra("channel_pos", -1));
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first with the view itself checked first; returns the first match, or null.
        if (type.isInstance(view)) return (T) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
