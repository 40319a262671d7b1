/*
 * One track's cache record, kept as public mutable fields with defaults, so empty() is just the
 * default constructor and every field can be changed in place by whoever holds the item.
 */
package com.privomex.Wisin;

/**
 * What the cache knows about one track: its download or playback state, whether a downloaded
 * file is kept for it, where that file is, and the stored progress.
 */
public class CacheItem {

    /**
     * Stored by name in the cache files and sent by name in the STATUS extra of
     * AudioCache.broadcast.STATUS_CHANGE, so renaming a constant breaks both.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /**
     * Starts at NONE; state names are persisted and broadcast, so only add new constants rather
     * than rename.
     */
    public CacheState state = CacheState.NONE;
    /** True while a downloaded file is kept for the item. */
    public boolean cached;
    /**
     * The downloaded file: a name relative to the cache map's download directory, or an absolute
     * path. "" when there is none. AudioCacheMap.getFilePath turns it into a full path.
     */
    public String path = "";
    public int progress;

    /**
     * A new item with state NONE, not cached, no path and progress 0.
     */
    public static CacheItem empty() {
        // A new instance on every call, so changing the returned item never affects another
        // caller's item.
        return new CacheItem();
    }
}
