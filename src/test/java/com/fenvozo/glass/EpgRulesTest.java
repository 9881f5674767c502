/*
 * Robolectric tests for the external guide rules: how channel names shrink to matching keys, how
 * XMLTV times become epoch seconds, which near-matches count, how cached external entries merge
 * with the provider's, which HTTP refusals pause automatic sync, and when a guide address sent by
 * the panel may replace the stored one.
 */
package com.fenvozo.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvozo.livestore.models.CatchUpEpg;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EpgRulesTest {

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept in epoch seconds to match the guide entries' timestamps.
     */
    final long now = System.currentTimeMillis() / 1000;

    @Test
    public void channelNamesLoseTheirPrefixesAndQualityWords() {
        // Country prefixes, bracketed or barred tags, quality words and a trailing .fr go. Spaces
        // are removed and letters are lower-cased, & becomes and, + becomes plus, and accents are
        // stripped. A leading The stays, and a name that is only a quality word is kept.
        assertEquals("skysportsmainevent", ExternalEpgManager.cleanChannelName("UK: Sky Sports Main Event HD"));
        assertEquals("tf1", ExternalEpgManager.cleanChannelName("|EU| FR: TF1 FHD"));
        assertEquals("espn2", ExternalEpgManager.cleanChannelName("USA ESPN 2 1080p"));
        assertEquals("thewalkingchannel", ExternalEpgManager.cleanChannelName("The Walking Channel"));
        assertEquals("aande", ExternalEpgManager.cleanChannelName("[VIP] A&E"));
        assertEquals("canalplus", ExternalEpgManager.cleanChannelName("Canal+ .fr"));
        assertEquals("hd", ExternalEpgManager.cleanChannelName("HD"));
        assertEquals("tele5", ExternalEpgManager.cleanChannelName("Télé 5"));
    }

    @Test
    public void xmltvTimesHonourTheirOffsets() {
        // Trace: 2024-01-01 20:30:00 UTC is 1704141000. With +0100 the same wall time is an hour
        // earlier in UTC, 1704137400, and with -0500 it is five hours later, 1704159000. With no
        // offset the time is read as UTC, the seconds may be left off, and other formats give 0.
        assertEquals(1704137400L, ExternalEpgManager.parseXmltvTime("20240101203000 +0100"));
        assertEquals(1704141000L, ExternalEpgManager.parseXmltvTime("20240101203000"));
        assertEquals(1704141000L, ExternalEpgManager.parseXmltvTime("202401012030"));
        assertEquals(1704159000L, ExternalEpgManager.parseXmltvTime("20240101203000 -0500"));
        assertEquals(0L, ExternalEpgManager.parseXmltvTime("2024-01-01"));
        assertEquals(0L, ExternalEpgManager.parseXmltvTime("tomorrow night"));
    }

    @Test
    public void fuzzyMatchesAllowOnlyANeutralOrCountrySuffix() {
        // From the cases: espn picks espnus over espninternational, and espnus accepts espn. An
        // extra a after us, a digit such as 2, or a word such as sports makes the match fail.
        List<String[]> bucket = Arrays.asList(new String[] {"espninternational", "a"},
                new String[] {"espnus", "b"}, new String[] {"espn2", "c"});
        assertEquals("b", SyncWorker.bestFuzzyMatch("espn", bucket));
        assertEquals("b", SyncWorker.bestFuzzyMatch("espnus", Arrays.<String[]>asList(new String[] {"espn", "b"})));
        assertNull(SyncWorker.bestFuzzyMatch("espnusa", Arrays.<String[]>asList(new String[] {"espnus", "b"})));
        assertNull(SyncWorker.bestFuzzyMatch("espn", Arrays.<String[]>asList(new String[] {"espn2", "c"})));
        assertNull(SyncWorker.bestFuzzyMatch("sky", Arrays.<String[]>asList(new String[] {"skysports", "d"})));
    }

    /**
     * Builds a guide entry with only its times set; the other fields stay null or 0.
     */
    static CatchUpEpg entry(long start, long stop) {
        CatchUpEpg e = new CatchUpEpg();
        e.setStart_timestamp(start);
        e.setStop_timestamp(stop);
        return e;
    }

    @Test
    public void externalEntriesOnlyFillTheProvidersGaps() throws Exception {
        // The external cache is one JSON file per channel in CACHE_DIR, named by stream id, with
        // start and stop in seconds.
        File dir = new File(context.getFilesDir(), ExternalEpgManager.CACHE_DIR);
        dir.mkdirs();
        long s = now + 3600;
        JSONArray cache = new JSONArray();
        for (long[] p : new long[][] {{s + 120, s + 7200}, {s + 8000, s + 8600}, {s + 10000, s + 10600}, {s + 20000, s + 21000}}) {
            cache.put(new JSONObject().put("title", "x").put("startSec", p[0]).put("stopSec", p[1]));
        }
        Files.write(new File(dir, "55.json").toPath(), cache.toString().getBytes(StandardCharsets.UTF_8));
        ExternalEpgManager.setEpgMode(context, ExternalEpgManager.MODE_BOTH);

        List<CatchUpEpg> provider = new ArrayList<>(Arrays.asList(
                entry(s, s + 60),              // starts within 5 min of the first external entry
                entry(s + 7900, 0),            // no stop: taken as 30 min, covering the second
                entry(now - 7200, now - 3600))); // over
        List merged = ExternalEpgManager.getCombinedEpg(context, "55", provider);
        List<Long> starts = new ArrayList<>();
        for (Object o : merged) starts.add(((CatchUpEpg) o).getStart_timestamp());
        // Trace: s+120 starts within 5 minutes of the provider's s and is dropped. s+8000 to
        // s+8600 lies inside s+7900 to s+9700, the 30-minute default, and is dropped. s+10000 and
        // s+20000 fall in gaps and are kept, and the provider entry that ended an hour ago is left
        // out.
        assertEquals(Arrays.asList(s, s + 7900, s + 10000, s + 20000), starts);
    }

    @Test
    public void onlyRefusalsAndServerErrorsPauseAutoSync() {
        SharedPreferences prefs = context.getSharedPreferences(ExternalEpgManager.PREF_NAME, 0);
        // A 404, 302 or 400 leaves no pause time behind.
        for (int code : new int[] {404, 302, 400}) {
            ExternalEpgManager.noteRefused(context, code);
            assertFalse(String.valueOf(code), prefs.contains(ExternalEpgManager.KEY_BLOCKED_UNTIL));
        }
        for (int code : new int[] {401, 403, 429, 503}) {
            // Preferences are cleared before each code so every refusal is judged alone, and each
            // of 401, 403, 429 and 503 must set a future pause time.
            prefs.edit().clear().commit();
            ExternalEpgManager.noteRefused(context, code);
            assertTrue(String.valueOf(code), prefs.getLong(ExternalEpgManager.KEY_BLOCKED_UNTIL, 0) > System.currentTimeMillis());
        }
    }

    @Test
    public void thePanelNeverReplacesAUrlTheUserTyped() {
        ExternalEpgManager.syncRunning = true;   // a sync is under way: nothing new starts
        ExternalEpgManager.setEpgMode(context, ExternalEpgManager.MODE_PROVIDER);
        // An ftp address is refused and the stored URL stays empty. An http address is stored and
        // switches the mode from provider-only to both. An empty panel value then clears the URL
        // that the panel itself set.
        ExternalEpgManager.applyPanelEpg(context, "ftp://panel.example/epg.xml");
        assertEquals("", ExternalEpgManager.getExternalUrl(context));
        ExternalEpgManager.applyPanelEpg(context, "http://panel.example/epg.xml");
        assertEquals("http://panel.example/epg.xml", ExternalEpgManager.getExternalUrl(context));
        assertEquals(ExternalEpgManager.MODE_BOTH, ExternalEpgManager.getEpgMode(context));
        ExternalEpgManager.applyPanelEpg(context, "");
        assertEquals("", ExternalEpgManager.getExternalUrl(context));

        // Once the user has set a URL, neither a panel address nor an empty panel value changes
        // it.
        ExternalEpgManager.setExternalUrl(context, "http://mine.example/epg.xml");
        ExternalEpgManager.applyPanelEpg(context, "http://panel.example/epg.xml");
        ExternalEpgManager.applyPanelEpg(context, "");
        assertEquals("http://mine.example/epg.xml", ExternalEpgManager.getExternalUrl(context));
        // The static flag is cleared again so later tests in the same process start from the
        // normal state.
        ExternalEpgManager.syncRunning = false;
    }
}
