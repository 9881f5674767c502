/*
 * Finds provider channels that carry a clicked sports event, shows them in a picker dialog, and
 * opens the chosen one in the live player. A click starts a MatchWorker thread. It loads the
 * cached channel snapshot and runs findMatches, which takes guide entries naming both teams and
 * maps them to streams, then adds channels whose own names carry the teams. ShowResult then builds
 * the picker on the main thread. A picker button calls playChannel: PlayWorker resolves category
 * and channel positions by reflection, and PlayLaunch starts the live activity. The channel
 * snapshot, EPG index and sports map are static caches shared by all callers; the matchPending and
 * playPending flags drop repeated clicks.
 */
package com.fenvozo.glass;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Channel matcher for the Sports tab.
 *
 * Walks the sports EPG index for programmes whose text contains BOTH teams of
 * the selected event within the broadcast window, maps those programmes to
 * provider channels through the sports channel map, adds provider channels
 * whose own names carry the teams, and shows a picker sorted by score.
 *
 * Matching logic:
 *   1. Derive team keywords from home/away team fields (or split the event title).
 *   2. Build an in-memory index of CURRENT & UPCOMING sports EPG entries.
 *   3. Map matching EPG keys to provider streams through the sports channel map.
 *   4. Label guide matches as LIVE or with their start time.
 *   5. Show the picker dialog sorted by score, limited to the top matches.
 */
public class SportsChannelMatcher {

    static final String TAG = "SportsChannelMatcher";

    /**
     * Caps the rows that the free-text search and the no-match suggestion list add from the whole
     * channel list. When the cap is reached, the search subtitle gets a trailing "+".
     */
    static final int MAX_SEARCH_ROWS = 120;

    /** Max results shown in the picker list (rest reachable via the filter box). */
    static final int MAX_RESULTS = 60;

    /** Tokens that carry no identity when matching channel/team names. */
    static final java.util.Set<String> STOP_WORDS = new java.util.HashSet<String>();
    /**
     * Case-insensitive separator between two team names. It needs whitespace on both sides, so
     * "x", "at" or "-" inside a word never splits it: "Arsenal vs. Chelsea" splits into "Arsenal"
     * and "Chelsea", while "Saint-Etienne" stays whole.
     */
    static final java.util.regex.Pattern TEAM_SPLIT = java.util.regex.Pattern.compile(
            "(?i)\\s+(?:vs\\.?|v\\.?|versus|x|@|at|-|\u2013|\u2014)\\s+");
    /**
     * Runs of anything other than Unicode letters or digits; callers replace each run with one
     * space to get a plain word sequence.
     */
    static final java.util.regex.Pattern NON_WORD =
            java.util.regex.Pattern.compile("[^\\p{L}\\p{N}]+");

    static {
        // Used only by teamKeys, so that a generic word is never chosen as a team's distinctive
        // key. For the normalized name "manchester united", "united" is skipped and "manchester"
        // becomes the key.
        String[] sw = {"united", "city", "club", "real", "sporting", "athletic", "atletico",
                "athletico", "team", "the", "and", "del", "los", "las", "fc", "cf", "sc",
                "afc", "ac", "as", "cd", "ud", "rc", "sv", "fk", "bk", "if", "state",
                "university", "college", "new", "san", "saint", "north", "south", "east",
                "west", "women", "men", "u21", "u23", "u19", "reserves", "national",
                "county", "town", "rovers", "wanderers", "olympique", "racing", "deportivo",
                "club", "sport", "sports", "de", "la", "le", "les", "di", "da", "do", "al"};
        // Adding to a HashSet ignores repeated entries, so a word listed twice is stored once.
        for (String s : sw) STOP_WORDS.add(s);
    }

    /** One entry of the sports EPG index (path A). */
    static class EpgEntry {
        /**
         * Looked up in the sports map to find the provider stream ids that air this entry.
         */
        String key;       // sports EPG key (for the channel map lookup)
        long start;       // epoch seconds
        long stop;        // epoch seconds
        String title;     // original programme title (for display)
        /**
         * Padded with one space at each end, so a whole-word test for " key " also hits the first
         * and last word.
         */
        String hay;       // " normalized title + description " for matching
    }

    /** Keys of a selected sports event, built once per matching pass. */
    static class EventKeys {
        /**
         * The full name comes first and the distinctive word last; eventKeys compares the last
         * element of home and away.
         */
        List<String> home; // full team name, then its most distinctive word
        List<String> away;
        String title;      // single-title fallback key (null when unavailable)
        /**
         * True only when both home and away have at least one key; otherwise the single title key
         * is used.
         */
        boolean twoTeams;  // both team key sets available

        /**
         * With neither two team key sets nor a title key there is nothing to match, and
         * findMatches returns an empty list.
         */
        boolean valid() {
            return twoTeams || title != null;
        }

        /** Strict match on a normalized "hay" text. */
        boolean matches(String hay) {
            // Needs one home key and one away key, each as a whole word or phrase. For example, "
            // arsenal v chelsea live " matches home ["arsenal"] and away ["chelsea"], and a
            // two-word key such as "aston villa" must appear as that exact phrase. Without teams,
            // the whole normalized title must appear as a phrase.
            if (twoTeams) {
                return anyWord(hay, home) && anyWord(hay, away);
            }
            return title != null && hay.contains(" " + title + " ");
        }

        /** Cheap substring pre-filter before splitting rows into tokens. */
        boolean maybeIn(String normalizedName) {
            // A plain substring test with no word boundaries, so it can pass names that matches
            // later rejects. findMatches runs it first so that norm() is built only for the few
            // channels that pass.
            if (twoTeams) {
                return anySub(normalizedName, home) && anySub(normalizedName, away);
            }
            return title != null && normalizedName.contains(title);
        }

        static boolean anyWord(String hay, List<String> keys) {
            // An empty key list returns false, so a side with no keys can never match.
            for (String k : keys) {
                if (hay.contains(" " + k + " ")) return true;
            }
            return false;
        }

        static boolean anySub(String normalizedName, List<String> keys) {
            for (String k : keys) {
                if (normalizedName.contains(k)) return true;
            }
            return false;
        }
    }

    /** Letters and digits only: "bein sports 1" -> "beinsports1". */
    static String alnumOf(String lower) {
        // Character.isLetterOrDigit also keeps non-ASCII letters and digits; only separators and
        // punctuation are dropped.
        StringBuilder sb = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (Character.isLetterOrDigit(c)) sb.append(c);
        }
        return sb.toString();
    }

    /** Cached in-memory EPG entry list + the file signature it was built from. */
    static List<EpgEntry> epgIndex = null;
    /**
     * Signature of the file the index was built from: last-modified time XOR length. A changed
     * signature forces a rebuild, and 0 together with a null index means nothing is cached.
     */
    static long epgIndexStamp = 0;

    /** Drop the in-memory EPG index so the next search re-reads the file. */
    public static synchronized void invalidateEpgIndex() {
        // Both fields are reset together under the class lock used by getEpgIndex, so a rebuild in
        // progress cannot be half-cleared.
        epgIndex = null;
        epgIndexStamp = 0;
    }

    /** Live provider channels already loaded once, reused for instant searches. */
    static volatile List<ChannelInfo> channelSnapshot;
    /**
     * Both fields are volatile, so any thread sees a list published by the loader without taking
     * SNAPSHOT_LOCK; the lock only serializes the database read.
     */
    static volatile long snapshotAt;
    static final Object SNAPSHOT_LOCK = new Object();
    /**
     * 30 minutes, which is 1,800,000 ms.
     */
    static final long SNAPSHOT_TTL_MS = 30 * 60 * 1000L;

    /**
     * Set on click and cleared by ShowResult on the main thread. A click within 15 seconds of a
     * pending one is dropped; after that a new click proceeds even if the first search never
     * reported back.
     */
    static volatile boolean matchPending;
    static volatile long matchStartedAt;

    /** Ignore a second channel open while a previous one is still
     *  locating/launching the player or was started very recently. */
    static volatile boolean playPending;
    /**
     * Time of the last open, stamped when it starts and again when PlayLaunch finishes, so the
     * 3-second debounce counts from the later of the two.
     */
    static volatile long lastPlayAt;
    static final long PLAY_DEBOUNCE_MS = 3000L;

    /**
     * Preload the channel snapshot on a background thread so the first user
     * search is fast.
     */
    public static void prewarm() {
        // Does nothing while the snapshot is fresh. Otherwise getChannelSnapshot runs on a
        // low-priority background thread, where the database read is allowed; on the main thread
        // it would only return the cache.
        if (channelSnapshot != null
                && System.currentTimeMillis() - snapshotAt < SNAPSHOT_TTL_MS) return;
        Thread t = new Thread(new PrewarmRunnable(), "sports-prewarm");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Entry point — called when a sports event is clicked.
     * Callers that pass only a String get an event with no times/teams.
     */
    public static void onSportsEventClicked(final Activity activity, final String eventString) {
        // A null string becomes "", so the fallback event always has a non-null strEvent for the
        // title split and the dialogs.
        String title = eventString == null ? "" : eventString;
        SportsEvent fallback = new SportsEvent();
        fallback.strEvent = title.trim();
        onSportsEventClicked(activity, fallback);
    }

    /**
     * Entry point — called when a sports event row is clicked (SportsEvent overload).
     */
    public static void onSportsEventClicked(final Activity activity, final SportsEvent event) {
        // A finishing activity can no longer show dialogs, so the search is never started for it.
        if (activity == null || activity.isFinishing()) return;
        if (event == null) return;

        long now = System.currentTimeMillis();
        // A second click within 15,000 ms of a pending search is ignored. For example, clicks at
        // t=0 and t=4 s start one search, while a click at t=16 s starts another even if the first
        // is still running.
        if (matchPending && now - matchStartedAt < 15_000) return;
        matchPending = true;
        matchStartedAt = now;
        Log.d(TAG, "Sports event clicked: " + event.strEvent);

        // May be null if the dialog could not be shown; ShowResult checks for null before
        // dismissing.
        final Dialog loading = showLoading(activity, "Finding channels for\n" + event.strEvent);

        // The channel list is passed as null, so the worker loads the snapshot on its own thread
        // rather than on the main thread.
        new Thread(new MatchWorker(activity, event, null, loading), "sports-match").start();
    }

    /** Same as onSportsEventClicked(Activity, String). */
    public static void showChannelPicker(final Activity activity, final String eventString) {
        onSportsEventClicked(activity, eventString);
    }

    /**
     * Reads (and caches for SNAPSHOT_TTL_MS) the provider channel list. The
     * sports search box uses this snapshot so channel/category lookups do not
     * hit Realm on every keystroke.
     */
    public static List<ChannelInfo> getChannelSnapshot() {
        // Reads the volatile field once into a local, so the freshness check and the returned
        // value refer to the same list.
        List<ChannelInfo> cached = channelSnapshot;
        if (cached != null && System.currentTimeMillis() - snapshotAt < SNAPSHOT_TTL_MS) return cached;
        // On the main thread never read the database: return what is cached (or nothing).
        if (RealmBg.onMainThread()) {
            // A new empty list is returned when nothing is cached, and callers treat it as no
            // channels; the main thread never waits on SNAPSHOT_LOCK.
            return cached != null ? cached : new ArrayList<ChannelInfo>();
        }
        synchronized (SNAPSHOT_LOCK) {
            // Re-checks inside the lock, so concurrent callers such as prewarm and a match worker
            // do the database read only once; the second caller gets the list the first one
            // stored.
            cached = channelSnapshot;
            if (cached != null && System.currentTimeMillis() - snapshotAt < SNAPSHOT_TTL_MS) return cached;

            List<ChannelInfo> list = new ArrayList<ChannelInfo>();
            // Each row holds the getter results in the order named: index 0 is the stream id, 1
            // the name, 2 the category name and 3 the category id.
            List<Object[]> rows = RealmBg.readChannels(
                    "getStream_id", "getName", "getCategory_name", "getCategory_id");
            for (Object[] row : rows) {
                String streamId = (String) row[0];
                String name = (String) row[1];
                // Rows without a name, or with a missing, empty or "-1" stream id, cannot be
                // played or looked up by id, so they are left out.
                if (name == null || streamId == null || streamId.isEmpty() || "-1".equals(streamId)) continue;

                ChannelInfo ci = new ChannelInfo();
                ci.name = name;
                ci.streamId = streamId;
                ci.categoryName = (String) row[2];
                ci.categoryId = (String) row[3];
                // lower, alnum and search are computed once here, so later matching and
                // per-keystroke filtering are plain substring tests on stored strings.
                ci.lower = ExternalEpgManager.normalizeText(name);
                ci.alnum = alnumOf(ci.lower);
                ci.search = ci.categoryName != null
                        ? ci.lower + " " + ExternalEpgManager.normalizeText(ci.categoryName) : ci.lower;
                list.add(ci);
            }
            // Only a non-empty list is cached. An empty read is returned but retried on the next
            // call instead of being kept for 30 minutes.
            if (!list.isEmpty()) {
                channelSnapshot = list;
                snapshotAt = System.currentTimeMillis();
            }
            return list;
        }
    }

    /** True when either text contains the normalized filter. */
    static boolean matchesFilter(String primary, String secondary, String normalizedQuery) {
        // Both texts are normalized on every call. The query must already be normalized and
        // trimmed by the caller, as DialogSearchWatcher does.
        if (ExternalEpgManager.normalizeText(primary).contains(normalizedQuery)) return true;
        return secondary != null
                && ExternalEpgManager.normalizeText(secondary).contains(normalizedQuery);
    }

    /**
     * The in-memory sports EPG index: entries of the sports EPG file that have
     * not ended yet. Rebuilt only when the file changes.
     */
    static synchronized List<EpgEntry> getEpgIndex(Context context) {
        // A missing file yields a new empty list and leaves the cached index and stamp untouched.
        File f = new File(context.getFilesDir(), "external_epg_sports.tsv");
        if (!f.exists()) return new ArrayList<EpgEntry>();
        long stamp = f.lastModified() ^ f.length();
        // The cached list is reused only when the file's last-modified time and length give the
        // same signature.
        if (epgIndex != null && epgIndexStamp == stamp) return epgIndex;

        List<EpgEntry> out = new ArrayList<EpgEntry>();
        long nowSec = System.currentTimeMillis() / 1000L;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), StandardCharsets.UTF_8), 65536);
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit -1 keeps trailing empty fields. A line holds key, start, stop and
                // title, optionally followed by a description; lines with fewer than four fields
                // are skipped.
                String[] parts = line.split("\t", -1);
                if (parts.length < 4) continue;
                EpgEntry e = new EpgEntry();
                e.key = parts[0];
                try {
                    e.start = Long.parseLong(parts[1]);
                    e.stop = Long.parseLong(parts[2]);
                } catch (NumberFormatException nfe) { continue; }
                // Entries that have already ended when the index is built are dropped. Entries
                // that end later stay until the file changes; findMatches filters them again by
                // its time window.
                if (e.stop <= nowSec) continue;
                e.title = parts[3];
                String desc = parts.length > 4 ? parts[4] : "";
                // Title and description pass through the same normalizeText and NON_WORD steps as
                // the team keys, so both sides compare alike. For example, "Arsenal-Chelsea!"
                // becomes space-separated words with a space at each end.
                e.hay = " " + NON_WORD.matcher(ExternalEpgManager.normalizeText(e.title + " " + desc))
                        .replaceAll(" ").trim() + " ";
                out.add(e);
            }
            reader.close();
        } catch (Exception e) {
            Log.e(TAG, "Error reading sports EPG index", e);
        }
        epgIndex = out;
        epgIndexStamp = stamp;
        return out;
    }

    /** Normalized, space-separated words of a text. */
    static String normWords(String s) {
        // The same word form used for hay and norm(), without the padding spaces.
        return NON_WORD.matcher(ExternalEpgManager.normalizeText(s)).replaceAll(" ").trim();
    }

    /** Match keys for one team: the full name + its most specific word. */
    static List<String> teamKeys(String team) {
        // Two passes from the last word backwards: first for a word of at least four letters that
        // is not a stop word, then for one of at least three. For the normalized name "aston
        // villa", the keys are ["aston villa", "villa"]. For "psg", "psg" is both the full name
        // and the special word, so it is added once. An empty name gives no keys.
        List<String> keys = new ArrayList<String>();
        String norm = normWords(team);
        if (norm.isEmpty()) return keys;
        String[] words = norm.split(" ");
        String special = null;
        // Prefer a distinctive long word from the end.
        for (int i = words.length - 1; i >= 0 && special == null; i--) {
            if (words[i].length() >= 4 && !STOP_WORDS.contains(words[i])) special = words[i];
        }
        for (int i = words.length - 1; i >= 0 && special == null; i--) {
            if (words[i].length() >= 3 && !STOP_WORDS.contains(words[i])) special = words[i];
        }
        // A full name shorter than three characters is not used as a key; the distinctive word,
        // when found, is always added last.
        if (norm.length() >= 3) keys.add(norm);
        if (special != null && !keys.contains(special)) keys.add(special);
        return keys;
    }

    /** Builds the match keys of a sports event (team keys, or title fallback). */
    static EventKeys eventKeys(SportsEvent event) {
        // teams[1] is empty for a title with no separator, and teamKeys then returns no away keys.
        String[] teams = splitTeams(event);
        EventKeys ek = new EventKeys();
        ek.home = teamKeys(teams[0]);
        ek.away = teamKeys(teams[1]);
        // Both sides end in the same key word: match on the full names only.
        if (!ek.home.isEmpty() && !ek.away.isEmpty()
                && ek.home.get(ek.home.size() - 1).equals(ek.away.get(ek.away.size() - 1))) {
            // For example, "manchester united" and "manchester city" both reduce to "manchester".
            // That shared key would match any game involving either club, so each side keeps only
            // its full normalized name.
            ek.home = new ArrayList<String>(java.util.Collections.singletonList(normWords(teams[0])));
            ek.away = new ArrayList<String>(java.util.Collections.singletonList(normWords(teams[1])));
        }
        ek.twoTeams = !ek.home.isEmpty() && !ek.away.isEmpty();
        if (!ek.twoTeams) {
            // Without two teams, the event title (or the home text when the title is empty)
            // becomes one phrase key. Titles shorter than six characters leave the keys invalid,
            // so no matching is done.
            String title = normWords(event.strEvent != null && !event.strEvent.isEmpty()
                    ? event.strEvent : teams[0]);
            if (title.length() >= 6) ek.title = title;
        }
        return ek;
    }

    /**
     * Extract {homeTeam, awayTeam} for an event. Prefer the explicit team
     * fields; fall back to parsing the event title. Returns {home, away}; the
     * away entry may be empty for a single-title fallback event.
     */
    static String[] splitTeams(SportsEvent event) {
        // Explicit team fields win only when both are non-empty after trimming; otherwise the
        // title is parsed.
        String home = event.strHomeTeam != null ? event.strHomeTeam.trim() : "";
        String away = event.strAwayTeam != null ? event.strAwayTeam.trim() : "";
        if (!home.isEmpty() && !away.isEmpty()) return new String[] {home, away};

        String title = event.strEvent != null ? event.strEvent.trim() : "";
        // Removes parenthesized parts and a trailing time with optional "@" and am/pm. For
        // example, "Arsenal vs Chelsea (EPL) 19:45" becomes "Arsenal vs Chelsea".
        String s = title.replaceAll("\\(.*?\\)", " ")
                .replaceAll("(?i)\\s@?\\s*\\d{1,2}[:.]\\d{2}\\s*(am|pm)?\\s*$", "").trim();
        // A league prefix ("EPL: Arsenal vs Chelsea") must not fuse with team one.
        int colon = s.lastIndexOf(':');
        // The text is cut only when what follows the last colon has more than three characters and
        // itself contains a team separator. "EPL: Arsenal vs Chelsea" becomes "Arsenal vs
        // Chelsea", while "Race: Final" stays whole.
        if (colon > 0 && colon < s.length() - 3
                && TEAM_SPLIT.matcher(s.substring(colon + 1)).find()) {
            s = s.substring(colon + 1).trim();
        }
        // The limit 2 splits at the first separator only, so any later separator stays inside the
        // away name.
        String[] parts = TEAM_SPLIT.split(s, 2);
        if (parts.length == 2 && !parts[0].trim().isEmpty() && !parts[1].trim().isEmpty()) {
            return new String[] {parts[0].trim(), parts[1].trim()};
        }
        // No usable split: the whole cleaned title becomes the home text and the away text is
        // empty.
        return new String[] {s, ""};
    }

    /**
     * Three letters per month, so indexOf / 3 + 1 gives the month number: "mar" is at index 6, and
     * 6 / 3 + 1 = 3.
     */
    static final String MONTHS = "janfebmaraprmayjunjulaugsepoctnovdec";
    /**
     * The group captures the whole month word, including its long form; the trailing \b stops
     * "mayor" from counting as "may".
     */
    static final String MONTH_WORD =
            "(jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|june?|july?|aug(?:ust)?|"
                    + "sept?(?:ember)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\\b";
    /**
     * Year first, only for years starting with 20, such as "2026-07-22" or "2026/7/22".
     */
    static final java.util.regex.Pattern DATE_YMD =
            java.util.regex.Pattern.compile("(20\\d{2})[-/.](\\d{1,2})[-/.](\\d{1,2})");
    /**
     * The lookbehind stops a match from starting in the middle of a longer number. The first two
     * fields stay ambiguous between day-month and month-day order.
     */
    static final java.util.regex.Pattern DATE_DMY =
            java.util.regex.Pattern.compile("(?<!\\d)(\\d{1,2})[-/.](\\d{1,2})[-/.](20\\d{2})");
    /**
     * Day then month name, with an optional ordinal suffix, such as "22nd July" or "3 Sep".
     */
    static final java.util.regex.Pattern DATE_DAY_MON =
            java.util.regex.Pattern.compile(
                    "(?i)(?<!\\d)(\\d{1,2})(?:st|nd|rd|th)?\\s+" + MONTH_WORD);
    /**
     * Month name then day, with an optional dot, such as "Jul. 22"; the lookahead stops a match on
     * the first digits of a longer number.
     */
    static final java.util.regex.Pattern DATE_MON_DAY =
            java.util.regex.Pattern.compile(
                    "(?i)\\b" + MONTH_WORD + "\\.?\\s+(\\d{1,2})(?!\\d)");

    /** "HH:mm" of an epoch-seconds time in the local timezone. */
    static String timeLabel(long epochSec) {
        // A new SimpleDateFormat is made on each call because that class must not be shared across
        // threads, and this is called from worker threads.
        return new java.text.SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(new java.util.Date(epochSec * 1000L));
    }

    /**
     * True when a channel title carrying a DATE (recordings/rebroadcasts look
     * like "MATCH 22/07/2026 19:45") fits the event's date. Names without a
     * date pass.
     */
    static boolean dateFits(String name, long startSec) {
        // The year of the event start in UTC is used for the day-month forms, which carry no year
        // of their own.
        java.util.Calendar utc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(startSec * 1000L);
        int year = utc.get(java.util.Calendar.YEAR);
        // Any date that fits returns true at once. found records that at least one date was seen
        // and none fitted, which rejects the name.
        boolean found = false;
        java.util.regex.Matcher m = DATE_YMD.matcher(name);
        while (m.find()) {
            if (near(startSec, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)))) return true;
            found = true;
        }
        m = DATE_DMY.matcher(name);
        while (m.find()) {
            int a = Integer.parseInt(m.group(1)), b = Integer.parseInt(m.group(2));
            int y = Integer.parseInt(m.group(3));
            // Numeric dates are tried both ways: "07/08/2026" is accepted for 7 August or 8 July.
            if (near(startSec, y, b, a) || near(startSec, y, a, b)) return true; // DMY, MDY
            found = true;
        }
        m = DATE_DAY_MON.matcher(name);
        while (m.find()) {
            // The first three letters select the month: "September" gives "sep" at index 24, and
            // 24 / 3 + 1 = 9.
            int mon = MONTHS.indexOf(m.group(2).substring(0, 3).toLowerCase(Locale.US)) / 3 + 1;
            if (near(startSec, year, mon, Integer.parseInt(m.group(1)))) return true;
            found = true;
        }
        m = DATE_MON_DAY.matcher(name);
        while (m.find()) {
            int mon = MONTHS.indexOf(m.group(1).substring(0, 3).toLowerCase(Locale.US)) / 3 + 1;
            if (near(startSec, year, mon, Integer.parseInt(m.group(2)))) return true;
            found = true;
        }
        // A name with no date of any of the four forms passes; a name whose dates all missed
        // fails.
        return !found; // no date in the name: keep
    }

    static boolean near(long startSec, int year, int month, int day) {
        // Impossible month or day numbers are rejected. Calendar is lenient by default, so "31/06"
        // becomes 1 July rather than failing.
        if (month < 1 || month > 12 || day < 1 || day > 31) return false;
        java.util.Calendar utc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(year, month - 1, day, 12, 0, 0);
        // Compares noon UTC of the named date with the event start, allowing 36 hours. For a start
        // on 22 July at 19:45 UTC, noon on the 22nd is 7.75 h away and noon on the 21st is 31.75 h
        // away, so both fit; noon on the 20th is 55.75 h away and does not.
        return Math.abs(utc.getTimeInMillis() / 1000L - startSec) <= 36L * 3600L;
    }

    /**
     * Sports EPG key -> provider stream ids, read from the sports channel map
     * file, or built from the stream map when that file does not exist.
     */
    static Map<String, List<String>> sportsMap;
    /**
     * Signature of the sports map file (last-modified XOR length), or 0 when the file is absent.
     * While it stays absent, the map inverted from the stream map is cached under 0 and is not
     * rebuilt.
     */
    static long sportsMapStamp;

    /**
     * Class-synchronized, so concurrent match workers build the map once and share the cached
     * instance.
     */
    static synchronized Map<String, List<String>> getSportsMap(Context context) {
        File f = new File(context.getFilesDir(), "external_epg_sports_map.tsv");
        long stamp = f.exists() ? f.lastModified() ^ f.length() : 0;
        if (sportsMap != null && sportsMapStamp == stamp) return sportsMap;
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        if (stamp != 0) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(f), StandardCharsets.UTF_8), 65536);
                String line;
                while ((line = reader.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    // Each line is "key<TAB>stream id". A line without a tab, or starting with
                    // one, has no key and is skipped. Everything after the first tab is the stream
                    // id.
                    if (tab <= 0) continue;
                    String key = line.substring(0, tab);
                    List<String> ids = map.get(key);
                    if (ids == null) {
                        ids = new ArrayList<String>(2);
                        map.put(key, ids);
                    }
                    // Repeated keys collect their stream ids in file order, so one guide key can
                    // point to several provider streams.
                    ids.add(line.substring(tab + 1));
                }
                reader.close();
            } catch (Exception e) {
                Log.e(TAG, "Error reading sports EPG map", e);
            }
        } else {
            // No sports map file: invert the stream map (stream id -> EPG key).
            for (Map.Entry<String, String> e : ExternalEpgManager.getStreamMap(context).entrySet()) {
                List<String> ids = map.get(e.getValue());
                if (ids == null) { ids = new ArrayList<String>(2); map.put(e.getValue(), ids); }
                ids.add(e.getKey());
            }
        }
        sportsMap = map;
        sportsMapStamp = stamp;
        return map;
    }

    /**
     * Find channels broadcasting the given sports event, best score first.
     */
    public static List<ChannelMatch> findMatches(
            Context context, SportsEvent event, List<ChannelInfo> allChannels) {
        List<ChannelMatch> results = new ArrayList<ChannelMatch>();
        EventKeys ek = eventKeys(event);
        // With no usable keys, nothing is read from the guide or the channel list.
        if (!ek.valid()) return results;

        Map<String, ChannelMatch> matchMap = new HashMap<String, ChannelMatch>();
        Map<String, ChannelInfo> chMap = new HashMap<String, ChannelInfo>();
        // Indexed by stream id for the guide path. If two channels share an id, the later one
        // wins.
        for (ChannelInfo ci : allChannels) chMap.put(ci.streamId, ci);

        long nowSec = System.currentTimeMillis() / 1000L;
        long lo, hi;
        // With a known start, the window runs from 30 minutes before to 3 hours after it: a 20:00
        // kickoff gives 19:30 to 23:00.
        if (event.startEpoch > 0) {
            lo = event.startEpoch - 30 * 60;
            hi = event.startEpoch + 180 * 60;
        } else {
            lo = nowSec - 180 * 60;
            hi = nowSec + 24 * 3600; // no start time: from 3 h ago to 24 h ahead
        }

        Map<String, List<String>> sportsMap = getSportsMap(context);

        // Path A — walk the guide index for events carrying BOTH teams and keep
        // the mapped streams that are in the channel list.
        for (EpgEntry e : getEpgIndex(context)) {
            // Any overlap with the window is enough. An entry ending exactly at lo or starting
            // exactly at hi is left out.
            if (e.stop <= lo || e.start >= hi) continue;
            if (!ek.matches(e.hay)) continue;
            List<String> streamIds = sportsMap.get(e.key);
            if (streamIds == null) continue;
            // Live means the entry has started and has not ended, judged by the current time
            // rather than the event's start.
            boolean live = e.start <= nowSec && e.stop > nowSec;
            String reason = (live ? "LIVE on guide: " : "Guide " + timeLabel(e.start) + ": ") + e.title;
            for (String streamId : streamIds) {
                ChannelInfo ci = chMap.get(streamId);
                // Streams missing from the channel list are skipped. The first guide entry to
                // claim a stream keeps it, whether or not a later entry is live.
                if (ci == null || matchMap.containsKey(streamId)) continue;
                ChannelMatch m = new ChannelMatch(ci.name, ci.streamId, ci.categoryName,
                        live ? 120 : 110);
                m.categoryId = ci.categoryId;
                m.reason = reason;
                matchMap.put(streamId, m);
            }
        }

        // Path B — provider channels whose own names carry the event's teams
        // (or title).
        for (ChannelInfo ci : allChannels) {
            // The cheap substring test on lower runs before the whole-word test on norm(), so
            // norm() is built only for likely names.
            if (!ek.maybeIn(ci.lower)) continue;
            if (!ek.matches(ci.norm())) continue;
            // Recordings/rebroadcasts usually name a date inside the channel
            // name ("MATCH 22/07/2026 19:45"). A dated title must agree with
            // the event's date.
            if (event.startEpoch > 0 && !dateFits(ci.name, event.startEpoch)) continue;
            ChannelMatch existing = matchMap.get(ci.streamId);
            // A stream already found through the guide is confirmed by its name rather than added
            // twice.
            if (existing != null) { existing.score += 5; continue; }
            ChannelMatch m = new ChannelMatch(ci.name, ci.streamId, ci.categoryName, 100);
            m.categoryId = ci.categoryId;
            m.reason = "Event channel";
            matchMap.put(ci.streamId, m);
        }

        results.addAll(matchMap.values());

        Collections.sort(results, new Comparator<ChannelMatch>() {
            @Override
            public int compare(ChannelMatch a, ChannelMatch b) {
                // Subtracting scores cannot overflow at these small values; equal scores fall back
                // to case-insensitive name order.
                if (a.score != b.score) return b.score - a.score; // higher score first
                return a.name.compareToIgnoreCase(b.name);
            }
        });

        if (results.size() > MAX_RESULTS) {
            // The sublist is copied into a new list, so the result no longer depends on the longer
            // list it was cut from.
            results = new ArrayList<ChannelMatch>(results.subList(0, MAX_RESULTS));
        }

        // "Now playing" subtitle for the top results not already live on the guide.
        for (int i = 0, n = Math.min(results.size(), MAX_RESULTS); i < n; i++) {
            ChannelMatch m = results.get(i);
            // Entries live on the guide already show their programme in the reason. The others get
            // the stream's current programme title, if any.
            if (m.reason != null && m.reason.startsWith("LIVE on guide")) continue;
            String np = ExternalEpgManager.getNowPlayingTitle(context, m.streamId);
            if (np != null && !np.isEmpty()) m.nowPlaying = np;
        }
        return results;
    }

    // ================================================================
    //  CHANNEL SEARCH ONLY
    // ================================================================

    public static List<ChannelMatch> matchChannels(Context context, String eventName) {
        // Only the title is set, so the teams come from splitting it. The channel snapshot is read
        // in the calling thread, which on the main thread means the cache or an empty list.
        SportsEvent fallback = new SportsEvent();
        fallback.strEvent = eventName == null ? "" : eventName;
        return findMatches(context, fallback, getChannelSnapshot());
    }

    // ================================================================
    //  LOADING + PICKER
    // ================================================================

    static Dialog showLoading(Activity activity, String message) {
        // Any failure while building or showing the dialog returns null instead of throwing.
        // playChannel and the click handler pass that null on, and the workers check it before
        // dismissing.
        try {
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            int pad = dp2px(activity, 18);
            layout.setPadding(pad, pad, pad, pad);
            // The named drawable is used when the app has one; otherwise a flat dark colour fills
            // the layout.
            applyBackground(activity, layout, "round_dlg_bg", "#ff1c1f26");

            ProgressBar bar = new ProgressBar(activity);
            bar.setIndeterminate(true);
            layout.addView(bar, new LinearLayout.LayoutParams(dp2px(activity, 32), dp2px(activity, 32)));

            TextView text = new TextView(activity);
            text.setText(message);
            text.setTextColor(Color.WHITE);
            text.setTextSize(14);
            text.setPadding(dp2px(activity, 14), 0, 0, 0);
            layout.addView(text);

            dialog.setContentView(layout);
            if (dialog.getWindow() != null) {
                // A transparent window background lets the layout's own drawable, with its rounded
                // shape, show alone.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            }
            // Back dismisses only this dialog. The worker keeps running and its result is still
            // delivered and shown when the activity is alive.
            dialog.setCancelable(true);
            dialog.show();
            return dialog;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Looks up a drawable by name at runtime; an id of 0 means no such resource, and any lookup
     * exception also falls through to the parsed fallback colour.
     */
    static void applyBackground(Activity activity, View view, String drawableName, String fallbackColor) {
        try {
            int resId = activity.getResources().getIdentifier(drawableName, "drawable", activity.getPackageName());
            if (resId != 0) {
                view.setBackgroundResource(resId);
                return;
            }
        } catch (Exception ignored) {}
        view.setBackgroundColor(Color.parseColor(fallbackColor));
    }

    /**
     * Builds views, so it must run on the main thread, as ShowResult does. Layout from top to
     * bottom: title, subtitle, divider, search box, scrolling button list, Cancel.
     */
    static void showPicker(Activity activity, SportsEvent event, List<ChannelMatch> matches, List<ChannelInfo> search) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp2px(activity, 18);
        root.setPadding(pad, pad, pad, pad);
        applyBackground(activity, root, "round_dlg_bg", "#ff1c1f26");

        // Event title with local time for clarity ("Aston Villa vs Wolves  •  18:00")
        TextView title = new TextView(activity);
        String timeSuffix = event.startEpoch > 0 ? "  •  " + event.getLocalTime() : "";
        title.setText(event.strEvent + timeSuffix);
        title.setTextSize(16);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(title);

        List<ChannelMatch> listToShow;
        String subtitleText;

        // With no matches, the list offers sports, PPV and event channels instead, and the search
        // box can still reach any channel.
        if (!matches.isEmpty()) {
            int count = matches.size();
            subtitleText = count + " channel" + (count == 1 ? "" : "s") + " found — pick the one you want";
            listToShow = matches;
        } else {
            listToShow = sportsSuggestions(search);
            subtitleText = "No channel found for this event. Search any channel below.";
        }

        // Subtitle line
        TextView subtitle = new TextView(activity);
        subtitle.setText(subtitleText);
        subtitle.setTextSize(12);
        subtitle.setTextColor(Color.parseColor("#ffb9a8e0"));
        subtitle.setGravity(Gravity.CENTER_HORIZONTAL);
        subtitle.setPadding(0, dp2px(activity, 4), 0, 0);
        root.addView(subtitle);

        View divider = new View(activity);
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp2px(activity, 1));
        divLp.setMargins(0, dp2px(activity, 8), 0, dp2px(activity, 10));
        divider.setLayoutParams(divLp);
        divider.setBackgroundColor(Color.parseColor("#ff444444"));
        root.addView(divider);

        // ── Search box over all channels ──
        final EditText editSearch = new EditText(activity);
        editSearch.setHint("Search any channel...");
        editSearch.setHintTextColor(Color.parseColor("#ff888888"));
        editSearch.setTextColor(Color.WHITE);
        editSearch.setSingleLine(true);
        editSearch.setPadding(dp2px(activity, 10), dp2px(activity, 6), dp2px(activity, 10), dp2px(activity, 6));
        applyBackground(activity, editSearch, "item_edit_bg", "#ff2a2e39");
        root.addView(editSearch);

        ScrollView sv = new ScrollView(activity);
        // The list area is fixed at 55% of the screen height, so the search box and Cancel stay
        // visible however many rows there are.
        int maxH = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.55f);
        LinearLayout.LayoutParams svlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, maxH);
        svlp.setMargins(0, dp2px(activity, 10), 0, 0);
        sv.setLayoutParams(svlp);
        // Inner container for built buttons (used by the search to rebuild the list).
        final LinearLayout listContainer = new LinearLayout(activity);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        // The first row is remembered so it can take focus after the dialog shows, which gives
        // remote or D-pad users a starting point.
        Button firstBtn = null;
        for (ChannelMatch match : listToShow) {
            Button btn = createChannelButton(activity, match, dialog);
            if (firstBtn == null) firstBtn = btn;
            listContainer.addView(btn);
        }
        sv.addView(listContainer);
        root.addView(sv);

        // The watcher gets the list actually shown, suggestions included, so clearing the search
        // box restores the same rows.
        editSearch.addTextChangedListener(new DialogSearchWatcher(activity, listToShow, search, listContainer, subtitle, subtitleText, dialog));

        Button close = new Button(activity);
        close.setText("Cancel");
        close.setTextColor(Color.WHITE);
        applyBackground(activity, close, "btn_fav_bg", "#ff555555");
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp2px(activity, 40));
        clp.setMargins(0, dp2px(activity, 12), 0, 0);
        close.setLayoutParams(clp);
        close.setOnClickListener(new DismissClick(dialog));
        root.addView(close);

        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            int maxW = dp2px(activity, 520);
            int screenW = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f);
            // Width is the smaller of 520 dp and 92% of the screen width; height wraps the
            // content.
            dialog.getWindow().setLayout(Math.min(maxW, screenW), WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        }
        dialog.show();
        // Focus is requested only after show(), once the buttons are attached to a visible window.
        if (firstBtn != null) firstBtn.requestFocus();
    }

    /** Sports, PPV and event channels offered when nothing matched the event. */
    static List<ChannelMatch> sportsSuggestions(List<ChannelInfo> search) {
        // Scans the snapshot in order and keeps a channel when its category contains "sport",
        // "ppv" or "event", or its name contains "sport". It stops at MAX_SEARCH_ROWS, and every
        // suggestion scores 0.
        List<ChannelMatch> out = new ArrayList<ChannelMatch>();
        if (search == null) return out;
        for (ChannelInfo ci : search) {
            String catName = ci.categoryName != null ? ci.categoryName.toLowerCase(Locale.US) : "";
            String title = ci.name.toLowerCase(Locale.US);
            if (catName.contains("sport") || title.contains("sport")
                    || catName.contains("ppv") || catName.contains("event")) {
                ChannelMatch cm = new ChannelMatch(ci.name, ci.streamId, ci.categoryName, 0);
                cm.categoryId = ci.categoryId;
                out.add(cm);
                if (out.size() >= MAX_SEARCH_ROWS) break;
            }
        }
        return out;
    }

    /**
     * The label is the match text, with its detail on a second line when non-empty. A click
     * dismisses the given dialog and then plays the channel.
     */
    public static Button createChannelButton(final Activity activity, final ChannelMatch match, final Dialog dialog) {
        Button btn = new Button(activity);
        btn.setAllCaps(false);
        StringBuilder label = new StringBuilder(match.toString());
        String detail = match.getDetail();
        if (!detail.isEmpty()) label.append('\n').append(detail);
        btn.setText(label.toString());
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(13);
        btn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        btn.setPadding(dp2px(activity, 12), dp2px(activity, 8), dp2px(activity, 12), dp2px(activity, 8));
        btn.setFocusable(true);
        btn.setClickable(true);
        applyBackground(activity, btn, "btn_fav_bg", "#ff2a2e39");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp2px(activity, 3), 0, dp2px(activity, 3));
        btn.setLayoutParams(lp);
        btn.setOnClickListener(new ChannelClickListener(activity, match, dialog));
        return btn;
    }

    // ================================================================
    //  PLAY — finds channel position and launches stream
    // ================================================================

    /** Index of the item whose stream id equals streamId, or -1. */
    static int indexOfStream(List<?> list, Method getStreamId, String streamId) throws Exception {
        // A linear scan calling the stream id getter on each item by reflection. streamId must be
        // non-null, since equals is called on it.
        if (list == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            if (streamId.equals(getStreamId.invoke(list.get(i)))) return i;
        }
        return -1;
    }
    /**
     * playPending is set here and cleared only by PlayLaunch, so every open ends in exactly one
     * PlayLaunch post from PlayWorker.
     */
    public static void playChannel(final Activity activity, final ChannelMatch match) {
        if (activity == null || match == null) return;
        long now = System.currentTimeMillis();
        // Skip if a previous open is still resolving, OR one was started very
        // recently (guards against a repeated click).
        if (playPending || now - lastPlayAt < PLAY_DEBOUNCE_MS) return;
        playPending = true;
        lastPlayAt = now;
        final Dialog loading = showLoading(activity, "Opening " + match.name + "...");
        new Thread(new PlayWorker(activity, match, loading), "sports-play").start();
    }

    /** True on a TV device; falls back to the leanback feature check. */
    static boolean isTvDevice(Context context) {
        // If the reflective call fails for any reason, including a missing class or method, the
        // leanback system feature decides instead.
        try {
            Class<?> omni = Class.forName("p2.a");
            return (boolean) omni.getMethod("k", Context.class).invoke(null, context);
        } catch (Throwable t) {
            return context.getPackageManager().hasSystemFeature("android.software.leanback");
        }
    }

    /**
     * Resolve the category/channel ADAPTER positions for a match, trying the
     * "all" category first and then the channel's own category. Returns null
     * when the channel is not listed in either.
     */
    static int[] findPosition(Context context, ChannelMatch match) throws Exception {
        // Runs on the PlayWorker thread. The returned pair holds indices into the category list
        // read from the static field r after the reflective calls, and into that category's
        // channel list.
        Class<?> utils = Class.forName("p2.b");
        Object utilsObj = utils.getConstructor(Context.class).newInstance(context);

        Object catBeans = utils.getMethod("j").invoke(utilsObj);
        Class.forName("m2.p").getMethod("a", List.class, Context.class)
                .invoke(null, catBeans, context);
        List<?> categories = (List<?>) Class.forName("com.fenvozo.livestore.apps.LTVApp")
                .getField("r").get(null);
        if (categories == null) return null;

        Class<?> catModel = Class.forName("com.fenvozo.livestore.models.CategoryModel");
        Method getId = catModel.getMethod("getId");
        Method getStreamId = Class.forName("com.fenvozo.livestore.models.EPGChannel")
                .getMethod("getStream_id");
        boolean isProfileEnable = (boolean) utils.getMethod("i").invoke(utilsObj);
        int age = (int) utils.getMethod("u").invoke(utilsObj);

        Object realm = RealmBg.open();
        try {
            Method getChannels = realm.getClass().getMethod("m",
                    catModel, String.class, boolean.class, int.class);
            // "all_id" is tried first, so a channel listed there gets its position in that
            // category. The channel's own category is used only when it is not found there, and a
            // null or empty category id is skipped.
            String[] targetCatIds = { "all_id", match.categoryId };
            for (String targetCatId : targetCatIds) {
                if (targetCatId == null || targetCatId.isEmpty()) continue;
                for (int catIdx = 0; catIdx < categories.size(); catIdx++) {
                    Object cat = categories.get(catIdx);
                    String catId = String.valueOf(getId.invoke(cat));
                    // Category ids are compared case-insensitively. Only the first category with
                    // the target id is searched, and the loop breaks after it whether or not the
                    // stream was found.
                    if (!targetCatId.equalsIgnoreCase(catId)) continue;
                    List<?> channels = (List<?>) getChannels.invoke(
                            realm, cat, "", isProfileEnable, age);
                    int chIdx = indexOfStream(channels, getStreamId, match.streamId);
                    if (chIdx >= 0) return new int[] { catIdx, chIdx };
                    break;
                }
            }
            return null;
        } finally {
            // The handle is closed in finally, so it is released on a found position, on null, and
            // on any reflective exception.
            RealmBg.close(realm);
        }
    }

    /**
     * Rounds to the nearest pixel: 18 dp at density 1.5 is 27 + 0.5, which truncates to 27. A null
     * context assumes density 2.
     */
    private static int dp2px(Context context, float dp) {
        return (int) (context == null ? dp * 2
                : dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Built only by getChannelSnapshot, which fills lower, alnum and search before the object is
     * shared.
     */
    public static class ChannelInfo {
        public String name;
        public String streamId;
        public String categoryName;
        public String categoryId;
        public String lower;

        public String alnum;  // alnumOf(lower)
        public String search; // lower + " " + normalized categoryName
        /** Lazily computed values of clean() and norm(). */
        String clean, norm;

        public String clean() {
            // Computed on first use and kept, so repeated calls do not clean the name again.
            if (clean == null) clean = ExternalEpgManager.cleanChannelName(name);
            return clean;
        }

        public String norm() {
            // Space-padded words of lower, in the same form as EpgEntry.hay, so EventKeys.matches
            // works on channel names too. lower must be set first.
            if (norm == null) norm = " " + NON_WORD.matcher(lower).replaceAll(" ").trim() + " ";
            return norm;
        }
    }

    /**
     * Runs off the main thread and always hands its result to ShowResult on the main thread.
     */
    public static class MatchWorker implements Runnable {
        Activity activity;
        SportsEvent event;
        List<ChannelInfo> channels;
        Dialog loading;

        public MatchWorker(Activity activity, SportsEvent event, List<ChannelInfo> channels, Dialog loading) {
            this.activity = activity;
            this.event = event;
            this.channels = channels;
            this.loading = loading;
        }

        @Override
        public void run() {
            List<ChannelMatch> matches;
            try {
                // A null list means the caller left loading to this thread; the loaded list is
                // also passed on to the picker for its search box.
                if (channels == null) channels = getChannelSnapshot();
                matches = findMatches(activity, event, channels);
            } catch (Throwable t) {
                Log.e(TAG, "Matching failed", t);
                matches = new ArrayList<ChannelMatch>();
            }
            new Handler(Looper.getMainLooper()).post(new ShowResult(activity, event, matches, channels, loading));
        }
    }

    /**
     * Rebuilds the picker's button list on each text change, using the event matches and the full
     * channel list given at construction.
     */
    public static class DialogSearchWatcher implements TextWatcher {
        Activity activity;
        List<ChannelMatch> eventMatches;
        List<ChannelInfo> allChannels;
        LinearLayout listContainer;
        TextView subtitle;
        String defaultSubtitle;
        Dialog dialog;

        public DialogSearchWatcher(Activity activity, List<ChannelMatch> eventMatches, 
                                   List<ChannelInfo> allChannels, LinearLayout listContainer, 
                                   TextView subtitle, String defaultSubtitle, Dialog dialog) {
            this.activity = activity;
            this.eventMatches = eventMatches;
            this.allChannels = allChannels;
            this.listContainer = listContainer;
            this.subtitle = subtitle;
            this.defaultSubtitle = defaultSubtitle;
            this.dialog = dialog;
        }
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (listContainer == null) return;
            // The query is normalized the same way as the channel search strings before substring
            // tests.
            String filter = ExternalEpgManager.normalizeText(s.toString()).trim();
            listContainer.removeAllViews();
            // An empty query restores the original rows and subtitle.
            if (filter.isEmpty()) {
                subtitle.setText(defaultSubtitle);
                for (ChannelMatch match : eventMatches) {
                    listContainer.addView(createChannelButton(activity, match, dialog));
                }
            } else {
                int shown = 0;
                // Event matches that pass the filter are always listed first and counted, but the
                // MAX_SEARCH_ROWS cap is checked only in the channel loop below.
                for (ChannelMatch match : eventMatches) {
                    if (matchesFilter(match.name, match.categoryName, filter)) {
                        listContainer.addView(createChannelButton(activity, match, dialog));
                        shown++;
                    }
                }
                java.util.Set<String> seen = new java.util.HashSet<String>();
                // Streams already listed as event matches are not repeated among the general
                // results.
                for (ChannelMatch match : eventMatches) seen.add(match.streamId);
                if (allChannels != null) {
                    for (ChannelInfo ci : allChannels) {
                        if (shown >= MAX_SEARCH_ROWS) break;
                        if (seen.contains(ci.streamId)) continue;
                        // Uses the precomputed search text (name plus category) when present,
                        // otherwise normalizes both fields on the spot.
                        boolean hit = ci.search != null ? ci.search.contains(filter)
                                : matchesFilter(ci.name, ci.categoryName, filter);
                        if (hit) {
                            ChannelMatch cm = new ChannelMatch(ci.name, ci.streamId, ci.categoryName, 0);
                            cm.categoryId = ci.categoryId;
                            listContainer.addView(createChannelButton(activity, cm, dialog));
                            shown++;
                        }
                    }
                }
                // The "+" appears once the cap stopped the scan, for example "Search results:
                // 120+".
                subtitle.setText(shown == 0
                        ? "No channel matches \"" + s.toString().trim() + "\""
                        : "Search results: " + shown + (shown >= MAX_SEARCH_ROWS ? "+" : ""));
            }
        }
        @Override public void afterTextChanged(Editable s) {}
    }

    public static class DismissClick implements View.OnClickListener {
        Dialog dialog;

        public DismissClick(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            // A failed dismiss, for example after the window is gone, is ignored.
            try { dialog.dismiss(); } catch (Exception ignored) {}
        }
    }

    public static class ChannelClickListener implements View.OnClickListener {
        Activity activity;
        ChannelMatch match;
        Dialog dialog;

        public ChannelClickListener(Activity activity, ChannelMatch match, Dialog dialog) {
            this.activity = activity;
            this.match = match;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            if (dialog != null) {
                // The picker is dismissed before playChannel shows its own loading dialog, so the
                // two never overlap.
                try { dialog.dismiss(); } catch (Exception ignored) {}
            }
            playChannel(activity, match);
        }
    }

    public static class PrewarmRunnable implements Runnable {
        @Override
        public void run() {
            // Loads or reuses the snapshot and logs its size and the time taken.
            long start = System.currentTimeMillis();
            Log.d(TAG, "Channel snapshot ready: " + getChannelSnapshot().size() + " in " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    /**
     * Runs findPosition off the main thread and always posts a PlayLaunch, with a position, a null
     * position or an error message.
     */
    public static class PlayWorker implements Runnable {
        final Activity activity;
        final ChannelMatch channel;
        final Dialog loading;

        public PlayWorker(Activity activity, ChannelMatch channel, Dialog loading) {
            this.activity = activity;
            this.channel = channel;
            this.loading = loading;
        }

        @Override
        public void run() {
            int[] pos = null;
            String err = null;
            try {
                pos = findPosition(activity, channel);
            } catch (Throwable t) {
                Log.e(TAG, "Error locating channel " + channel.name, t);
                // The exception message becomes the error shown to the user. A null position
                // without an error means the channel was not found.
                err = t.getMessage();
            }
            new Handler(Looper.getMainLooper()).post(new PlayLaunch(activity, channel, loading, pos, err));
        }
    }

    public static class PlayLaunch implements Runnable {
        final Activity activity;
        final ChannelMatch channel;
        final Dialog loading;
        final int[] pos;
        final String error;

        public PlayLaunch(Activity activity, ChannelMatch channel, Dialog loading, int[] pos, String error) {
            this.activity = activity;
            this.channel = channel;
            this.loading = loading;
            this.pos = pos;
            this.error = error;
        }

        @Override
        public void run() {
            // The flag is cleared and lastPlayAt restamped before any early return, so later opens
            // are never blocked for good.
            playPending = false;
            lastPlayAt = System.currentTimeMillis();
            if (loading != null) {
                try { loading.dismiss(); } catch (Exception ignored) {}
            }

            // Cleanup above still runs when the activity is finishing; only the toast and launch
            // are skipped.
            if (activity.isFinishing()) return;
            if (error != null) {
                Toast.makeText(activity, "Unable to open channel: " + error, Toast.LENGTH_SHORT).show();
                return;
            }
            // Not found in the "all" category or in its own category, so it is reported as hidden
            // or locked in the playlist.
            if (pos == null) {
                Toast.makeText(activity, channel.name + " is hidden or locked in your playlist settings.", Toast.LENGTH_LONG).show();
                return;
            }

            try {
                Class<?> utils = Class.forName("p2.b");
                Object utilsObj = utils.getConstructor(Context.class).newInstance(activity);
                // Before the activity starts, the category index is passed to method U and the
                // channel index to method V on a new instance.
                utils.getMethod("U", int.class).invoke(utilsObj, pos[0]);
                utils.getMethod("V", int.class).invoke(utilsObj, pos[1]);

                boolean isTv = isTvDevice(activity);
                // The TV check picks between the two live activity classes.
                Class<?> live = Class.forName(isTv
                        ? "com.fenvozo.livestore.activities.LiveActivity"
                        : "com.fenvozo.livestore.activities.mobile.LiveMobileActivity");
                Intent intent = new Intent(activity, live);
                intent.putExtra("stream_id", channel.streamId);
                intent.putExtra("name", channel.name);
                // The stream id, name and channel index travel as extras to the started activity.
                intent.putExtra("channel_pos", pos[1]);
                activity.startActivity(intent);
                Toast.makeText(activity, "Playing " + channel.name, Toast.LENGTH_SHORT).show();
            } catch (Throwable t) {
                Log.e(TAG, "Error playing channel " + channel.name, t);
                Toast.makeText(activity, "Unable to open channel: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The main-thread end of a search: it clears the pending flag, removes the loading dialog and
     * shows the picker.
     */
    public static class ShowResult implements Runnable {
        Activity activity;
        SportsEvent event;
        List<ChannelMatch> matches;
        List<ChannelInfo> channels;
        Dialog loading;

        public ShowResult(Activity activity, SportsEvent event, List<ChannelMatch> matches, List<ChannelInfo> channels, Dialog loading) {
            this.activity = activity;
            this.event = event;
            this.matches = matches;
            this.channels = channels;
            this.loading = loading;
        }

        @Override
        public void run() {
            // Cleared first, so a new click is accepted even when the activity is finishing and no
            // picker is shown.
            matchPending = false;
            if (loading != null) {
                try { loading.dismiss(); } catch (Exception ignored) {}
            }
            // Showing a dialog for a finished activity would fail, so the result is dropped.
            if (activity == null || activity.isFinishing()) return;
            showPicker(activity, event, matches, channels);
        }
    }
}
