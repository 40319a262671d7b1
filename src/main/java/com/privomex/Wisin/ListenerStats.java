/*
 * An immutable holder for one reading of a stream's listener counts, bitrate and song title, with
 * one shared instance that stands for no reading.
 */
package com.privomex.Wisin;

/**
 * A live stream's listener statistics, as its Shoutcast-style statistics page lists them.
 */
public class ListenerStats {
    /**
     * The single "no stats" value. Callers compare with it by reference.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    /**
     * Non-zero while the stream is online.
     */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /**
     * In kbit/s.
     */
    public final int bitrate;
    private final String songTitle;

    /**
     * The parameters follow the page's field order (current, status, peak, max, unique, bitrate,
     * title), not the order the fields are declared in. A null title is stored as "", so
     * getSongTitle never returns null.
     */
    ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * Returns the same instance on every call, which is what makes the identity comparison work.
     */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /**
     * The song the stream is sending; "" when the page names none. Never null.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
