/*
 * Keeps an optional external XMLTV programme guide next to the provider's own guide. The guide
 * URL, source mode and sync timestamps live in one SharedPreferences file, and maybeAutoSync reads
 * them to decide whether syncEpg may start a low-priority background thread. Per-channel
 * programmes are stored as JSON files under the app's files directory. A tab-separated map file,
 * cached in memory, links stream ids to those files. At display time getCombinedEpg drops finished
 * provider entries, rebuilds cached external entries as CatchUpEpg objects through reflection, and
 * picks or merges the two lists by mode. cleanChannelName reduces channel names to bare letters
 * and digits so that names can be compared.
 */
package com.fenvozo.glass;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so state is shared through the preferences file and the static volatile
 * fields below, not through instances.
 */
public class ExternalEpgManager {

    static final String TAG = "ExternalEpgManager";
    public static final String PREF_NAME = "external_epg_prefs";
    public static final String KEY_URL = "external_epg_url";
    public static final String KEY_LAST_SYNC = "external_epg_last_sync";
    public static final String KEY_LAST_ATTEMPT = "external_epg_last_attempt";
    public static final String KEY_BLOCKED_UNTIL = "external_epg_blocked_until";
    public static final String KEY_ANNOUNCE = "external_epg_announce";
    /**
     * Stored under its own key; getEpgMode falls back to MODE_BOTH when it is unset.
     */
    public static final String KEY_MODE = "epg_source_mode";

    /**
     * True only while the stored URL was written by applyPanelEpg. setExternalUrl clears it when
     * the user changes or blanks the URL, so a panel value never overwrites a URL the user typed.
     */
    static final String KEY_URL_FROM_PANEL = "external_epg_from_panel";
    static final String KEY_PANEL_EPG_CHECK = "panel_epg_checked_at";
    /**
     * At least 30 minutes between panel checks, measured from the stored start time of the
     * previous check.
     */
    static final long PANEL_EPG_CHECK_MS = 30L * 60L * 1000L;
    /**
     * Set by maybeCheckPanelEpg and cleared in PanelEpgCheck's finally block, so a slow panel
     * request blocks further checks until it ends.
     */
    static volatile boolean panelCheckRunning = false;

    public static final int MODE_PROVIDER = 0;
    public static final int MODE_EXTERNAL = 1;
    public static final int MODE_BOTH = 2;
    public static final String CACHE_DIR = "external_epg_cache";
    public static final String MAP_FILE = "_map.tsv";

    /**
     * One-time flag. The first maybeAutoSync that finds it unset zeroes the last attempt and last
     * sync times, so that run is not throttled.
     */
    static final String KEY_MULTI_SOURCE = "epg_multi_source_v1";

    /**
     * Throttles used by maybeAutoSync: 12 hours after a successful sync, 3 hours after any
     * attempt, and 24 hours after a refusal recorded by noteRefused.
     */
    static final long AUTO_SYNC_INTERVAL_MS = 12L * 60L * 60L * 1000L;
    static final long RETRY_AFTER_FAILURE_MS = 3L * 60L * 60L * 1000L;
    static final long BACKOFF_WHEN_REFUSED_MS = 24L * 60L * 60L * 1000L;

    public static final String SPORTS_INDEX_FILE = "external_epg_sports.tsv";
    public static final String SPORTS_MAP_FILE = "external_epg_sports_map.tsv";

    public static String getProviderXmltvUrl(Context context) {
        try {
            // Provider account settings class, looked up by name
            Class<?> accountClass = Class.forName("p2.b");
            Object account = accountClass.getConstructor(Context.class).newInstance(context);
            String server = (String) accountClass.getMethod("H").invoke(account);
            String username = (String) accountClass.getMethod("P").invoke(account);
            String password = (String) accountClass.getMethod("B").invoke(account);
            if (server == null || username == null || password == null) return null;
            String base = server.trim();
            if (!base.matches("(?i)^https?://.+")
                    || username.trim().isEmpty()
                    || password.trim().isEmpty()) {
                Log.d(TAG, "No provider guide: server " + (base.isEmpty() ? "empty" : "not http")
                        + ", user " + (username.trim().isEmpty() ? "empty" : "set")
                        + ", password " + (password.trim().isEmpty() ? "empty" : "set"));
                return null;
            }
            while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            return base + "/xmltv.php?username="
                    + URLEncoder.encode(username.trim(), "UTF-8")
                    + "&password="
                    + URLEncoder.encode(password.trim(), "UTF-8");
        } catch (Throwable t) {
            Log.d(TAG, "No provider guide: " + t);
            return null;
        }
    }

    /**
     * An external URL counts in every mode except MODE_PROVIDER, and the provider URL counts in
     * every mode except MODE_EXTERNAL. Both count in MODE_BOTH.
     */
    static boolean hasEpgSource(Context context) {
        int mode = getEpgMode(context);
        if (mode != MODE_PROVIDER) {
            String url = getExternalUrl(context);
            if (url != null && !url.isEmpty()) return true;
        }
        if (mode != MODE_EXTERNAL && getProviderXmltvUrl(context) != null) return true;
        return false;
    }

    /**
     * Throttled panel check. A negative age, for example after the clock moves back, lets the
     * check run. The check time is saved before the thread starts, so a failing check is still not
     * retried for 30 minutes.
     */
    static void maybeCheckPanelEpg(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long age = System.currentTimeMillis() - prefs.getLong(KEY_PANEL_EPG_CHECK, 0L);
        if (panelCheckRunning || (age >= 0 && age < PANEL_EPG_CHECK_MS)) return;
        panelCheckRunning = true;
        prefs.edit().putLong(KEY_PANEL_EPG_CHECK, System.currentTimeMillis()).apply();
        Thread panelThread = new Thread(new PanelEpgCheck(context.getApplicationContext()), "panel-epg");
        panelThread.setPriority(Thread.MIN_PRIORITY);
        panelThread.start();
    }

    /**
     * urlFromPanel must not be null. A panel value only replaces the stored URL when none is set
     * or when the current one came from the panel. An empty value clears a URL that came from the
     * panel and nothing else.
     */
    static void applyPanelEpg(Context context, String urlFromPanel) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String current = getExternalUrl(context);
        boolean fromPanel = prefs.getBoolean(KEY_URL_FROM_PANEL, false);
        if (current != null && !current.isEmpty() && !fromPanel) return;
        // The same URL is left alone so its sync timestamps survive and no needless resync starts.
        if (urlFromPanel.equals(current)) return;
        if (urlFromPanel.isEmpty()) {
            if (fromPanel) {
                prefs.edit().putString(KEY_URL, "").putBoolean(KEY_URL_FROM_PANEL, false).apply();
            }
            return;
        }
        // Values that are not http or https, or that contain whitespace, are ignored.
        if (!urlFromPanel.matches("(?i)^https?://\\S+$")) return;
        Log.d(TAG, "Using the extra EPG from the panel");
        // Zeroing both timestamps clears the interval and retry throttles for the new URL.
        SharedPreferences.Editor editor = prefs.edit()
                .putString(KEY_URL, urlFromPanel)
                .putBoolean(KEY_URL_FROM_PANEL, true)
                .putLong(KEY_LAST_SYNC, 0)
                .putLong(KEY_LAST_ATTEMPT, 0);
        // Promotes provider-only mode to both so the new external source is actually used.
        if (getEpgMode(context) == MODE_PROVIDER) editor.putInt(KEY_MODE, MODE_BOTH);
        editor.apply();
        if (!syncRunning) syncEpg(context, null);
    }

    /**
     * Prefix tokens that cleanChannelName may strip. They include region tags and quality tags
     * such as "hd". Used for CODE_PREFIX codes longer than four characters and for every
     * CODE_SPACE_PREFIX match.
     */
    static final Set<String> COUNTRY_CODES = new HashSet<String>();
    static {
        String[] codes = {
            "us","usa","uk","gb","ca","can","es","esp","fr","fra","de","ger","it","ita",
            "pt","por","br","bra","mx","mex","ar","arg","nl","be","ch","at","pl","ro","tr",
            "gr","se","no","dk","fi","ie","irl","au","aus","nz","in","ind","pk","za","ph",
            "my","al","rs","hr","ba","bg","cz","sk","hu","ru","ua","il","sa","ae","qa",
            "eg","ma","dz","tn","lat","latam","latino","exyu","yu","arb","arab","ksa",
            "cl","co","pe","ve","ec","uy","py","bo","cr","pa","do","pr","cu","jm","tt",
            "ng","gh","ke","af","ir","iq","lb","sy","jo","kw","bh","om","ye",
            "am","az","ge","kz","uz","cn","hk","tw","jp","kr","th","vn","id","sg",
            "bd","lk","np","eu","int","intl","world","4k","uhd","fhd","hd","sd"
        };
        for (String code : codes) COUNTRY_CODES.add(code);
    }

    /**
     * Any [..] or {..} segment anywhere in the name, such as "[vip]".
     */
    static final Pattern BRACKETS = Pattern.compile("\\[[^\\]]*\\]|\\{[^}]*\\}");
    /**
     * A leading tag of 1 to 12 characters between pipes, such as "|uk| ".
     */
    static final Pattern PIPE_PREFIX = Pattern.compile("^\\s*\\|[^|]{1,12}\\|\\s*");
    /**
     * A leading 2 to 7 character code followed by a separator run. For example, "uk: bbc" captures
     * "uk". Names are lowercased before matching, so only lowercase is needed.
     */
    static final Pattern CODE_PREFIX = Pattern.compile("^\\s*([a-z0-9]{2,7})\\s*[:|\\-│▎‣»>]+\\s*");
    /**
     * A leading word of 2 to 6 letters followed by whitespace. It is stripped only when it is in
     * COUNTRY_CODES.
     */
    static final Pattern CODE_SPACE_PREFIX = Pattern.compile("^\\s*([a-z]{2,6})\\s+");
    /**
     * A trailing dot plus 2 or 3 letters, as in "bbcone.uk", which becomes "bbcone".
     */
    static final Pattern XMLTV_SUFFIX = Pattern.compile("\\.[a-z]{2,3}$");
    /**
     * Quality and variant words, removed only as whole words.
     */
    static final Pattern QUALITY = Pattern.compile("\\b(uhd|fhd|hd|sd|hq|lq|4k|8k|2160p?|1080[pi]?|720p?|576p?|480p?|hevc|h\\.?26[45]|x26[45]|50fps|60fps|25fps|raw|vip|backup|bkp|alt|multi(audio)?|audio|east|west)\\b");
    /**
     * Combining marks left after NFD decomposition.
     */
    static final Pattern MARKS = Pattern.compile("\\p{M}+");
    static final Pattern NON_ALNUM = Pattern.compile("[^\\p{L}\\p{N}]");

    /**
     * Returns "" rather than null when no URL is stored.
     */
    public static String getExternalUrl(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_URL, "");
    }

    /**
     * Trims and stores the URL. The panel flag is cleared when the URL changes or is blank; saving
     * the same URL again keeps the flag.
     */
    public static void setExternalUrl(Context context, String url) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String clean = url == null ? "" : url.trim();
        String old = prefs.getString(KEY_URL, "");
        SharedPreferences.Editor editor = prefs.edit().putString(KEY_URL, clean);
        if (!clean.equals(old) || clean.isEmpty()) editor.putBoolean(KEY_URL_FROM_PANEL, false);
        editor.apply();
    }

    public static int getEpgMode(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_MODE, MODE_BOTH);
    }

    public static void setEpgMode(Context context, int mode) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_MODE, mode).apply();
    }

    /**
     * A successful sync also lifts any refusal backoff.
     */
    static void setLastSync(Context context, long millis) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putLong(KEY_LAST_SYNC, millis)
                .remove(KEY_BLOCKED_UNTIL)
                .apply();
    }

    static long getLastSync(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getLong(KEY_LAST_SYNC, 0);
    }

    /**
     * Only 401, 403, 429 and 5xx codes start the 24-hour pause, so a 404 does not. Only
     * maybeAutoSync checks KEY_BLOCKED_UNTIL; syncEpg itself does not.
     */
    static void noteRefused(Context context, int code) {
        if (code == 401 || code == 403 || code == 429 || code == 509 || code >= 500) {
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                    .putLong(KEY_BLOCKED_UNTIL, System.currentTimeMillis() + BACKOFF_WHEN_REFUSED_MS)
                    .apply();
        }
    }

    /**
     * Set by syncEpg before the worker starts. Every shown entry point that starts a sync checks
     * it first.
     */
    static volatile boolean syncRunning = false;

    /**
     * Returns at once if a sync is already flagged. The attempt time is saved before the thread
     * starts, so even a failed run holds back auto sync for RETRY_AFTER_FAILURE_MS. The worker
     * gets the application context rather than the caller's.
     */
    public static void syncEpg(Context context, SyncCallback callback) {
        if (syncRunning) return;
        syncRunning = true;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong(KEY_LAST_ATTEMPT, System.currentTimeMillis()).apply();
        Thread t = new Thread(new SyncWorker(context.getApplicationContext(), null, callback), "epg-sync");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Stores the URL but starts no sync. It clears the attempt time, and the last sync time when
     * the URL changed, so the next maybeAutoSync passes the interval and retry gates. It also sets
     * the announce flag so that run shows toasts. The refusal backoff still applies. A blank URL
     * is stored and nothing else happens.
     */
    public static void setUrlAndScheduleSync(Context context, String url) {
        String clean = url == null ? "" : url.trim();
        String old = getExternalUrl(context);
        setExternalUrl(context, clean);
        if (clean.isEmpty()) return;
        if (getEpgMode(context) == MODE_PROVIDER) {
            setEpgMode(context, MODE_BOTH);
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_ANNOUNCE, true)
                .putLong(KEY_LAST_ATTEMPT, 0);
        if (!clean.equals(old)) editor.putLong(KEY_LAST_SYNC, 0);
        editor.apply();
    }

    /**
     * Manual sync. It skips the interval, retry and backoff gates and only refuses when a sync is
     * already running.
     */
    public static void syncNowInBackground(Context context) {
        if (context == null) return;
        if (syncRunning) {
            Toast.makeText(context, "EPG is already downloading in the background.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(context, "Downloading EPG in the background...", Toast.LENGTH_SHORT).show();
        syncEpg(context, new ToastCallback(context.getApplicationContext()));
    }

    /**
     * Ignores progress and shows one long toast on completion. Any failure while showing the toast
     * is swallowed so the callback never throws.
     */
    public static class ToastCallback implements SyncCallback {
        final Context appContext;

        public ToastCallback(Context appContext) {
            this.appContext = appContext;
        }

        @Override
        public void onProgress(String message) {
        }

        @Override
        public void onComplete(boolean success, String message) {
            try {
                Toast.makeText(appContext,
                        (success ? "EPG ready. " : "EPG download failed. ") + message,
                        Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Gates run in order: sync already running, no source, first-run reset, less than 12 hours
     * since the last sync, less than 3 hours since the last attempt, then refusal backoff. A
     * negative age counts as stale. For example, a sync 13 hours ago with an attempt 2 hours ago
     * is stopped by the retry gate. The map preload and panel check run before these gates, so a
     * panel URL can arrive even when no source exists yet.
     */
    public static void maybeAutoSync(Context context) {
        if (context == null) return;
        try {
            preloadMap(context);
            maybeCheckPanelEpg(context);
            if (syncRunning) return;
            if (!hasEpgSource(context)) {
                Log.d(TAG, "Auto sync skipped: no source (mode " + getEpgMode(context)
                        + ", external " + !getExternalUrl(context).isEmpty()
                        + ", provider " + (getProviderXmltvUrl(context) != null) + ")");
                return;
            }

            long now = System.currentTimeMillis();
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (!prefs.getBoolean(KEY_MULTI_SOURCE, false)) {
                prefs.edit().putBoolean(KEY_MULTI_SOURCE, true)
                        .putLong(KEY_LAST_ATTEMPT, 0)
                        .putLong(KEY_LAST_SYNC, 0).apply();
            }
            long age = now - getLastSync(context);
            if (age >= 0 && age < AUTO_SYNC_INTERVAL_MS) return;

            long sinceAttempt = now - prefs.getLong(KEY_LAST_ATTEMPT, 0);
            if (sinceAttempt >= 0 && sinceAttempt < RETRY_AFTER_FAILURE_MS) {
                Log.d(TAG, "Auto sync skipped: last attempt " + (sinceAttempt / 60000L) + " min ago");
                return;
            }

            if (now < prefs.getLong(KEY_BLOCKED_UNTIL, 0)) {
                Log.d(TAG, "Auto sync paused: the guide server refused us recently");
                return;
            }

            // The announce flag is used once and cleared before the sync starts.
            boolean announce = prefs.getBoolean(KEY_ANNOUNCE, false);
            if (announce) {
                prefs.edit().putBoolean(KEY_ANNOUNCE, false).apply();
                Toast.makeText(context, "Downloading EPG in the background...", Toast.LENGTH_SHORT).show();
            }
            Log.d(TAG, "External EPG cache is stale, syncing in background");
            syncEpg(context, announce ? new ToastCallback(context.getApplicationContext()) : null);
        } catch (Throwable t) {
            Log.e(TAG, "Auto sync failed to start", t);
        }
    }

    public static String getLastSyncText(Context context) {
        long time = getLastSync(context);
        // Zero or a negative value means no successful sync has been recorded.
        if (time <= 0) return "never";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /**
     * Returns "g" plus the hex of the first 8 bytes of the URL's MD5 digest, 17 characters in all.
     * If MD5 is unavailable it falls back to the hex of String.hashCode.
     */
    static String guideKey(String url) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("g");
            for (int i = 0; i < 8; i++) {
                sb.append(String.format(Locale.US, "%02x", md5[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            return "g" + Integer.toHexString(url.hashCode());
        }
    }

    /**
     * The in-memory copy of the map file. streamMapStamp holds the file length XORed with its
     * modification time, and 0 means the file was missing.
     */
    static volatile Map<String, String> streamMap = null;
    static volatile long streamMapStamp = 0;

    /**
     * Returns the cached map while the file's stamp is unchanged, and reloads it otherwise. The
     * check is repeated inside the class lock so only one thread rebuilds the map. Lines with no
     * tab, or with the tab first, are skipped, and for a repeated key the last line wins. After a
     * read error the partial map is kept with the new stamp, so it is not reread until the file
     * changes.
     */
    static Map<String, String> getStreamMap(Context context) {
        File cacheDir = new File(context.getFilesDir(), CACHE_DIR);
        File mapFile = new File(cacheDir, MAP_FILE);
        long version = mapFile.exists() ? mapFile.length() ^ mapFile.lastModified() : 0;
        Map<String, String> current = streamMap;
        if (current != null && version == streamMapStamp) return current;
        synchronized (ExternalEpgManager.class) {
            if (streamMap != null && version == streamMapStamp) return streamMap;
            Map<String, String> map = new HashMap<String, String>();
            if (version != 0) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(mapFile), StandardCharsets.UTF_8), 65536)) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int tab = line.indexOf('\t');
                        if (tab > 0) map.put(line.substring(0, tab), line.substring(tab + 1));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error reading EPG channel map", e);
                }
            }
            streamMap = map;
            streamMapStamp = version;
            return map;
        }
    }

    /**
     * Loads the map off the calling thread, but only while nothing has been loaded yet.
     */
    public static void preloadMap(Context context) {
        if (context == null) return;
        if (streamMap == null) {
            new Thread(new PreloadRunnable(context.getApplicationContext()), "epg-map").start();
        }
    }

    public static class PreloadRunnable implements Runnable {
        final Context ctx;

        public PreloadRunnable(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public void run() {
            getStreamMap(ctx);
        }
    }

    /**
     * Uses the mapped guide key when the stream has one, and otherwise "<streamId>.json".
     */
    static File getCacheFile(Context context, String streamId) {
        File cacheDir = new File(context.getFilesDir(), CACHE_DIR);
        String guideId = getStreamMap(context).get(streamId);
        if (guideId == null) {
            return new File(cacheDir, streamId + ".json");
        }
        return new File(cacheDir, guideId + ".json");
    }

    /**
     * Times are Unix epoch seconds.
     */
    public static class ProgInfo {
        public String title;
        public String desc;
        public long startSec;
        public long stopSec;
    }

    /**
     * Filled from one row of getAppChannels, in the order stream id, name, guide channel id.
     */
    public static class AppChannel {
        public String streamId;
        public String name;
        public String epgChannelId;
    }

    /**
     * Returns unfinished programmes sorted by start. An entry with no stop time is given one hour,
     * so start 1000 with stop 0 becomes stop 4600. A null context or stream id, an empty stream
     * id, or a missing file gives an empty list. After a parse error, whatever was collected so
     * far is returned.
     */
    static List<ProgInfo> readCachedProgrammes(Context context, String streamId) {
        List<ProgInfo> result = new ArrayList<ProgInfo>();
        if (context == null || streamId == null || streamId.isEmpty()) return result;
        File file = getCacheFile(context, streamId);
        if (!file.exists()) return result;
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new java.io.FileInputStream(file), StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            String line;
            try {
                while ((line = reader.readLine()) != null) builder.append(line);
            } finally {
                reader.close();
            }
            long nowSec = System.currentTimeMillis() / 1000L;
            JSONArray array = new JSONArray(builder.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                ProgInfo info = new ProgInfo();
                info.title = obj.optString("title", "");
                info.desc = obj.optString("desc", "");
                info.startSec = obj.optLong("startSec", 0);
                info.stopSec = obj.optLong("stopSec", 0);
                if (info.stopSec <= 0) info.stopSec = info.startSec + 3600L;
                if (info.stopSec > nowSec) result.add(info);
            }
            sortProgs(result);
        } catch (Exception e) {
            Log.e(TAG, "Error reading external EPG cache for stream " + streamId, e);
        }
        return result;
    }

    /**
     * The list is sorted by start, so the earliest-starting programme that covers now is chosen.
     * Returns null when no programme covers now.
     */
    public static String getNowPlayingTitle(Context context, String streamId) {
        long nowSec = System.currentTimeMillis() / 1000L;
        for (ProgInfo info : readCachedProgrammes(context, streamId)) {
            if (info.startSec <= nowSec && info.stopSec > nowSec) return info.title;
        }
        return null;
    }

    /**
     * Converts cached programmes into CatchUpEpg objects through reflection. Title and description
     * are stored as Base64 UTF-8 text without line breaks. Start and end text use the default time
     * zone of SimpleDateFormat. now_playing is 1 only for the entry that covers the current
     * second. If reflection fails, the objects built so far are returned.
     */
    public static List getExternalEpg(Context context, String streamId) {
        List result = new ArrayList();
        List<ProgInfo> progs = readCachedProgrammes(context, streamId);
        if (progs.isEmpty()) return result;
        try {
            long nowSec = System.currentTimeMillis() / 1000L;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Class<?> catchUpEpgClass = Class.forName("com.fenvozo.livestore.models.CatchUpEpg");
            java.lang.reflect.Method setChannelId = catchUpEpgClass.getMethod("setChannel_id", String.class);
            java.lang.reflect.Method setTitle = catchUpEpgClass.getMethod("setTitle", String.class);
            java.lang.reflect.Method setDesc = catchUpEpgClass.getMethod("setDescription", String.class);
            java.lang.reflect.Method setStart = catchUpEpgClass.getMethod("setStart_timestamp", long.class);
            java.lang.reflect.Method setStop = catchUpEpgClass.getMethod("setStop_timestamp", long.class);
            java.lang.reflect.Method setStartDate = catchUpEpgClass.getMethod("setStart", String.class);
            java.lang.reflect.Method setStopDate = catchUpEpgClass.getMethod("setEnd", String.class);
            java.lang.reflect.Method setNow = catchUpEpgClass.getMethod("setNow_playing", int.class);
            for (ProgInfo info : progs) {
                Object catchUpEpg = catchUpEpgClass.newInstance();
                setChannelId.invoke(catchUpEpg, streamId);
                setTitle.invoke(catchUpEpg, Base64.encodeToString(info.title.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                setDesc.invoke(catchUpEpg, Base64.encodeToString(info.desc.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                setStart.invoke(catchUpEpg, info.startSec);
                setStop.invoke(catchUpEpg, info.stopSec);
                setStartDate.invoke(catchUpEpg, formatter.format(new Date(info.startSec * 1000L)));
                setStopDate.invoke(catchUpEpg, formatter.format(new Date(info.stopSec * 1000L)));
                setNow.invoke(catchUpEpg, (nowSec >= info.startSec && nowSec < info.stopSec) ? 1 : 0);
                result.add(catchUpEpg);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error building external EPG for stream " + streamId, e);
        }
        return result;
    }

    /**
     * Returns 0 when the getter throws or returns anything other than a Long.
     */
    static long getLongSafe(java.lang.reflect.Method method, Object object) {
        try {
            Object value = method.invoke(object);
            if (value instanceof Long) return (Long) value;
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Removes null items and entries whose stop time is positive and not after now, and keeps
     * entries with a stop time of 0. If the CatchUpEpg class or getter cannot be found, an
     * unfiltered copy is returned.
     */
    static List dropFinished(List epg) {
        List result = new ArrayList();
        if (epg == null) return result;
        try {
            Class<?> catchUpEpgClass = Class.forName("com.fenvozo.livestore.models.CatchUpEpg");
            java.lang.reflect.Method getStop = catchUpEpgClass.getMethod("getStop_timestamp");
            long nowSec = System.currentTimeMillis() / 1000L;
            for (Object item : epg) {
                if (item == null) continue;
                long stopTs = getLongSafe(getStop, item);
                if (stopTs > 0 && stopTs <= nowSec) continue;
                result.add(item);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error filtering EPG list", e);
            return new ArrayList(epg);
        }
        return result;
    }

    /**
     * Each call first runs the auto-sync gates. Provider mode returns the filtered provider list.
     * External mode prefers the cached list and falls back to the provider list. Any other mode
     * adds external entries only where the provider list has gaps, then sorts the result by start
     * time.
     */
    public static List getCombinedEpg(Context context, String streamId, List realmEpg) {
        maybeAutoSync(context);
        int mode = getEpgMode(context);
        List realList = dropFinished(realmEpg);
        if (mode == MODE_PROVIDER) return realList;
        List cachedList = getExternalEpg(context, streamId);
        if (mode == MODE_EXTERNAL) return cachedList.isEmpty() ? realList : cachedList;
        if (realList.isEmpty()) return cachedList;
        if (cachedList.isEmpty()) return realList;
        List merged = new ArrayList(realList);
        try {
            Class<?> catchUpEpgClass = Class.forName("com.fenvozo.livestore.models.CatchUpEpg");
            java.lang.reflect.Method getStart = catchUpEpgClass.getMethod("getStart_timestamp");
            java.lang.reflect.Method getStop = catchUpEpgClass.getMethod("getStop_timestamp");
            for (Object cachedItem : cachedList) {
                long cachedStart = getLongSafe(getStart, cachedItem);
                long cachedStop = getLongSafe(getStop, cachedItem);
                // probe is the midpoint of the external slot. Math.max keeps it at the start when
                // stop is before start.
                long probe = cachedStart + Math.max(0, cachedStop - cachedStart) / 2;
                boolean covered = false;
                // An external entry is skipped when it overlaps a provider entry or starts within 5 minutes of one
                for (Object realItem : realList) {
                    long realStart = getLongSafe(getStart, realItem);
                    long realStop = getLongSafe(getStop, realItem);
                    // A provider entry with no usable stop time is treated as 30 minutes long.
                    if (realStop <= realStart) realStop = realStart + 30L * 60L;
                    long realMid = realStart + (realStop - realStart) / 2;
                    // Example: provider 20:00–21:00 and external 20:02–20:58 put the probe at
                    // 20:30, inside the provider slot, so the external entry is skipped. External
                    // 21:00–22:00 puts the probe at 21:30, outside; the provider midpoint 20:30
                    // falls outside it and the starts differ by 3600 seconds, so it is added.
                    if ((probe >= realStart && probe < realStop)
                            || (realMid >= cachedStart && realMid < cachedStop)
                            || Math.abs(realStart - cachedStart) < 300) {
                        covered = true;
                        break;
                    }
                }
                if (!covered) merged.add(cachedItem);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error combining EPG lists", e);
        }
        sortEpgList(merged);
        return merged;
    }

    /**
     * Sorts by start timestamp. Collections.sort is stable, so equal starts keep their order, and
     * entries whose start cannot be read sort first as 0.
     */
    static void sortEpgList(List epg) {
        if (epg == null || epg.size() < 2) return;
        try {
            Class<?> catchUpEpgClass = Class.forName("com.fenvozo.livestore.models.CatchUpEpg");
            final java.lang.reflect.Method getStart = catchUpEpgClass.getMethod("getStart_timestamp");
            Collections.sort(epg, new Comparator() {
                @Override
                public int compare(Object a, Object b) {
                    long startA = getLongSafe(getStart, a);
                    long startB = getLongSafe(getStart, b);
                    return startA < startB ? -1 : (startA == startB ? 0 : 1);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error sorting EPG list", e);
        }
    }

    /**
     * Ascending by startSec. The sort is stable, so programmes with the same start keep the order
     * they were read in.
     */
    static void sortProgs(List<ProgInfo> progs) {
        Collections.sort(progs, new java.util.Comparator<ProgInfo>() {
            @Override
            public int compare(ProgInfo a, ProgInfo b) {
                return a.startSec < b.startSec ? -1 : (a.startSec == b.startSec ? 0 : 1);
            }
        });
    }

    /**
     * Overwrites "<key>.json" in cacheDir with one JSON array. Errors are logged and not thrown.
     */
    static void saveChannelCache(File cacheDir, String key, List<ProgInfo> progs) {
        try {
            JSONArray array = new JSONArray();
            for (ProgInfo info : progs) {
                JSONObject obj = new JSONObject();
                obj.put("title", info.title);
                obj.put("desc", info.desc);
                obj.put("startSec", info.startSec);
                obj.put("stopSec", info.stopSec);
                array.put(obj);
            }
            File file = new File(cacheDir, key + ".json");
            java.io.FileOutputStream fos = new java.io.FileOutputStream(file);
            try {
                fos.write(array.toString().getBytes(StandardCharsets.UTF_8));
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving channel cache for stream " + key, e);
        }
    }

    /**
     * Parses XMLTV "yyyyMMddHHmmss +hhmm" into epoch seconds. A 12-digit value gets "00" seconds.
     * With no offset, or one that does not start with a sign, the time is read as UTC. Input
     * shorter than 12 characters, or input that fails to parse, gives 0.
     */
    static long parseXmltvTime(String raw) {
        if (raw == null) return 0;
        raw = raw.trim();
        if (raw.length() < 12) return 0;
        try {
            String datePart = raw.length() >= 14 ? raw.substring(0, 14) : raw.substring(0, 12) + "00";
            String offsetPart = raw.length() > 14 ? raw.substring(14).trim() : "";
            Date date;
            if (!offsetPart.isEmpty() && (offsetPart.startsWith("+") || offsetPart.startsWith("-"))) {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
                date = format.parse(datePart + " " + offsetPart);
            } else {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = format.parse(datePart);
            }
            return date == null ? 0 : date.getTime() / 1000L;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Pure ASCII is only lowercased. Anything else is NFD-decomposed and stripped of marks first,
     * so "é" becomes "e".
     */
    public static String normalizeText(String value) {
        if (value == null) return "";
        boolean needsNormalize = false;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) > 127) { needsNormalize = true; break; }
        }
        if (!needsNormalize) return value.toLowerCase(Locale.US);
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFD);
        return MARKS.matcher(normalized).replaceAll("").toLowerCase(Locale.US);
    }

    /**
     * Example: "UK: BBC One HD" is lowercased, CODE_PREFIX strips "uk: ", and "bbc" is not in
     * COUNTRY_CODES. The second pass changes nothing, QUALITY removes "hd", and NON_ALNUM leaves
     * "bbcone".
     */
    public static String cleanChannelName(String name) {
        if (name == null) return "";
        String text = normalizeText(name).trim();
        text = BRACKETS.matcher(text).replaceAll(" ").trim();
        // Two passes catch stacked prefixes. The loop stops early when a pass changes nothing.
        for (int pass = 0; pass < 2; pass++) {
            String before = text;
            text = PIPE_PREFIX.matcher(text).replaceFirst("");
            Matcher codeMatcher = CODE_PREFIX.matcher(text);
            // The end-before-length check keeps a name that is nothing but the prefix.
            if (codeMatcher.find() && codeMatcher.end() < text.length()) {
                String code = codeMatcher.group(1);
                // Codes of up to 4 characters are always stripped; codes of 5 to 7 characters only
                // when listed, such as "latam".
                if (code.length() <= 4 || COUNTRY_CODES.contains(code)) {
                    text = text.substring(codeMatcher.end());
                }
            }
            Matcher spaceMatcher = CODE_SPACE_PREFIX.matcher(text);
            if (spaceMatcher.find() && COUNTRY_CODES.contains(spaceMatcher.group(1))
                    && spaceMatcher.end() < text.length()) {
                text = text.substring(spaceMatcher.end());
            }
            if (before.equals(text)) break;
        }
        text = XMLTV_SUFFIX.matcher(text.trim()).replaceFirst("");
        // Spelling out & and + keeps them from vanishing in NON_ALNUM, so "a&e" becomes "aande".
        text = text.replace("&", " and ").replace("+", " plus ");
        text = QUALITY.matcher(text).replaceAll(" ");
        text = NON_ALNUM.matcher(text).replaceAll("");
        // When everything was stripped, the fallback is the normalized full name with only letters
        // and digits, so "HD" gives "hd".
        if (text.isEmpty()) text = NON_ALNUM.matcher(normalizeText(name)).replaceAll("");
        return text;
    }

    /**
     * Calls are delivered through postProgress and postComplete, which post them to the given
     * Handler.
     */
    public interface SyncCallback {
        void onProgress(String message);

        void onComplete(boolean success, String message);
    }

    /**
     * Asks the panel endpoint for an epg_url using the account's mac and username values, then
     * passes the result to applyPanelEpg. The panel URL is joined directly to
     * "api/device/epg.php". It stops quietly when the panel URL or mac is empty or the status is
     * not 200. Every error is logged at debug level, and the running flag is always cleared at the
     * end.
     */
    public static class PanelEpgCheck implements Runnable {
        final Context ctx;

        public PanelEpgCheck(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public void run() {
            try {
                Class<?> panelUrlClass = Class.forName("com.PanelUrl");
                String panelUrl = (String) panelUrlClass.getField("_panelUrl").get(null);
                Class<?> accountClass = Class.forName("p2.b");
                Object account = accountClass.getConstructor(Context.class).newInstance(ctx);
                String mac = (String) accountClass.getMethod("x").invoke(account);
                String username = (String) accountClass.getMethod("P").invoke(account);
                if (panelUrl == null || panelUrl.isEmpty() || mac == null || mac.isEmpty()) return;
                // A null username is sent as an empty value.
                String apiUrl = panelUrl + "api/device/epg.php?mac=" + URLEncoder.encode(mac, "UTF-8")
                        + "&username=" + URLEncoder.encode(username == null ? "" : username, "UTF-8");
                HttpURLConnection conn = (HttpURLConnection) new java.net.URL(apiUrl).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                if (conn.getResponseCode() != 200) {
                    conn.disconnect();
                    return;
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder builder = new StringBuilder();
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                } finally {
                    reader.close();
                    conn.disconnect();
                }
                JSONObject json = new JSONObject(builder.toString());
                // A missing key gives "", which lets applyPanelEpg clear a URL that came from the
                // panel.
                String urlFromPanel = json.optString("epg_url", "").trim();
                applyPanelEpg(ctx, urlFromPanel);
            } catch (Throwable t) {
                Log.d(TAG, "Panel EPG check failed: " + t);
            } finally {
                panelCheckRunning = false;
            }
        }
    }

    /**
     * Both post helpers do nothing when the callback is null, so mainHandler is only used when a
     * callback exists.
     */
    static void postProgress(final Handler mainHandler, SyncCallback callback, String message) {
        if (callback == null) return;
        mainHandler.post(new ProgressRunnable(callback, message));
    }

    static void postComplete(final Handler mainHandler, SyncCallback callback, final boolean success, final String message) {
        if (callback == null) return;
        mainHandler.post(new CompleteRunnable(callback, success, message));
    }

    /**
     * Returns an empty list when called on the main thread. Each row's values are read in the same
     * order as the getter names passed in.
     */
    static List<AppChannel> getAppChannels() {
        List<AppChannel> result = new ArrayList<AppChannel>();
        if (RealmBg.onMainThread()) {
            Log.w(TAG, "getAppChannels called on the main thread, skipped");
            return result;
        }

        for (Object[] row : RealmBg.readChannels("getStream_id", "getName", "getId")) {
            AppChannel channel = new AppChannel();
            channel.streamId = (String) row[0];
            channel.name = (String) row[1];
            channel.epgChannelId = (String) row[2];
            result.add(channel);
        }
        return result;
    }
}
