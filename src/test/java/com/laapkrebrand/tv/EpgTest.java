/*
 * Checks the EPG features: the settings dialog, external syncs and their cache files, gzip guides,
 * a refused download, guide URLs from the panel or the login screen, auto-sync timing, and how
 * LiveActivity merges provider and external listings by mode. guide and programme build XMLTV
 * bodies timed as offsets from now via at, and listing builds provider short-EPG entries. Most
 * tests drive ExternalEpgManager directly and check its toasts, preferences and files; save fills
 * the dialog settings opens, and guideOf reads the rows LiveActivity shows for stream 101.
 */
package com.laapkrebrand.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.fenvozo.glass.ExternalEpgManager;
import com.fenvozo.livestore.activities.HomeActivity;
import com.fenvozo.livestore.activities.LiveActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class EpgTest extends AppTest {

    /** Sky by its guide id, ESPN by its name, BBC News HD by the fuzzy rule; one channel unmatched. */
    String guide() {
        // Four guide channels for three streams: the fourth matches nothing, giving "3 of 3
        // channels matched to 3 guide channels". Every programme runs from now − 600 to now + 3000
        // s, so each is on air.
        return "<channel id=\"sky.main\"><display-name>Sky Sports Main Event UK</display-name></channel>"
                + "<channel id=\"c2\"><display-name>ESPN</display-name></channel>"
                + "<channel id=\"c3\"><display-name>BBC News Europe</display-name></channel>"
                + "<channel id=\"c4\"><display-name>Sky Sports 2</display-name></channel>"
                + programme("sky.main", -600, 3000, "Arsenal v Chelsea")
                + programme("c2", -600, 3000, "NBA: Lakers vs Celtics")
                + programme("c3", -600, 3000, "World News")
                + programme("c4", -600, 3000, "Golf");
    }

    String programme(String channel, long from, long to, String title) {
        // Times are offsets in seconds from now, formatted by at.
        return "<programme channel=\"" + channel + "\" start=\"" + at(from) + "\" stop=\"" + at(to) + "\">"
                + "<title>" + title + "</title><desc>d</desc></programme>";
    }

    static SharedPreferences prefs(Context c) {
        // Mode 0 is Context.MODE_PRIVATE.
        return c.getSharedPreferences(ExternalEpgManager.PREF_NAME, 0);
    }

    /**
     * The EPG button opens the settings dialog, taken as the latest dialog.
     */
    static Dialog settings(HomeActivity home) {
        home.findViewById(R.id.btn_epg).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Fills the first text field, checks the radio button whose label equals mode exactly and
     * clicks Save; a label that matches nothing leaves the choice as it was.
     */
    static void save(Dialog settings, String url, String mode) {
        View root = settings.getWindow().getDecorView();
        ContentTest.find(root, EditText.class).setText(url);
        for (View v : SportsTest.views(root)) {
            if (v instanceof RadioButton && ((RadioButton) v).getText().toString().equals(mode)) ((RadioButton) v).setChecked(true);
        }
        for (View v : SportsTest.views(root)) {
            if (v instanceof Button && ((Button) v).getText().toString().equals("Save")) v.performClick();
        }
    }

    @Test
    public void settingsSaveAValidUrlAndSync() throws Exception {
        write("guide.xml", "<tv>" + guide() + "</tv>");
        HomeActivity home = signIn();
        // A URL without a scheme is refused with a toast and nothing is stored.
        save(settings(home), "guide.example/epg.xml", "External EPG Only");
        assertEquals("Enter a full EPG URL starting with http:// or https://", ShadowToast.getTextOfLatestToast());
        assertEquals("", ExternalEpgManager.getExternalUrl(home));

        // A full URL is stored with the mode, and saving starts a sync whose summary arrives as a
        // toast.
        save(settings(home), server.base() + "guide.xml", "External EPG Only");
        assertEquals(server.base() + "guide.xml", ExternalEpgManager.getExternalUrl(home));
        assertEquals(ExternalEpgManager.MODE_EXTERNAL, ExternalEpgManager.getEpgMode(home));
        await("the sync", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("EPG ready."));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("External: 3 of 3 channels matched to 3 guide channels."));

        // On a second home, with the account saved as empty values, provider-only mode accepts an
        // empty URL.
        Activity fresh = Robolectric.buildActivity(HomeActivity.class).setup().get();
        new p2.b(fresh).saveAccount("", "", "");
        save(settings((HomeActivity) fresh), "", "Provider EPG Only");
        assertEquals("EPG Settings saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSyncMatchesChannelsAndWritesTheCachesFromPlainOrGzipGuides() throws Exception {
        HomeActivity home = signIn();
        // Provider guide: one channel named like stream 102, with programmes starting 600 s and
        // 4200 s ahead; only the first has a sports-like title.
        write("provider/xmltv.xml", "<tv><channel id=\"p1\"><display-name>ESPN</display-name></channel>"
                + programme("p1", 600, 4200, "Boxing: Fury v Usyk") + programme("p1", 4200, 7800, "Cooking") + "</tv>");
        String plain = syncGuide(home, guide());
        assertTrue(plain, plain.startsWith("true: External: 3 of 3 channels matched to 3 guide channels."));
        File dir = new File(home.getFilesDir(), "external_epg_cache");
        // One map line per matched channel; the cache folder holds four entries, the map included.
        assertEquals(3, Files.readAllLines(new File(dir, "_map.tsv").toPath()).size());
        assertEquals(4, dir.list().length);
        // 201 has no guide id, yet its current title comes from guide channel c3, matched by name.
        assertEquals("World News", ExternalEpgManager.getNowPlayingTitle(home, "201"));
        // Two of the four external programmes count as sports.
        assertEquals(2, Files.readAllLines(new File(home.getFilesDir(), "external_epg_sports.tsv").toPath()).size());

        // MODE_BOTH adds the provider guide: its one sports programme joins the two external ones,
        // 3 in all, and the third map line ends with stream 102.
        ExternalEpgManager.setEpgMode(home, ExternalEpgManager.MODE_BOTH);
        ExternalEpgManager.syncNowInBackground(home);
        await("the sync", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("EPG ready."));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Provider: 1 channels with sports. 3 sports programmes indexed."));
        List<String> sportsMap = Files.readAllLines(new File(home.getFilesDir(), "external_epg_sports_map.tsv").toPath());
        assertEquals(3, sportsMap.size());
        assertTrue(sportsMap.get(2).endsWith("\t102"));

        // The same guide, gzip-compressed, served under a .gz name.
        try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(data, "guide.xml.gz")))) {
            gz.write(("<tv>" + guide() + "</tv>").getBytes(StandardCharsets.UTF_8));
        }
        ExternalEpgManager.setExternalUrl(home, server.base() + "guide.xml.gz");
        ExternalEpgManager.setEpgMode(home, ExternalEpgManager.MODE_EXTERNAL);
        ExternalEpgManager.syncNowInBackground(home);
        await("the gzip sync", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("EPG ready."));
        // substring(6) drops "true: ", so the gzip sync must report the plain sync's summary.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("EPG ready. " + plain.substring(6)));
    }

    @Test
    public void aRefusingGuidePausesAutoSyncForADay() throws Exception {
        HomeActivity home = signIn();
        String result = syncGuide(home, guide());
        ExternalEpgManager.setExternalUrl(home, server.base() + "xmltv.php?username=ann&password=wrong");
        ExternalEpgManager.syncNowInBackground(home);
        await("the refusal", () -> "EPG download failed. External EPG: HTTP 403.".equals(ShadowToast.getTextOfLatestToast()));
        // blocked_until lies about a day ahead; the bounds allow for the time between its setting
        // and this read: over 23 h, at most 24 h.
        long pause = prefs(home).getLong("external_epg_blocked_until", 0) - System.currentTimeMillis();
        assertTrue(pause > 23 * 3600_000L && pause <= 24 * 3600_000L);
        assertTrue(result.startsWith("true"));
    }

    @Test
    public void thePanelsGuideIsTakenOnlyWhenTheUserHasNone() throws Exception {
        write("guide.xml", "<tv>" + guide() + "</tv>");
        // The panel offers {base}guide.xml; after sign-in the app holds it with the base filled in
        // and mode both.
        write("api/device/epg.json", "{\"epg_url\":\"{base}guide.xml\"}");
        final HomeActivity home = signIn();
        await("the panel's guide", () -> (server.base() + "guide.xml").equals(ExternalEpgManager.getExternalUrl(home)));
        assertEquals(ExternalEpgManager.MODE_BOTH, ExternalEpgManager.getEpgMode(home));

        // Once the user has a URL, a changed panel URL must not replace it.
        ExternalEpgManager.setExternalUrl(home, "http://mine.example/epg.xml");
        write("api/device/epg.json", "{\"epg_url\":\"http://panel.example/other.xml\"}");
        // Without the check time the next home runs the panel check again; setup writes the time
        // back, and the test waits for panelCheckRunning to clear before reading the URL.
        prefs(home).edit().remove("panel_epg_checked_at").commit();
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(prefs(home).contains("panel_epg_checked_at"));
        await("the second check", () -> !ReflectionHelpers.<Boolean>getStaticField(ExternalEpgManager.class, "panelCheckRunning"));
        assertEquals("http://mine.example/epg.xml", ExternalEpgManager.getExternalUrl(home));
    }

    @Test
    public void autoSyncWaits12HoursAfterASyncAnd3AfterAnAttempt() throws Exception {
        HomeActivity home = signIn();
        ExternalEpgManager.setExternalUrl(home, server.base() + "guide.xml");
        // This local now is in milliseconds and hides the field now, which is in seconds.
        long hour = 3600_000L, now = System.currentTimeMillis();
        // Last sync 11 h ago, under 12 h, so no attempt is made and last_attempt stays 0.
        prefs(home).edit().putBoolean("epg_multi_source_v1", true).putLong("external_epg_last_sync", now - 11 * hour)
                .putLong("external_epg_last_attempt", 0).commit();
        ExternalEpgManager.maybeAutoSync(home);
        assertEquals(0, prefs(home).getLong("external_epg_last_attempt", -1));

        // 13 h since the sync, but an attempt 2 h ago is within 3 h, so again nothing runs.
        prefs(home).edit().putLong("external_epg_last_sync", now - 13 * hour)
                .putLong("external_epg_last_attempt", now - 2 * hour).commit();
        ExternalEpgManager.maybeAutoSync(home);
        assertEquals(now - 2 * hour, prefs(home).getLong("external_epg_last_attempt", -1));

        // An attempt 4 h ago is past the 3 h wait, so a new attempt is stamped at or after now.
        prefs(home).edit().putLong("external_epg_last_attempt", now - 4 * hour).commit();
        ExternalEpgManager.maybeAutoSync(home);
        assertTrue(prefs(home).getLong("external_epg_last_attempt", -1) >= now);
    }

    @Test
    public void aGuideUrlTypedAtLoginIsSyncedAfterTheLogin() throws Exception {
        write("guide.xml", "<tv>" + guide() + "</tv>");
        // Home is built from the intent the login started; the guide typed at login syncs without
        // opening settings.
        Robolectric.buildActivity(HomeActivity.class, started(addPlaylist(server.base() + "guide.xml"))).setup();
        await("the sync", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("EPG ready."));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("External: 3 of 3 channels matched"));
    }

    @Test
    public void theChannelGuideMergesProviderAndExternalByMode() throws Exception {
        HomeActivity home = signIn();
        // Three external programmes for 101: now − 600 to + 3000, + 3000 to + 6600 and + 6600 to +
        // 10200 s.
        syncGuide(home, "<channel id=\"sky.main\"><display-name>Sky</display-name></channel>"
                + programme("sky.main", -600, 3000, "Ext Now") + programme("sky.main", 3000, 6600, "Ext Next")
                + programme("sky.main", 6600, 10200, "Ext Later"));
        // Provider entries: one on air (− 900 to + 2700 s), one in the third external slot, and
        // one that ended an hour ago.
        JSONArray listings = new JSONArray()
                .put(listing("Prov Now", -900, 2700)).put(listing("Prov Later", 6600, 10200)).put(listing("Prov Old", -7200, -3600));
        write("provider/get_short_epg/101.json", new JSONObject().put("epg_listings", listings).toString());

        ExternalEpgManager.setEpgMode(home, ExternalEpgManager.MODE_BOTH);
        // In both mode a provider entry wins where the two overlap, so Ext Now and Ext Later drop,
        // Ext Next fills the gap from + 3000 s, and the ended Prov Old is left out.
        assertEquals("Prov Now|Ext Next|Prov Later", guideOf(home));
        ExternalEpgManager.setEpgMode(home, ExternalEpgManager.MODE_EXTERNAL);
        assertEquals("Ext Now|Ext Next|Ext Later", guideOf(home));
        ExternalEpgManager.setEpgMode(home, ExternalEpgManager.MODE_PROVIDER);
        // Provider mode lists the two not yet ended; the now-playing title still comes from the
        // external cache.
        assertEquals("Prov Now|Prov Later", guideOf(home));
        assertEquals("Ext Now", ExternalEpgManager.getNowPlayingTitle(home, "101"));
    }

    JSONObject listing(String title, long from, long to) throws Exception {
        // Titles are Base64 without line breaks; times are epoch seconds as strings, offset from
        // the field now.
        return new JSONObject().put("title", Base64.encodeToString(title.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .put("description", "").put("start_timestamp", String.valueOf(now + from))
                .put("stop_timestamp", String.valueOf(now + to));
    }

    /** The titles LiveActivity lists for Sky Sports Main Event. */
    static String guideOf(Context context) throws Exception {
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class,
                new Intent().putExtra("stream_id", "101").putExtra("name", "Sky Sports Main Event")).setup().get();
        final ListView list = ContentTest.find(live.getWindow().getDecorView(), ListView.class);
        // Waits for the rows to load; substring(7) drops the first seven characters of each row,
        // leaving the title.
        await("the guide", () -> list.getAdapter().getCount() > 0);
        StringBuilder titles = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (i > 0) titles.append('|');
            titles.append(adapter.getItem(i).toString().substring(7));
        }
        return titles.toString();
    }
}
