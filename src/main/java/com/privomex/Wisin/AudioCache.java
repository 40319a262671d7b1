/*
 * The contract between the screens and the offline cache. Every operation is keyed by the track
 * URL, and each item's state changes are pushed through Callback.onStateChanged. Downloads take
 * per-request choices of overwrite, autoplay and a PendingIntent, while queueDownload is the short
 * form.
 */
package com.privomex.Wisin;

import android.app.PendingIntent;

/**
 * The offline-copy operations the screens call on the bound AudioCacheService. Every key is a
 * track URL.
 */
public interface AudioCache {

    /**
     * Told of every state change of a cache item.
     */
    interface Callback {
        void onStateChanged(String key, CacheItem.CacheState state);
    }

    /** Makes the named cache file the current one, loading it when it is not in memory yet. */
    void selectFile(String filename);

    /** Folds the named (older) cache file into the current one and deletes that file. */
    void mergeAndDelete(String filename);

    /** Downloads the source without autoplay. */
    boolean queueDownload(String source);

    boolean downloadAudio(String source, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    void cancelDownload(String source);

    boolean deleteCachedFile(String source);

    /**
     * Keys are the same URLs that are passed as source to the download methods.
     */
    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    boolean hasCachedFile(String key);

    String getFilePath(String key);
}
