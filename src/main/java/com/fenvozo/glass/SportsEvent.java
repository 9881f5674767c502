package com.fenvozo.glass;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

// A single sports event with helpers for start-time parsing, local time, status,
// the live window and a one-line summary.
public class SportsEvent {
    public String idEvent = "";
    public String strEvent = "";
    public String strSport = "Other";
    public String strLeague = "";
    public String strHomeTeam = "";
    public String strAwayTeam = "";
    public String strTime = "";       // raw time, first 5 chars are HH:mm
    public String strTimestamp = "";
    public String strThumb = "";
    public String strLeagueBadge = "";
    public String strStatus = "";
    public String strHomeBadge = "";
    public String strAwayBadge = "";
    public String strScore = "";
    public List<String> channels = new ArrayList<>(); // channel names
    public long startEpoch = 0;       // event start as UTC epoch seconds (0 = unknown)

    public SportsEvent() {}

    /**
     * Best-effort conversion of a timestamp to UTC epoch seconds. Handles ISO
     * ("2026-06-10T14:00:00+00:00", "...T14:00:00Z"), plain ("2026-06-10 14:00:00" /
     * "2026-06-10 14:00") and numeric epoch values. Unparseable -> 0.
     */
    public static long parseTimestamp(String ts) {
        if (ts == null) return 0;
        ts = ts.trim();
        if (ts.isEmpty() || "null".equals(ts)) return 0;
        try {
            // Numeric epoch (seconds or millis)
            if (ts.matches("\\d{9,13}")) {
                long n = Long.parseLong(ts);
                // The split is at 1e11: "1718000000000" (13 digits) is millis and becomes
                // 1718000000; shorter values are taken as seconds.
                return n > 100000000000L ? n / 1000 : n;
            }
            String s = ts.replace('T', ' ');
            String tzPart = "";
            if (s.endsWith("Z")) {
                s = s.substring(0, s.length() - 1);
            } else if (s.length() > 19) {
                tzPart = s.substring(19).trim(); // e.g. "+00:00" / "-05:00" / "+0200"
                s = s.substring(0, 19);
            }
            // Seconds are optional
            String pattern = s.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm";
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            // Parsed as UTC, so a string with no offset is treated as UTC, not local time.
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = f.parse(s);
            if (d == null) return 0;
            long epoch = d.getTime() / 1000;
            // Apply the offset only when one is given explicitly.
            if (tzPart.matches("[+-]\\d{2}:?\\d{2}")) {
                String c = tzPart.replace(":", "");
                int sign = c.charAt(0) == '-' ? -1 : 1;
                int hh = Integer.parseInt(c.substring(1, 3));
                int mm = Integer.parseInt(c.substring(3, 5));
                // Subtracting the offset gives UTC: "14:00+02:00" becomes 12:00 UTC, and "-05:00"
                // adds five hours.
                epoch -= sign * (hh * 3600L + mm * 60L);
            }
            return epoch;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Event start in the user's local clock (HH:mm), from startEpoch when known. */
    public String getLocalTime() {
        if (startEpoch > 0) {
            SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.getDefault());
            // startEpoch is in seconds while Date takes milliseconds.
            return f.format(new Date(startEpoch * 1000));
        }
        // Fall back to the raw time, trimmed to HH:mm
        if (strTime != null && strTime.length() >= 5) return strTime.substring(0, 5);
        return "";
    }

    /** Normalized status bucket: "live" | "final" | "" (not started or unknown). */
    public String statusKey() {
        String s = strStatus == null ? "" : strStatus.trim().toLowerCase(Locale.US);
        // Final terms are checked first, so a text holding both final and live words, like "final
        // period", counts as final.
        if (s.equals("final") || s.equals("ft") || s.equals("aet") || s.equals("pen")
                || s.equals("ap") || s.contains("finished") || s.contains("ended") || s.contains("final")) {
            return "final";
        }
        if (s.equals("live") || s.equals("1h") || s.equals("2h") || s.equals("ht") || s.equals("et")
                || s.equals("bt") || s.equals("p") || s.startsWith("q") || s.contains("progress")
                || s.contains("half") || s.contains("period") || s.contains("inning")) {
            return "live";
        }
        if (s.equals("ns") || s.contains("not started") || s.contains("scheduled")) return "";
        // No explicit status: derive it from the clock.
        return isLiveNow() ? "live" : "";
    }

    /**
     * True while now lies inside [start, start + 3 hours].
     */
    public boolean isLiveNow() {
        if (startEpoch <= 0) return false;
        long now = System.currentTimeMillis() / 1000;
        // Three hours is a fixed guess at event length; after it ends the event is no longer live
        // even if the match runs long.
        return now >= startEpoch && now < startEpoch + 3 * 3600;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String t = getLocalTime();
        if (!t.isEmpty()) sb.append(t).append("  ");
        if (strLeague != null && !strLeague.isEmpty()) sb.append("[").append(strLeague).append("] ");
        sb.append(strEvent);
        if (isLiveNow()) sb.append("  ● LIVE");
        // Only the channel count is shown, not the names.
        if (channels != null && !channels.isEmpty()) sb.append(" - ").append(channels.size()).append(" ch");
        return sb.toString();
    }
}
