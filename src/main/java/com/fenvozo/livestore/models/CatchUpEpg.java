/*
 * Holds one guide entry, filled through setters only. The timestamps are epoch seconds, as
 * EpgRulesTest builds them from System.currentTimeMillis() / 1000, and they stay 0 until set.
 */
package com.fenvozo.livestore.models;

/** One guide entry of a channel; title and description are base64, as the provider sends them. */
public class CatchUpEpg {

    private String channel_id;
    private String title;
    private String description;
    private String start;
    private String end;
    /**
     * A stop of 0 is how EpgRulesTest writes an entry without a stop time, and the merge there
     * counts such an entry as lasting 30 minutes.
     */
    private long start_timestamp;
    private long stop_timestamp;
    private int now_playing;

    public void setChannel_id(String channel_id) { this.channel_id = channel_id; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public void setDescription(String description) { this.description = description; }

    public void setStart(String start) { this.start = start; }

    public void setEnd(String end) { this.end = end; }

    public long getStart_timestamp() { return start_timestamp; }

    public void setStart_timestamp(long start_timestamp) { this.start_timestamp = start_timestamp; }

    public long getStop_timestamp() { return stop_timestamp; }

    public void setStop_timestamp(long stop_timestamp) { this.stop_timestamp = stop_timestamp; }

    public void setNow_playing(int now_playing) { this.now_playing = now_playing; }
}
