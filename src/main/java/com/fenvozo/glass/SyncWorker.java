package com.fenvozo.glass;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * The background worker that performs the whole sync: downloads the active guide
 * sources, matches them to the playlist channels and writes the guide caches.
 */
public class SyncWorker implements Runnable {

    private static final String TAG = "SyncWorker";

    /** Keep only the next few days of guide; older entries are dead weight. */
    static final long HORIZON_SEC = 3L * 24 * 3600;

    /**
     * A programme must match this to be kept from the provider's guide, and to
     * enter the sports index. Matched against the normalised title and description.
     */
    static final Pattern SPORTS_HINT = Pattern.compile(
            "(\\bv\\.?\\s|\\bvs\\.?\\b|\\bversus\\b|\\s@\\s|"
            + "\\blive\\b|\\ben vivo\\b|\\bdirecto\\b|\\ben direct\\b|\\bao vivo\\b|"
            + "football|soccer|futbol|futebol|basketball|baseball|hockey|\\bnfl\\b|\\bnba\\b|\\bnhl\\b|"
            + "\\bmlb\\b|\\bmls\\b|\\bncaa|\\bufc\\b|boxing|wrestling|\\bwwe\\b|"
            + "\\baew\\b|tennis|\\batp\\b|\\bwta\\b|golf|\\bpga\\b|cricket|rugby|"
            + "\\bf1\\b|formula|grand prix|motogp|nascar|indycar|racing|"
            + "premier league|la ?liga|serie a|bundesliga|ligue 1|eredivisie|"
            + "champions league|europa league|conference league|copa|\\bcup\\b|"
            + "league|match|\\bgame\\b|playoff|olympic|darts|snooker|cycling|"
            + "volleyball|handball|\\bmma\\b|fight|derby|clasico|super bowl|world series)");

    Context context;
    ExternalEpgManager.SyncCallback callback;
    List<ExternalEpgManager.AppChannel> appChannels;

    public SyncWorker(Context ctx, List<ExternalEpgManager.AppChannel> channels,
                      ExternalEpgManager.SyncCallback cb) {
        context = ctx;
        appChannels = channels;
        callback = cb;
    }

    @Override
    public void run() {
        try {
            doSync();
        } catch (Throwable t) {
            Log.e(TAG, "EPG sync crashed", t);
            // Even OOM must end the sync and clear 'running'.
            ExternalEpgManager.postComplete(new Handler(Looper.getMainLooper()), callback, false,
                    t instanceof OutOfMemoryError
                            ? "The guide is too large for this device."
                            : "Failed: " + t.getMessage());
        } finally {
            // This runs on every exit path, including the early returns and an OutOfMemoryError,
            // so a later sync is never blocked by a stale running flag.
            ExternalEpgManager.syncRunning = false;
        }
    }

    /** Lower-case an id without touching the default locale (Turkish `I`-dotless bug). */
    static String lowerId(String s) {
        // Null maps to "" so callers can use the result as a map key without their own null check.
        return s == null ? "" : s.trim().toLowerCase(Locale.US);
    }

    private void doSync() throws Exception {
        Handler h = new Handler(Looper.getMainLooper());
        // Combine whichever sources are active for this user's mode: the external EPG
        // link, the existing provider's XMLTV feed, or both merged.
        // Mode 0 skips the external link, mode 1 skips the provider feed.
        int mode = ExternalEpgManager.getEpgMode(context);
        // Mode 0 leaves the external URL empty and mode 1 leaves the provider URL null; any other
        // mode reads both, so the two "absent" checks below test different things.
        String externalUrl = (mode == 0)
                ? "" : ExternalEpgManager.getExternalUrl(context);
        String providerUrl = (mode == 1)
                ? null : ExternalEpgManager.getProviderXmltvUrl(context);
        boolean hasExternal = externalUrl != null && !externalUrl.isEmpty();
        if (!hasExternal && providerUrl == null) {
            context.getSharedPreferences("external_epg_prefs", Context.MODE_PRIVATE).edit()
                    .putLong("external_epg_last_attempt", 0).apply();
            ExternalEpgManager.postComplete(h, callback, false,
                    "No EPG source: add an external EPG link or use an Xtream playlist.");
            return;
        }

        // If we were handed no channels, load them ourselves.
        if (appChannels == null || appChannels.isEmpty()) {
            appChannels = ExternalEpgManager.getAppChannels();
        }
        Log.d(TAG, "Playlist channels: " + appChannels.size());
        // This path posts neither progress nor completion to the callback. It records in
        // preferences whether the caller was a toast callback instead.
        if (appChannels.isEmpty()) {
            // No playlist yet is not reported as an error: reset the last attempt and
            // remember whether the caller wanted a toast.
            context.getSharedPreferences("external_epg_prefs", Context.MODE_PRIVATE).edit()
                    .putLong("external_epg_last_attempt", 0)
                    .putBoolean("external_epg_announce",
                            callback instanceof ExternalEpgManager.ToastCallback)
                    .apply();
            return;
        }

        // Per-source failures are gathered here rather than thrown, so one failing source still
        // lets the other produce a guide; the text is appended to the final summary.
        StringBuilder warnings = new StringBuilder();
        Parsed ext = null, prov = null;
        if (hasExternal) {
            ExternalEpgManager.postProgress(h, callback, "Downloading External EPG...");
            try {
                ext = parseSource(externalUrl, false, h);
            } catch (Exception e) {
                warnings.append("External EPG: ").append(e.getMessage()).append(". ");
            }
        }
        if (providerUrl != null) {
            ExternalEpgManager.postProgress(h, callback, "Downloading provider EPG...");
            try {
                prov = parseSource(providerUrl, true, h);
            } catch (Exception e) {
                warnings.append("Provider EPG: ").append(e.getMessage()).append(". ");
            }
        }
        // A failure is reported only when both sources failed or were skipped.
        if (ext == null && prov == null) {
            ExternalEpgManager.postComplete(h, callback, false, warnings.toString().trim());
            return;
        }

        // Build the new caches off to the side, then swap them in.
        ExternalEpgManager.postProgress(h, callback, "Saving guide...");
        File filesDir = context.getFilesDir();
        File tmpMain = new File(filesDir, "external_epg_cache.tmp");
        // A temp directory left by an earlier run that ended before its rename is cleared here, so
        // old files never leak into the new cache.
        deleteDir(tmpMain);
        tmpMain.mkdirs();
        // The map files get many small writes, so they are buffered.
        BufferedWriter map = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                new File(tmpMain, "_map.tsv")), StandardCharsets.UTF_8), 65536);
        File tmpSports = new File(filesDir, "external_epg_sports.tsv.tmp");
        BufferedWriter sports = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpSports),
                StandardCharsets.UTF_8), 65536);
        File tmpSportsMap = new File(filesDir, "external_epg_sports_map.tsv.tmp");
        BufferedWriter mapFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpSportsMap),
                StandardCharsets.UTF_8), 65536);
        int matchedChannels = 0;
        int sportsCount = 0;
        try {
            // The external source is handled first. Because its channels use unprefixed keys and the
            // provider's use "provider|" keys, the order does not change which keys get written.
            for (Parsed src : new Parsed[]{ext, prov}) {
                if (src == null) continue;
                // Only the external source writes per-channel caches and the stream-to-guide map; the
                // provider source feeds only the sports index.
                boolean trusted = (src == ext); // only the dedicated file gets written to the XMLTV cache
                for (Map.Entry<String, List<ExternalEpgManager.ProgInfo>> en : src.programmes.entrySet()) {
                    List<ExternalEpgManager.ProgInfo> progs = en.getValue();
                    if (progs.isEmpty()) continue;
                    List<String> streams = src.wanted.get(en.getKey());
                    if (streams == null || streams.isEmpty()) continue;
                    // Provider channels can never collide with the trusted file's ids.
                    String gkey = ExternalEpgManager.guideKey(trusted ? en.getKey() : ("provider|" + en.getKey()));
                    if (trusted) {
                        ExternalEpgManager.sortProgs(progs);
                        ExternalEpgManager.saveChannelCache(tmpMain, gkey, progs);
                        for (String s : streams) {
                            map.write(s); map.write('\t'); map.write(gkey); map.write('\n');
                            matchedChannels++;
                        }
                    }
                    // Provider-file channels were pre-filtered during parsing (SPORTS_HINT);
                    // the dedicated file is filtered here by running the hint over it.
                    boolean hasSport = false;
                    for (ExternalEpgManager.ProgInfo p : progs) {
                        // Provider lists already passed this hint during parsing. Running it again for
                        // them would cost time and change nothing, so only the trusted list is
                        // filtered here.
                        if (trusted && !SPORTS_HINT.matcher(ExternalEpgManager.normalizeText(p.title + ' ' + p.desc)).find()) {
                            continue;
                        }
                        // Sports rows hold at most 240 description characters, the same limit used
                        // when parsing the provider feed.
                        String d = p.desc.length() > 240 ? p.desc.substring(0, 240) : p.desc;
                        sports.write(gkey); sports.write('\t');
                        sports.write(Long.toString(p.startSec)); sports.write('\t');
                        sports.write(Long.toString(p.stopSec)); sports.write('\t');
                        sports.write(tsvSafe(p.title)); sports.write('\t');
                        sports.write(tsvSafe(d)); sports.write('\n');
                        sportsCount++; hasSport = true;
                    }
                    // A stream is listed in the sports map only if its guide channel contributed at
                    // least one sports row.
                    if (hasSport) {
                        for (String s : streams) {
                            mapFile.write(gkey); mapFile.write('\t'); mapFile.write(s); mapFile.write('\n');
                        }
                    }
                }
            }
        } finally {
            // The writers must be closed, which flushes their 64 KB buffers, before the temp files
            // are renamed. Otherwise the renamed files could be truncated. A failed write closes
            // them too.
            map.close();
            sports.close();
            mapFile.close();
        }

        // Two-rename dance keeps the cache consistent if the process dies
        // between steps: either the old data survives untouched (crash before
        // the first rename), or only the NEW data is present at the end
        // (crash mid-sequence — the cache is momentarily absent, which simply
        // shows an empty guide until the next sync instead of serving a torn map).
        File mainDir = new File(filesDir, "external_epg_cache");
        File oldDir = new File(filesDir, "external_epg_cache.old");
        deleteDir(oldDir);
        // If moving the live cache aside fails, it is deleted so that the rename below can still
        // succeed.
        if (mainDir.exists() && !mainDir.renameTo(oldDir)) {
            deleteDir(mainDir);  // a non-empty old dir blocks a direct replace
        }
        // On failure the temp directory stays where it is. The next sync clears it before building
        // a new one.
        if (!tmpMain.renameTo(mainDir)) {
            throw new IOException("Could not save the guide");
        }
        deleteDir(oldDir);
        File sportsFile = new File(filesDir, "external_epg_sports.tsv");
        // The old file is deleted first so the rename below has a free target. The rename result
        // is not checked, so sports data can be missing while the main cache is new.
        if (sportsFile.exists()) sportsFile.delete();
        tmpSports.renameTo(sportsFile);
        File sportsMapFile = new File(filesDir, "external_epg_sports_map.tsv");
        if (sportsMapFile.exists()) sportsMapFile.delete();
        tmpSportsMap.renameTo(sportsMapFile);
        // The sports index is invalidated only after both sports files have been swapped, so a
        // rebuild never reads a half-replaced pair.
        SportsChannelMatcher.invalidateEpgIndex();
        // Load the stream-to-guide map now that the new cache is in place.
        ExternalEpgManager.getStreamMap(context);
        ExternalEpgManager.setLastSync(context, System.currentTimeMillis());

        StringBuilder summary = new StringBuilder();
        if (ext != null) {
            summary.append("External: ").append(matchedChannels)
                   .append(" of ").append(appChannels.size())
                   .append(" channels matched to ").append(ext.programmes.size())
                   .append(" guide channels. ");
        }
        if (prov != null) {
            summary.append("Provider: ").append(prov.programmes.size())
                   .append(" channels with sports. ");
        }
        summary.append(sportsCount).append(" sports programmes indexed. ").append(warnings);
        Log.d(TAG, summary.toString());
        ExternalEpgManager.postComplete(h, callback, true, summary.toString().trim());
    }

    // ---- Download + parse (streaming) ----
    // Programme slices are built only after MATCHING (wanted != null), then filtered
    // by horizon and — when parsing the provider's mixed guide — by the sports hint.

    private Parsed parseSource(String urlStr, boolean keepOnlySports, Handler h) throws Exception {
        Parsed p = new Parsed();
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
        urlConnection.setConnectTimeout(20000);
        urlConnection.setReadTimeout(90000);
        urlConnection.setInstanceFollowRedirects(true);
        urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");

        // A non-200 code, including a redirect that was not followed, is recorded through
        // noteRefused and reported as "HTTP <code>".
        int code = urlConnection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            urlConnection.disconnect();
            ExternalEpgManager.noteRefused(context, code);
            throw new IOException("HTTP " + code);
        }

        InputStream raw = new BufferedInputStream(urlConnection.getInputStream(), 65536);
        PushbackInputStream pb = new PushbackInputStream(raw, 2);
        InputStream is = pb;
        byte[] magic = new byte[2];
        int n;
        try {
            n = pb.read(magic, 0, 2);
            // The sniffed bytes are pushed back, so the parser or the gzip decoder still sees the
            // stream from its first byte. The pushback size of 2 matches the bytes read here.
            if (n > 0) pb.unread(magic, 0, n);
            // Magic-byte sniff: decompress gzip data whatever the URL or headers say.
            if (n >= 2 && (magic[0] == (byte) 0x1f) && (magic[1] == (byte) 0x8b)) {
                is = new GZIPInputStream(is, 65536);
            }
        } catch (IOException e) {
            try { is.close(); } catch (Exception ignored) {}
            urlConnection.disconnect();
            throw e;
        }

        long nowSec = System.currentTimeMillis() / 1000;
        // The programme window runs from now to three days ahead. A programme is kept when it
        // overlaps this window, not only when it starts inside it.
        long horizonSec = nowSec + HORIZON_SEC;

        Map<String, Set<String>> names = new HashMap<String, Set<String>>();
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(is, null);

            int eventType = xpp.getEventType();
            String chId = null, title = null, desc = null;
            String startRaw = null, stopRaw = null;
            String progChannel = null;
            StringBuilder buffer = new StringBuilder();
            boolean inChannel = false, inProgramme = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xpp.getName();
                    buffer.setLength(0);
                    if ("channel".equalsIgnoreCase(tag)) {
                        inChannel = true;
                        // Once names is null, the mapping has been built. Channel elements that
                        // appear after the first programme are then ignored and do not change
                        // guideChannels.
                        chId = (names != null) ? xpp.getAttributeValue(null, "id") : null;
                        if (chId != null && !names.containsKey(chId)) {
                            names.put(chId, new HashSet<String>());
                            p.guideChannels++;
                        }
                    } else if ("programme".equalsIgnoreCase(tag)) {
                        // The mapping is built exactly once, at the first programme element. This
                        // assumes that all channel elements come before the programmes in the
                        // file.
                        if (names != null) {
                            // First programme reached: the channel section is over.
                            // Interim progress message only — the real "N of M matched"
                            // summary arrives at completion.
                            p.wanted = buildMapping(names);
                            ExternalEpgManager.postProgress(h, callback,
                                    "Matched " + countMatched(p.wanted) + " channels, reading programmes...");
                            // Setting names to null also acts as the "mapping already built" flag
                            // for later programme elements.
                            names = null; // free the channel name sets before the programme section
                        }
                        inChannel = false;
                        inProgramme = true;
                        progChannel = xpp.getAttributeValue(null, "channel");
                        // Only programmes of matched channels are kept.
                        boolean guard = (progChannel != null) && p.wanted.containsKey(progChannel);
                        if (!guard) {
                            // Skip this programme entirely — clear title/desc
                            // so the closing-tag check below won't write
                            // anything for a non-wanted channel id.
                            title = null; desc = null; startRaw = null; stopRaw = null;
                        } else {
                            startRaw = xpp.getAttributeValue(null, "start");
                            stopRaw = xpp.getAttributeValue(null, "stop");
                            title = null; desc = null;
                        }
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (inChannel || inProgramme) buffer.append(xpp.getText());
                } else if (eventType == XmlPullParser.END_TAG) {
                    String tag = xpp.getName();
                    if ("display-name".equalsIgnoreCase(tag) && inChannel && chId != null && names != null) {
                        String nm = buffer.toString().trim();
                        if (!nm.isEmpty()) names.get(chId).add(nm);
                    } else if ("channel".equalsIgnoreCase(tag)) {
                        inChannel = false; chId = null;
                    } else if ("title".equalsIgnoreCase(tag) && inProgramme) {
                        // Only the first title and the first desc are kept. Later elements, for
                        // example other languages, do not overwrite them.
                        if (title == null) title = buffer.toString().trim();
                    } else if ("desc".equalsIgnoreCase(tag) && inProgramme) {
                        if (desc == null) desc = buffer.toString().trim();
                    } else if ("programme".equalsIgnoreCase(tag)) {
                        if (inProgramme && title != null && !title.isEmpty() && startRaw != null) {
                            long start = ExternalEpgManager.parseXmltvTime(startRaw);
                            long stop = ExternalEpgManager.parseXmltvTime(stopRaw);
                            // A missing or unparsable stop time means one hour of airtime; for
                            // example, start 1000 gives stop 4600.
                            if (stop <= 0 && start > 0) stop = start + 3600;
                            String d = (desc != null) ? desc : "";
                            // For example, a show that started yesterday and ends one minute from
                            // now is kept. A show that starts exactly at the horizon is dropped.
                            boolean keep = start > 0 && stop > nowSec && start < horizonSec;
                            if (keep && keepOnlySports) {
                                keep = SPORTS_HINT.matcher(ExternalEpgManager.normalizeText(title + ' ' + d)).find();
                            }
                            if (keep) {
                                ExternalEpgManager.ProgInfo prog = new ExternalEpgManager.ProgInfo();
                                prog.title = title;
                                // Descriptions are capped at 240 characters for the sports-only
                                // provider feed and at 600 for the external guide.
                                prog.desc = (d.length() > (keepOnlySports ? 240 : 600)) ? d.substring(0, keepOnlySports ? 240 : 600) : d;
                                prog.startSec = start;
                                prog.stopSec = stop;
                                List<ExternalEpgManager.ProgInfo> list = p.programmes.get(progChannel);
                                if (list == null) { list = new ArrayList<>(); p.programmes.put(progChannel, list); }
                                list.add(prog);
                            }
                        }
                        inProgramme = false;
                        progChannel = null;
                    }
                    // The buffer is reset at every closing tag as well as at every opening tag.
                    // The text of one element therefore never runs into the next.
                    buffer.setLength(0);
                }
                eventType = xpp.next();
            }
        } finally {
            try { is.close(); } catch (Exception ignored) {}
            try { urlConnection.disconnect(); } catch (Exception ignored) {}
        }
        // A file with channels but no programme element is reported as an error, even when it
        // contains valid channels.
        if (p.wanted == null) throw new IOException("no programmes in the file");
        return p;
    }

    /**
     * Match every app channel to at most one guide channel id.
     *
     * Guide id first, then exact cleaned name; the fuzzy prefix rule is deliberately
     * conservative — a false match shows the wrong guide, which is worse than showing none.
     */
    Map<String, List<String>> buildMapping(Map<String, Set<String>> names) {
        long t0 = System.currentTimeMillis();
        Matcher matcher = new Matcher(names);
        Map<String, List<String>> wanted = new HashMap<String, List<String>>();
        for (ExternalEpgManager.AppChannel ch : appChannels) {
            // Only channels with a real stream id are mapped ("-1" marks none).
            if (ch.streamId == null || ch.streamId.isEmpty() || "-1".equals(ch.streamId)) continue;
            String gid = matcher.match(ch);
            if (gid == null) continue;
            List<String> sids = wanted.get(gid);
            // Several app channels may share one guide id; a capacity of 2 fits the usual one or
            // two streams.
            if (sids == null) { sids = new ArrayList<String>(2); wanted.put(gid, sids); }
            sids.add(ch.streamId);
        }
        Log.d(TAG, "Mapping: " + countMatched(wanted) + " channels -> " + wanted.size()
                + " guide channels in " + (System.currentTimeMillis() - t0) + " ms");
        return wanted;
    }

    static int countMatched(Map<String, List<String>> wanted) {
        int n = 0;
        for (List<String> l : wanted.values()) n += l.size();
        return n;
    }

    /** Channel-name index for {@link #buildMapping}: id lookup, exact names, and a
     *  prefix bucket for the conservative fuzzy rule. */
    static class Matcher {
        final Map<String, String> idLookup = new HashMap<String, String>();
        final Map<String, String> exactName = new HashMap<String, String>();
        final Map<String, List<String[]>> buckets = new HashMap<String, List<String[]>>();

        Matcher(Map<String, Set<String>> names) {
            for (Map.Entry<String, Set<String>> en : names.entrySet()) {
                final String gid = en.getKey();
                // Id lookup is case-insensitive. If two ids differ only in case, the later one
                // wins.
                idLookup.put(SyncWorker.lowerId(gid), gid);
                // The guide id itself always joins the candidate names.
                Set<String> nms = new HashSet<String>(en.getValue());
                nms.add(gid);
                for (String nm : nms) {
                    String c = ExternalEpgManager.cleanChannelName(nm);
                    if (c.isEmpty()) continue;
                    // When several guide channels clean to the same name, the first one seen keeps
                    // that name.
                    if (!exactName.containsKey(c)) exactName.put(c, gid);
                    // Names shorter than 3 characters can still match exactly, but they never take
                    // part in fuzzy matching.
                    if (c.length() >= 3) {
                        String pre = c.substring(0, 3);
                        List<String[]> b = buckets.get(pre);
                        if (b == null) { b = new ArrayList<String[]>(); buckets.put(pre, b); }
                        b.add(new String[]{c, gid});
                    }
                }
            }
        }

        String match(ExternalEpgManager.AppChannel ch) {
            // The channel's declared guide id is tried first, as an id and then as a cleaned name,
            // before its display name is used.
            if (ch.epgChannelId != null && !ch.epgChannelId.trim().isEmpty()) {
                String g = idLookup.get(SyncWorker.lowerId(ch.epgChannelId));
                if (g != null) return g;
                String byName = ExternalEpgManager.cleanChannelName(ch.epgChannelId);
                if (!byName.isEmpty()) {
                    g = exactName.get(byName);
                    if (g != null) return g;
                }
            }
            String c = ExternalEpgManager.cleanChannelName(ch.name);
            if (c.isEmpty()) return null;
            String e = exactName.get(c);
            if (e != null) return e;
            // Fuzzy candidates are bucketed by their first 3 characters.
            if (c.length() < 3) return null;
            List<String[]> bucket = buckets.get(c.substring(0, 3));
            return bucket != null ? bestFuzzyMatch(c, bucket) : null;
        }
    }

    /**
     * An app channel and a guide channel match when one's cleaned name is the other
     * PLUS a neutral or country-code suffix only. Among all guide candidates the one
     * with the shortest extra suffix wins.
     */
    static String bestFuzzyMatch(String c, List<String[]> bucket) {
        String bestId = null;
        int bestSuffix = Integer.MAX_VALUE;
        for (String[] e : bucket) {
            String cand = e[0];
            if (cand.length() < 3) continue;
            String prefix;
            String longer;
            String rest;
            // The shorter name is treated as the prefix of the longer one, so matching works in
            // both directions. For example, app "abc" and guide "abctv" give rest "tv", and the
            // reverse gives the same result.
            if (cand.length() >= c.length()) {
                prefix = c;
                longer = cand;
                rest = cand.substring(prefix.length());
            } else {
                prefix = cand;
                longer = c;
                rest = c.substring(prefix.length());
            }
            if (!longer.startsWith(prefix)) continue;
            // A non-empty rest must be a neutral or country suffix not starting with a digit.
            boolean isSafe = (rest.length() == 0)
                || ((NEUTRAL_SUFFIXES.contains(rest)
                    || ExternalEpgManager.COUNTRY_CODES.contains(rest))
                    && !Character.isDigit(rest.charAt(0)));
            if (!isSafe) continue;
            // The comparison is strict, so when two candidates have equally short rests, the first
            // one in the bucket wins.
            if (rest.length() < bestSuffix) {
                bestSuffix = rest.length();
                bestId = e[1];
                if (bestSuffix == 0) break; // exact match after cleaning: can't beat it
            }
        }
        return bestId;
    }

    /** The rest-suffixes that let a fuzzy match treat the rest as safe. Anything
     *  not here is treated as a potential topic word or number. */
    static final Set<String> NEUTRAL_SUFFIXES = new HashSet<>(Arrays.asList(
        "tv","channel","network","television","feed","europe","international","intl","int","hd","east"
    ));

    // ---- helpers ----

    /** Result of parsing one guide source. Only matched channels keep slices. */
    static class Parsed {
        /**
         * Each channel id is counted once, on its first channel element, and only while channel
         * names are still being collected.
         */
        int guideChannels;                                               // distinct channel ids in the file
        Map<String, List<String>> wanted;                                // guideChannelId -> stream ids
        Map<String, List<ExternalEpgManager.ProgInfo>> programmes = new HashMap<String, List<ExternalEpgManager.ProgInfo>>();
    }

    /**
     * Delete failures are ignored. The caller only learns about them when a later rename fails.
     */
    static void deleteDir(File d) {
        if (d == null || !d.exists()) return;
        File[] fs = d.listFiles();
        if (fs != null) for (File f : fs) {
            if (f.isDirectory()) deleteDir(f); else f.delete();
        }
        d.delete();
    }

    /** Make text safe for a TSV line (tabs/newlines would break the format). */
    static String tsvSafe(String s) {
        if (s == null) return "";
        // Only tab, LF and CR are replaced. Other control characters pass through unchanged.
        return s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }
}
