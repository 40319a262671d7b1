/*
 * Serializes one audio cache map to a JSON file in the app's private files and reports the outcome
 * as a local broadcast. A start intent names the file, and the worker thread looks up the map
 * AudioCacheService has registered for that name. It hands the map to the static write and then
 * broadcasts SAVED, CANCELLED or ERROR. AudioCacheUpdater also uses createNotification and write,
 * and write locks on this class so the two services never write a file at the same time. The
 * stopped flag is the only state shared between the main thread, which sets it in onDestroy, and
 * the worker thread, which reads it.
 */
package com.privomex.Wisin;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's private files, in the format AudioCacheLoader reads, and broadcasts SAVED. With no map
 * registered, or when the service was stopped before the write, it broadcasts CANCELLED; a failed
 * write gives ERROR. Every result carries FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /** Differs from AudioCacheService's download notification, which may be showing meanwhile. */
    private static final int NOTIFICATION_ID = 427101;

    /**
     * Set on the main thread in onDestroy and read on the IntentService worker thread, hence
     * volatile; an intent whose handling reaches the check after that is answered with CANCELLED.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A small, silent notification on AudioCacheService's "audio_cache" channel for the
     * foreground services that save cache files.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the map as JSON (see AudioCacheLoader). AtomicFile keeps the previous file until the
     * new one is complete; writes from the saver and the updater are serialized.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built before the lock is taken, so the lock covers only the file I/O; the
        // root holds version 1 and an items array with one object per entry: key, state (the enum
        // name), cached, path and progress.
        JSONArray items = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : map.copyItems().entrySet()) {
            CacheItem cacheItem = entry.getValue();
            JSONObject item = new JSONObject();
            item.put("key", entry.getKey());
            item.put("state", cacheItem.state.name());
            item.put("cached", cacheItem.cached);
            // A null path is written as an empty string rather than left out, so every item has
            // all five fields.
            item.put("path", (cacheItem.path != null) ? cacheItem.path : "");
            item.put("progress", cacheItem.progress);
            items.put(item);
        }
        JSONObject root = new JSONObject();
        root.put("version", 1);
        root.put("items", items);
        byte[] bytes = root.toString().getBytes("UTF-8");

        // Locking on the class object serializes every writer in both AudioCacheSaver and
        // AudioCacheUpdater, since both reach the file only through this static method.
        synchronized (AudioCacheSaver.class) {
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            FileOutputStream out = file.startWrite();
            try {
                out.write(bytes);
                file.finishWrite(out);
            } catch (IOException e) {
                // failWrite discards the partial new file and leaves the previous one in place;
                // the exception is rethrown so the caller reports ERROR.
                file.failWrite(out);
                throw e;
            }
        }
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once, for every start.
     */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.privomex.Wisin.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        String result;
        // A missing map and an earlier stop both give CANCELLED; the flag is checked only here, so
        // a write that has begun is carried to its end.
        if (map == null || stopped) {
            result = "com.privomex.Wisin.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                write(this, filename, map);
                result = "com.privomex.Wisin.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                result = "com.privomex.Wisin.AudioCacheSaver.broadcast.ERROR";
            }
        }

        Intent broadcast = new Intent(result);
        // Receivers filter with CATEGORY_DEFAULT, and FILENAME lets a receiver tell which cache
        // file the result belongs to.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.privomex.Wisin.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
