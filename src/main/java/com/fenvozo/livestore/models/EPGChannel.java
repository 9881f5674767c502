package com.fenvozo.livestore.models;

import java.io.Serializable;

/** A live channel of the playlist, as the database keeps it. */
public class EPGChannel implements Serializable {

    private final String stream_id;
    private final String name;
    private final String epg_channel_id;
    private final String category_id;
    private final String category_name;

    public EPGChannel(String stream_id, String name, String epg_channel_id, String category_id,
                      String category_name) {
        this.stream_id = stream_id;
        this.name = name;
        this.epg_channel_id = epg_channel_id;
        this.category_id = category_id;
        this.category_name = category_name;
    }

    public String getStream_id() { return stream_id; }

    public String getName() { return name; }

    /** The channel's id in the guide (the provider's epg_channel_id). */
    public String getId() { return epg_channel_id; }

    public String getCategory_id() { return category_id; }

    public String getCategory_name() { return category_name; }
}
