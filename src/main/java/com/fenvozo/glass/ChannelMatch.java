/*
 * Holds one channel result with a score, an optional reason and the current programme, and builds
 * the two strings a list row shows.
 */
package com.fenvozo.glass;

public class ChannelMatch {

    public String name;
    public String streamId;
    public String categoryId;
    public String categoryName;
    public int    score;
    public String reason;
    public String nowPlaying; // current programme on this channel

    public ChannelMatch(String name, String streamId, String categoryName, int score) {
        this.name         = name;
        this.streamId     = streamId;
        this.categoryName = categoryName;
        this.score        = score;
    }

    /** Secondary text combining the reason and the current programme. */
    public String getDetail() {
        // Joins only the non-empty parts: reason "Sport" plus nowPlaying "Final" gives "Sport  •
        // Now: Final"; with no reason it is "Now: Final", and with neither it is empty.
        StringBuilder sb = new StringBuilder();
        if (reason != null && !reason.isEmpty()) sb.append(reason);
        if (nowPlaying != null && !nowPlaying.isEmpty()) {
            if (sb.length() > 0) sb.append("  •  ");
            sb.append("Now: ").append(nowPlaying);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // A null or empty category leaves just the name.
        if (categoryName != null && !categoryName.isEmpty()) {
            return name + " (" + categoryName + ")";
        }
        return name;
    }
}
