/*
 * Applies one finished download to a cache file on the IntentService worker thread and announces
 * the result with a local broadcast. The map comes from AudioCacheService's registry when that
 * file is loaded there, otherwise from AudioCacheLoader.read, otherwise from a new empty map. The
 * entry is updated and then saved through AudioCacheSaver.write, which shares its lock with the
 * saver. The autoplay extras from the start intent are passed through only on success, so that a
 * receiver can start playback. The stopped flag, set in onDestroy, is checked once before any
 * work.
 */
package com.privomex.Wisin;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one.
 * Action SET_DOWNLOADED: KEY (the source) is marked downloaded, with state DOWNLOADED, at PATH in
 * the cache file AUDIO_CACHE_FILENAME, and the file is saved. The map registered under that name
 * is updated when there is one; otherwise the file is read (or a new map started when it is
 * missing). Broadcasts SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), CANCELLED when the service
 * was stopped first, or ERROR; each carries KEY, PATH and AUDIO_CACHE_FILENAME.
 */
public class AudioCacheUpdater extends IntentService {
    /** Differs from the saver's and the download notification ids. */
    private static final int NOTIFICATION_ID = 427102;

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once, for every start.
     */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.privomex.Wisin.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

        String filename = intent.getStringExtra("com.privomex.Wisin.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.privomex.Wisin.extra.KEY");
        String path = intent.getStringExtra("com.privomex.Wisin.extra.PATH");

        String result;
        if (stopped) {
            result = "com.privomex.Wisin.AudioCacheUpdater.broadcast.CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // Updating the registered map, rather than a fresh read, keeps the in-memory
                // entries and the file in step.
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error: a new map holding only this entry is
                        // written, which creates the file.
                        map = new AudioCacheMap(null);
                    }
                }

                // All three fields are set before the single write, so the saved file never holds
                // the item half-updated.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);

                AudioCacheSaver.write(this, filename, map);
                result = "com.privomex.Wisin.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "com.privomex.Wisin.AudioCacheUpdater.broadcast.ERROR";
            }
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.privomex.Wisin.extra.AUDIO_CACHE_FILENAME", filename);
        broadcast.putExtra("com.privomex.Wisin.extra.KEY", key);
        broadcast.putExtra("com.privomex.Wisin.extra.PATH", path);
        // Autoplay extras go only with SAVED, so nothing is told to play a download whose entry
        // was not saved; AUTOPLAY defaults to false, and AUTOPLAY_INTENT is copied only when it is
        // present.
        if ("com.privomex.Wisin.AudioCacheUpdater.broadcast.SAVED".equals(result)) {
            broadcast.putExtra("com.privomex.Wisin.extra.AUTOPLAY", intent.getBooleanExtra("com.privomex.Wisin.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.privomex.Wisin.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) broadcast.putExtra("com.privomex.Wisin.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
