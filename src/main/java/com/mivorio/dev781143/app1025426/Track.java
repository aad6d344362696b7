/*
 * A mutable holder filled field by field from a status line, with one shared empty instance
 * standing for a failed fetch.
 */
package com.mivorio.dev781143.app1025426;

/**
 * A live stream's status as a Shoutcast v1 server reports it on its 7.html page:
 * current listeners, status, peak, max, unique listeners, bitrate and song title.
 */
public final class Track {
    /**
     * Shared and mutable: writing to its fields would change the empty track for every caller.
     */
    private static final Track EMPTY = new Track();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String songTitle = "";

    /** The one empty track: callers compare with it by identity. */
    public static Track empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
