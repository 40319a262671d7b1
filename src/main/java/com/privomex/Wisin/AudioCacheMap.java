/*
 * Holds the cache index in a LinkedHashMap guarded by the map's own monitor. Writers such as
 * setState and setPath change an entry under the lock, and call the callback, the listener or the
 * file-deleting task only after releasing it. Paths are stored either relative to getDirectory or
 * absolute, and resolvePath turns both forms into full paths. createPath builds the relative name
 * for a new download. mergeFrom folds in another map, giving entries that still record a
 * downloaded file priority.
 */
package com.privomex.Wisin;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory cache index: one CacheItem per track URL, plus the directory the downloaded files
 * go to. The screens' CacheSyncTask changes it from a worker thread, so every access is
 * synchronized; the callback and the listener are called outside the lock.
 */
public class AudioCacheMap {

    /**
     * Told when the map deleted a file it no longer refers to. removed is false when the file
     * could not be deleted.
     */
    public interface Listener {
        void onFileDeleted(String key, String path, boolean removed);
    }

    /** A shared empty map, compared by identity. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Downloads go to this folder of the app's files directory (external if available). */
    private static final String DIRECTORY_NAME = "audio_cache";

    /**
     * Read into a local right before each use, so a change made meanwhile cannot cause a null
     * call.
     */
    Listener listener;
    /**
     * While null, setState changes notify nobody.
     */
    AudioCache.Callback callback;

    /**
     * Insertion order is kept, so copies and merges list entries in the order they were first
     * added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    /**
     * The item for the key, created with state NONE when there is none. The caller holds the lock.
     */
    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * A copy of every entry, in insertion order. The items are copies too, so the caller can read
     * them while the map changes.
     */
    synchronized Map<String, CacheItem> copyItems() {
        // Taken under the lock, so the snapshot is consistent; changing the returned items does
        // not affect this map.
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem source = entry.getValue();
            CacheItem item = new CacheItem();
            item.state = source.state;
            item.cached = source.cached;
            item.path = source.path;
            item.progress = source.progress;
            copy.put(entry.getKey(), item);
        }
        return copy;
    }

    /**
     * Adds the other map's entries to this one. An entry of the other map replaces this map's
     * entry for the same key, except that an entry with a downloaded file is not replaced by one
     * without, so the record of that file is kept.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock before this map's lock is taken. The two
        // locks are never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> entries = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem own = items.get(entry.getKey());
                // If own is cached and the incoming entry is not, own is kept. If own is absent or
                // not cached, it is replaced. If both are cached, the incoming one wins.
                if (own == null || !own.cached || entry.getValue().cached) {
                    // The stored item is a fresh copy, not shared with the other map.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Creates the entry if needed, sets its state and tells the callback.
     */
    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            obtainItem(key).state = state;
        }
        // Read once, so clearing the field between the check and the call cannot throw.
        AudioCache.Callback stateCallback = callback;
        if (stateCallback != null) stateCallback.onStateChanged(key, state);
    }

    public synchronized void setDownloaded(String key, boolean value) {
        obtainItem(key).cached = value;
    }

    public synchronized void setProgress(String key, int value) {
        obtainItem(key).progress = value;
    }

    /**
     * Stores the file path for the key (as createPath gives it, or absolute). When this replaces
     * another file that still exists, that file is deleted in the background and the listener is
     * told the outcome.
     */
    public void setPath(String key, String path) {
        String replacedFile = null;
        synchronized (this) {
            CacheItem item = obtainItem(key);
            // A replacement counts only when a non-empty old path differs in text from the new
            // one; setting the same path again deletes nothing.
            if (item.path != null && item.path.length() > 0 && !item.path.equals(path)) {
                // Resolved while still under the lock, because item.path is overwritten on the
                // next line.
                replacedFile = resolvePath(item.path);
            }
            item.path = path;
        }

        // The check compares resolved paths, so "a.mp3" and the same file under getDirectory()
        // count as one and are not deleted. The exists test skips files that are already gone.
        if (replacedFile != null && !replacedFile.equals(resolvePath(path)) && new File(replacedFile).exists()) {
            final String deletedKey = key;
            final String deletedPath = replacedFile;
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onDeleted(boolean deleted) {
                    // listener is read when the task reports, not when it started, so a listener
                    // set in between is the one told.
                    Listener fileListener = listener;
                    if (fileListener != null) fileListener.onFileDeleted(deletedKey, deletedPath, deleted);
                }
            }).execute(deletedPath);
        }
    }

    public synchronized boolean contains(String key) {
        // True for any key with an entry, even one whose state is NONE.
        return items.containsKey(key);
    }

    /**
     * @return true if a file has been downloaded for the cache item
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * NONE for a key with no entry.
     */
    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The entry itself, or a new empty item for a key with no entry.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not stored, so writing to it does not reach the map; changes go
        // through the setters.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The full path of the file stored for the key, "" when none is stored. The screens pass a
     * CacheItem.path here instead of a key, so a value that names no entry is taken as such a
     * stored path and resolved the same way.
     */
    public String getFilePath(String key) {
        String path;
        synchronized (this) {
            CacheItem item = items.get(key);
            // A key with an entry yields its stored path; any other value is itself treated as a
            // stored path.
            path = (item != null) ? item.path : key;
        }
        // Resolution runs outside the lock; it reads only the Context's directories.
        return resolvePath(path);
    }

    /**
     * A relative path is taken as relative to the download directory; an absolute one is kept.
     */
    private String resolvePath(String path) {
        // null and "" both mean no file and give "", never the directory itself.
        if (path == null || path.length() == 0) return "";
        File file = new File(path);
        return file.isAbsolute() ? file.getPath() : new File(getDirectory(), path).getPath();
    }

    /**
     * The "audio_cache" folder of the app-specific external files directory, or of the internal
     * files directory when there is no external storage. The folder is not created here.
     */
    public String getDirectory() {
        Context context = ConnectivityUtils.getContext();
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when external storage is unavailable, so the base can
        // differ between calls and a relative path may resolve to a different folder later.
        if (base == null) base = context.getFilesDir();
        return new File(base, DIRECTORY_NAME).getPath();
    }

    /**
     * The storage path for a source, relative to getDirectory(): a digest of the whole URL, so
     * that each source has its own file, followed by the URL's last path segment reduced to safe
     * characters. Example: "http://host/a/Song 1.mp3?x=1" gives "<16 hex digits>_Song_1.mp3".
     */
    public String createPath(String source) {
        String name = source;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) end = query;
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) end = fragment;
        name = name.substring(0, end);
        // lastIndexOf gives -1 when there is no '/', and +1 then keeps the whole string.
        name = name.substring(name.lastIndexOf('/') + 1);
        // "Café (live).ogg" becomes "Caf___live_.ogg".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // Long names keep their last 64 characters, so the extension survives.
        if (name.length() > 64) name = name.substring(name.length() - 64);

        String digest;
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-1").digest(source.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            // Only the first 8 digest bytes are used, giving 16 hex digits; & 0xff keeps a
            // negative byte at two digits.
            for (int i = 0; i < 8; i++) hex.append(String.format("%02x", bytes[i] & 0xff));
            digest = hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Fallback of 8 hex digits from String.hashCode.
            digest = String.format("%08x", source.hashCode());
        }

        // A URL ending in '/' leaves no name, so the path is the digest alone.
        return (name.length() > 0) ? digest + "_" + name : digest;
    }
}
