/*
 * Keeps one active audio cache map for the current cache file and runs loading, saving,
 * downloading and cross-file updates by starting separate worker services and reacting to their
 * local broadcasts. Public calls such as selectFile, mergeAndDelete, downloadAudio, cancelDownload
 * and deleteCachedFile start workers with intents, and four receivers registered in onCreate
 * handle the results. Each state change in the active map passes through statusCallback, which
 * stamps lastChangeMillis and broadcasts STATUS_CHANGE, while a successful save stamps
 * lastSaveMillis, so comparing the two shows unsaved changes. loadingFilename and savingFilename
 * drop duplicate load and save requests, and activeDownloadCount keeps the service in the
 * foreground until its counted downloads finish.
 */
package com.privomex.Wisin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Registry of cache maps by filename, shared by every instance of the service and created
     * lazily as a ConcurrentHashMap. Maps are handed over by name: startSaving registers the map
     * here and passes only the filename in the saver intent, and selectCache looks a name up here
     * before deciding whether to load it from disk.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the cache file the active map belongs to; empty until a file is selected. It is
     * stamped on download and cancel intents so downloader results can be matched back to this
     * file.
     */
    private String currentFilename = "";
    /**
     * Name of the load in progress. startLoading will not start a second load for the same name,
     * and the loader receiver clears it once a result for that name arrives.
     */
    private String loadingFilename;
    /**
     * Name of the save in progress. Saver results for any other name are ignored, and each SAVED,
     * CANCELLED or ERROR result for this name clears it.
     */
    private String savingFilename;
    /**
     * Name of a cache file to load after the running save ends; each saver result starts it if it
     * is non-empty, and startLoading clears it when that name is loaded.
     */
    private String pendingFilename = "";

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Sources whose downloads are counted in activeDownloadCount. The set is reset to null
     * whenever it becomes empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of counted downloads that have started and not yet ended; each DOWNLOADED, CANCELLED
     * or ERROR result lowers it, and it is clamped at zero.
     */
    private int activeDownloadCount;

    /**
     * Optional outside listener; statusCallback forwards each state change to it after sending its
     * own broadcast.
     */
    private Callback callback;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change one notification instead of creating new
     * ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * hasUnsavedChanges compares these two: for example, a change at 5000 ms after a save at 4000
     * ms counts as unsaved, while a save at 6000 ms does not.
     */
    private long lastChangeMillis;
    private long lastSaveMillis;

    /**
     * Turns the map's file deletion reports into DELETED broadcasts, or into ERROR broadcasts
     * carrying the path when the file could not be removed.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public void onFileDeleted(String key, String path, boolean removed) {
            if (removed) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The active map. Field initializers run in declaration order, so statusCallback is still null
     * here; onCreate attaches it. selectCache and mergeIntoCache replace this map, and onDestroy
     * sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached to the active map. Besides forwarding, it records the time of the change, which is
     * how later saves know there is something to write.
     */
    private Callback statusCallback = new Callback() {
        @Override public void onStateChanged(String key, CacheItem.CacheState state) {
            lastChangeMillis = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.privomex.Wisin.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.privomex.Wisin.extra.STATUS", state.name());
            intent.putExtra("com.privomex.Wisin.extra.FILE", key);

            localBroadcastManager.sendBroadcast(intent);

            if (callback != null) callback.onStateChanged(key, state);
        }
    };

    /**
     * Returns the part after the last separator, or "" for null. For example "/music/a/song.mp3"
     * gives "song.mp3". A backslash is used only when the path has no '/', so "a\\b.mp3" gives
     * "b.mp3".
     */
    private static String baseName(@Nullable String path) {
        String result = "";
        if (path != null) {
            result = path;
            int lastIndex = result.lastIndexOf('/');
            if (lastIndex < 0) lastIndex = result.lastIndexOf('\\');
            if (lastIndex >= 0) result = result.substring(lastIndex + 1);
        }
        return result;
    }

    /**
     * A null or empty filename is ignored; a null map removes the entry for that name. Example:
     * registerCacheMap("x", null) removes the map stored under "x", if there is one.
     */
    public static void registerCacheMap(@Nullable String filename, @Nullable AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when no map is stored
     * under that name.
     */
    public static AudioCacheMap getCacheMap(@Nullable String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Saves the active map under currentFilename only when a change has been recorded after the
     * last successful save.
     */
    private void persistCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Writes "notfound_" + filename as true to the service's private preferences; mergeAndDelete
     * reads the same key and skips files marked this way. apply writes asynchronously.
     */
    private static void markNotFound(@NonNull Context context, @Nullable String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            SharedPreferences.Editor edit = (prefs != null) ? prefs.edit() : null;
            if (edit != null) {
                edit.putBoolean("notfound_" + filename, true);

                edit.apply();
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already running.
     * savingFilename is set before the worker starts so repeat requests are dropped until a saver
     * result clears it. ContextCompat.startForegroundService uses startForegroundService on
     * Android O and later, which requires the started service to enter the foreground promptly.
     */
    private void startSaving(@Nullable String filename, @Nullable AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // Registering first lets the saver, which gets only the filename, find this map by
            // name.
            registerCacheMap(filename, cacheMap);

            intent.putExtra("com.privomex.Wisin.extra.FILENAME", filename);

            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If a map is already registered under filename, it becomes the active map and its listener
     * and callback are pointed at this service. Otherwise a fresh empty map is registered and a
     * load from disk is started. Either way currentFilename is switched to the new name.
     */
    private void selectCache(@Nullable String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);

        if (map == null) {
            // The outgoing map is not merged into the fresh one; selectFile registers and saves
            // the outgoing map under its own name before it gets here.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.callback = statusCallback;
            registerCacheMap(filename, cacheMap);

            // When the loader reports LOADED for this name, the loader receiver calls selectCache
            // again, and this time the registered branch is taken.
            startLoading(filename);
        }
        else {
            map.listener = mapListener;
            map.callback = statusCallback;
            // When merge is true, entries gathered in the outgoing map are merged into the
            // selected one so they are kept. When it is false, the outgoing map has already been
            // saved under its own name.
            if (merge && cacheMap != null && map != cacheMap) map.mergeFrom(cacheMap);

            cacheMap = map;
        }

        currentFilename = filename;
    }

    private boolean hasUnsavedChanges() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Used for a merge-and-delete load. The map loaded under filename receives the active map's
     * entries and becomes the active map, registered under currentFilename. The other file is then
     * deleted from disk, marked not found and dropped from the registry. Example: with current "a"
     * and filename "b", map b gains a's entries and is stored as "a", and file "b" is removed.
     * Returns false when filename is empty, equals the current file, or has no loaded map.
     */
    private boolean mergeIntoCache(@Nullable String filename) {
        if (filename  != null && filename .length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap map = getCacheMap(filename);
            if (map != null) {
                map.listener = mapListener;
                map.callback = statusCallback;

                if (map != cacheMap && cacheMap != null) {
                    map.mergeFrom(cacheMap);
                }

                cacheMap = map;
                // Registering under the current name means later saves and lookups by
                // currentFilename reach the merged map.
                registerCacheMap(currentFilename, cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the cache file is looked for.
                File cacheFile = getFileStreamPath(filename);
                String cacheFilePath = cacheFile.getAbsolutePath();

                if (cacheFile.exists()) {
                    // the result of the deletion is ignored
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override public void onDeleted(boolean deleted) {
                        }
                    });
                    task.execute(cacheFilePath);
                }

                // Marking the file lets a later mergeAndDelete call for the same name skip the
                // loader.
                markNotFound(this, filename);

                // Removing the old name stops a later selection of that file from picking up the
                // merged map.
                if (filename != null && filename .length() > 0 && cacheMaps != null) cacheMaps.remove(filename);

                return true;
            }
        }
        return false;
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. The notification is ongoing and alerts
     * only once, so repeated progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").
                    setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void saveCache(@Nullable String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Set semantics mean adding a source twice keeps one entry, so a download is never counted
     * twice in the set.
     */
    private void addPendingDownload(@Nullable String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();

        pendingDownloads.add(key);
    }

    /**
     * Sets the state of a key.
     *
     * @param key the key
     * @param state the state of the key
     */
    public final void setState(@Nullable String key, @NonNull CacheItem.CacheState state) {
        // Does nothing once onDestroy has set cacheMap to null.
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    /**
     * Sets the downloaded status of a cache item.
     *
     * @param key the key
     * @param value true to indicate the file has been downloaded, otherwise false
     */
    public final void setDownloaded(@Nullable String key, boolean value) {
        // Does nothing once onDestroy has set cacheMap to null.
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, value);
        }
    }

    /**
     * Sets the download progress of a cache item.
     *
     * @param key the key
     * @param value the progress value
     */
    public final void setProgress(@Nullable String key, int value) {
        // Does nothing once onDestroy has set cacheMap to null.
        if (cacheMap != null) {
            cacheMap.setProgress(key, value);
        }
    }

    // BIND

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that wraps this service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    // LIFECYCLE

    @Override
    public void onCreate() {
        // Setup has to happen in this order: the broadcast manager must exist before any receiver
        // is registered or any state change is broadcast.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtils.setContext(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later notifications need a channel. This one has low importance, is
        // hidden on the lock screen, and shows no badge, lights or vibration. Its id must match
        // the one used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map only if it is null or the shared EMPTY map. The callback is attached
        // here because statusCallback was still null when the cacheMap field was initialized.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(mapListener);
        cacheMap.callback = statusCallback;

        // Each receiver is registered only when its field is null, so no receiver is registered
        // twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privomex.Wisin.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.privomex.Wisin.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.privomex.Wisin.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.privomex.Wisin.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.privomex.Wisin.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privomex.Wisin.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.privomex.Wisin.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.privomex.Wisin.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Starting with an empty name means no save is treated as running.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privomex.Wisin.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.privomex.Wisin.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.privomex.Wisin.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.privomex.Wisin.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Starting with an empty name means no load is treated as running.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privomex.Wisin.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.privomex.Wisin.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.privomex.Wisin.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker result can arrive while the service is
        // being torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This has to run before cacheMap is cleared, because startSaving needs the map.
        persistCurrentIfChanged();

        // The map may still be held in the static registry, so detaching it stops it from calling
        // back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.callback = null;
            cacheMap.listener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Nothing beyond the platform default is done on low memory.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // The action decides the work; extras are read per action, and actions not listed here are
        // ignored.
        String action = intent.getAction();

        // Starting the service and creating its receivers is all this action does.
        if (action.equals("com.privomex.Wisin.AudioCache.action.START")) {
            // starting the service is all that is needed
        }
        else if (action.equals("com.privomex.Wisin.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.privomex.Wisin.extra.FILENAME");

            // A SAVE_CACHE request without a filename saves the current cache file.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;

            // With ONLY_IF_CHANGED set, the save happens only when hasUnsavedChanges is true; for
            // example, a change at 5000 ms and a save at 6000 ms means no save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.privomex.Wisin.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasUnsavedChanges()) saveCache(filename);
        } else if (action.equals("com.privomex.Wisin.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.privomex.Wisin.extra.FILENAME");

            // A LOAD_CACHE request without a filename reloads the current cache file.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;

            startLoading(filename);
        } else if (action.equals("com.privomex.Wisin.AudioCache.action.DOWNLOAD")) {
            String source = intent.getStringExtra("com.privomex.Wisin.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.privomex.Wisin.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.privomex.Wisin.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.privomex.Wisin.extra.AUTOPLAY_INTENT");

            downloadAudio(source, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.privomex.Wisin.AudioCache.action.DELETE")) {
            String source = intent.getStringExtra("com.privomex.Wisin.extra.FROM_URI");

            deleteCachedFile(source);
        }
        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // BROADCASTS

    final void broadcastEmptyError() {
        // Sends an ERROR broadcast with an empty FILE extra and no message. It is used for load
        // and save failures and for download errors that carry no message.
        Intent intent = new Intent();
        intent.setAction("com.privomex.Wisin.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.privomex.Wisin.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that filename has become, or has been merged into, the active cache.
     */
    final void broadcastLoaded(@Nullable String filename) {
        Intent intent = new Intent();
        intent.setAction("com.privomex.Wisin.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.privomex.Wisin.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves; the filename is the only extra.
     */
    final void broadcastCancelled(@Nullable String filename) {
        Intent intent = new Intent();
        intent.setAction("com.privomex.Wisin.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.privomex.Wisin.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a file for source has been written to filePath, whether the download belongs to
     * this cache file or was recorded in another one by the updater.
     */
    final void broadcastDownloaded(@Nullable String source, @Nullable String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.privomex.Wisin.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.privomex.Wisin.extra.FROM_URI", source);
        intent.putExtra("com.privomex.Wisin.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(@Nullable String source, @Nullable String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.privomex.Wisin.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.privomex.Wisin.extra.FROM_URI", source);
        intent.putExtra("com.privomex.Wisin.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes in the FILE extra so listeners can link the message to a cache item.
     */
    final void broadcastError(@Nullable String key, @Nullable String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.privomex.Wisin.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.privomex.Wisin.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.privomex.Wisin.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty name, or a name already being loaded, is ignored. loadingFilename is set before the
     * loader starts, and a pending load for the same name is cleared because it is now running.
     */
    final void startLoading(@Nullable String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.privomex.Wisin.extra.FILENAME", filename);

            loadingFilename = filename;
            startService(intent);

            if (filename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    // CALLBACK RECEIVERS

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * MERGE_AND_DELETE marks loads started by mergeAndDelete; those are merged into the active
         * map and their file is deleted. Other loads are used only if they are for the current
         * file. Cancellations and normal failures are broadcast only when they match
         * loadingFilename.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privomex.Wisin.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.privomex.Wisin.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.privomex.Wisin.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // Stamping the change makes the merged content count as unsaved, so the
                        // next save writes it.
                        if (mergeIntoCache(filename)) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A normal load result is used only if its file is still the current
                        // selection; results for a file the user has left are ignored.
                        if (filename.equals(currentFilename)) {
                            // Passing true keeps entries the active map gathered while the load
                            // was running, by merging them into the loaded map when it is a
                            // different object.
                            selectCache(filename, true);

                            if (filename.equals(pendingFilename)) pendingFilename = "";
                            lastChangeMillis = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            // Cleared last so a later LOAD_CACHE for the same name is accepted
                            // again.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.privomex.Wisin.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.privomex.Wisin.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.privomex.Wisin.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.privomex.Wisin.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.privomex.Wisin.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // The merge source does not exist, so it is recorded and mergeAndDelete will
                    // not try to load it again.
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastEmptyError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.privomex.Wisin.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.privomex.Wisin.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.privomex.Wisin.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are not broadcast; only a failed normal load
                // for loadingFilename reports an error.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastEmptyError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Results are used only when their filename matches savingFilename. Each outcome, whether
         * SAVED, CANCELLED or ERROR, clears savingFilename and then starts any pending load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privomex.Wisin.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.privomex.Wisin.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // Changes recorded after this moment will be newer than it, so
                    // hasUnsavedChanges becomes true again only after a further change.
                    lastSaveMillis = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.privomex.Wisin.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.privomex.Wisin.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    // Cleared before the pending load starts, so another save of the same name can
                    // run.
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.privomex.Wisin.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.privomex.Wisin.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.privomex.Wisin.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.privomex.Wisin.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastEmptyError();

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * matched is true when the download was started for the current cache file. An unmatched
         * download is still handled here when the active map contains its source. For DOWNLOADED,
         * it is also sent on to the updater so the owning file records it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean matched = false;
            String cacheFilename = intent.getStringExtra("com.privomex.Wisin.extra.AUDIO_CACHE_FILENAME");
            if (cacheFilename != null && cacheFilename.equals(currentFilename)) matched = true;

            if ("com.privomex.Wisin.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String source = intent.getStringExtra("com.privomex.Wisin.extra.FROM_URI");

                if (source != null && source.length() > 0) {
                    // Downloads for other cache files whose source is not in the active map are
                    // not reflected in the active map or in the broadcasts.
                    if (matched || cacheMap.contains(source)) {
                        String path = intent.getStringExtra("com.privomex.Wisin.extra.TO_PATH");

                        cacheMap.setState(source, CacheItem.CacheState.DOWNLOADING);

                        // Recording the source makes the later DOWNLOADED, CANCELLED or ERROR
                        // result lower activeDownloadCount, so only a counted (matched) download
                        // is recorded.
                        if (matched) addPendingDownload(source);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.privomex.Wisin.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.privomex.Wisin.extra.FROM_URI", source);
                        downloadingIntent.putExtra("com.privomex.Wisin.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // This check is not chained with else, but the two actions are different, so only one
            // branch runs for any broadcast.
            if ("com.privomex.Wisin.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String source = intent.getStringExtra("com.privomex.Wisin.extra.FROM_URI");

                if (source != null && source.length() > 0) {
                    if (matched || cacheMap.contains(source)) {
                        String path = intent.getStringExtra("com.privomex.Wisin.extra.TO_PATH");

                        // The item is marked downloaded and its state set, which goes through the
                        // map's callback like any other state change.
                        cacheMap.setDownloaded(source, true);
                        cacheMap.setState(source, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.privomex.Wisin.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent comes with the download result; if it has
                        // been cancelled, the exception is ignored and playback is not started.
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.privomex.Wisin.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignored
                                }
                            }
                        }

                        // counted must be computed before the source is removed from pendingDownloads,
                        // because isPendingDownload returns false once it is gone and the count
                        // would then never drop.
                        boolean counted = matched || isPendingDownload(source);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(source);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(source, path);

                        // Example: with two counted downloads the count is 2. The first result
                        // leaves 1, and the second reaches 0, which saves the cache and leaves the
                        // foreground, removing the notification.
                        if (counted) {
                            --activeDownloadCount;

                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                persistCurrentIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // This runs even when the active map contains the source, so an unmatched
                    // result is also recorded in the cache file it was started for.
                    if (!matched) {
                        // the download belongs to another cache file, let the updater record it there
                        String path = intent.getStringExtra("com.privomex.Wisin.extra.TO_PATH");
                        // The updater needs all three values; if any is empty, nothing is
                        // forwarded.
                        if (cacheFilename != null && !cacheFilename.isEmpty() && source != null && !source.isEmpty() && path != null && !path.isEmpty()) {
                            Intent setDownloadedIntent = new Intent("com.privomex.Wisin.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Every extra of the result is copied, including AUTOPLAY and its
                            // PendingIntent, so the updater's SAVED result can still start
                            // playback.
                            if (intent != null) setDownloadedIntent.putExtras(intent.getExtras());
                            setDownloadedIntent.putExtra("com.privomex.Wisin.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            setDownloadedIntent.putExtra("com.privomex.Wisin.extra.KEY", source);
                            setDownloadedIntent.putExtra("com.privomex.Wisin.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            } else if ("com.privomex.Wisin.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress is shown in the single download notification, with the base name of the
                // target file as its text.
                String source = intent.getStringExtra("com.privomex.Wisin.extra.FROM_URI");

                if (source != null && source.length() > 0) {
                    if (matched || cacheMap.contains(source)) {
                        // Missing byte counts default to 0, and both values are narrowed to int
                        // for setProgress.
                        long progress = intent.getLongExtra("com.privomex.Wisin.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.privomex.Wisin.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.privomex.Wisin.extra.TO_PATH");
                        String fileName = (path != null) ? baseName(path) : "";

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.privomex.Wisin.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String source = intent.getStringExtra("com.privomex.Wisin.extra.FROM_URI");

                if (source != null && source.length() > 0) {
                    if (matched || cacheMap.contains(source)) {
                        // The item is marked cancelled. The count is lowered only for downloads
                        // this service counted, that is matched ones or ones still in
                        // pendingDownloads.
                        cacheMap.setState(source, CacheItem.CacheState.CANCELLED);

                        if (matched || isPendingDownload(source)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(source);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }

                            --activeDownloadCount;

                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                persistCurrentIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.privomex.Wisin.FileDownloader.broadcast.ERROR".equals(action)) {
                String source = intent.getStringExtra("com.privomex.Wisin.extra.FROM_URI");

                if (source != null && source.length() > 0) {
                    if (matched || cacheMap.contains(source)) {
                        // The item is marked as failed. A non-empty message is broadcast together
                        // with the source; without one, the generic empty error is sent.
                        cacheMap.setState(source, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.privomex.Wisin.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            AudioCacheService.this.broadcastError(source, errorMessage);
                        } else {
                            AudioCacheService.this.broadcastEmptyError();
                        }

                        if (matched || isPendingDownload(source)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(source);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }

                            --activeDownloadCount;

                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                persistCurrentIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results from the updater, which records downloads in cache files other than the
         * current one. Only sources still in pendingDownloads lower activeDownloadCount, and SAVED
         * always broadcasts DOWNLOADED and runs any autoplay intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privomex.Wisin.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String source = intent.getStringExtra("com.privomex.Wisin.extra.KEY");

                if (source != null && source.length() > 0) {
                    String path = intent.getStringExtra("com.privomex.Wisin.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.privomex.Wisin.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.privomex.Wisin.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // ignored
                            }
                        }
                    }

                    // The source is counted only if this service started it and the downloader
                    // result did not already remove it from the set.
                    if (isPendingDownload(source)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(source);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(source, path);

                        --activeDownloadCount;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            persistCurrentIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(source, path);
                    }
                }
            } else if ("com.privomex.Wisin.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String source = intent.getStringExtra("com.privomex.Wisin.extra.KEY");

                // Cancelled or failed updates send no broadcast of their own; they only release
                // the download count when it is still held.
                if (source != null && source.length() > 0 && isPendingDownload(source)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(source);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    --activeDownloadCount;

                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;

                        persistCurrentIfChanged();

                        stopForeground(true);
                    }
                }
            } else if ("com.privomex.Wisin.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String source = intent.getStringExtra("com.privomex.Wisin.extra.KEY");

                if (source != null && source.length() > 0 && isPendingDownload(source)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(source);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    --activeDownloadCount;

                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;

                        persistCurrentIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Switching files: selecting the current file again does nothing. With no current file yet,
     * the new file is selected and whatever the active map has gathered is merged in. Otherwise
     * the outgoing map is registered and saved under its own name, and the new file is selected
     * without merging.
     */
    @Override
    public final void selectFile(@Nullable String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) return;

                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }

                // Registering before saving keeps the outgoing map reachable by name, so the saver
                // can find it and a later selectFile of that name takes it from memory.
                registerCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }

            selectCache(filename, false);
        }
    }

    @Override
    public final void mergeAndDelete(@Nullable String filename) {
        // Asks the loader to load filename with MERGE_AND_DELETE set. The loader receiver then
        // calls mergeIntoCache, or marks the file not found. Files already marked not found, and
        // the current file, are skipped.
        if (filename .length() > 0) {
            int len = filename .length();

            boolean notFound = false;

            if (len > 0) {
                // Reads the same preferences key that markNotFound writes.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                notFound = (prefs != null) ? prefs.getBoolean("notfound_" + filename , false) : false;
            }

            if (!notFound) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.privomex.Wisin.extra.FILENAME", filename);
                    intent.putExtra("com.privomex.Wisin.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

    @Override
    public final boolean queueDownload(@Nullable String source) {
        // Same as downloadAudio without overwrite, autoplay or a PendingIntent.
        return downloadAudio(source, false, false, null);
    }

    /**
     * True only for sources this service has started and whose result has not yet been handled.
     */
    final boolean isPendingDownload(@Nullable String source) {
        return pendingDownloads != null && source != null && pendingDownloads.contains(source);
    }

    @Override
    public final boolean downloadAudio(@Nullable String source, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPendingDownload(source)) return true;

        if (cacheMap != null && source != null && source.length() > 0) {
            // Example: an item marked cached whose file is missing from disk falls through and is
            // downloaded again.
            if (!overwrite && cacheMap.isCached(source)) {
                String filePath = cacheMap.getFilePath(source);
                File file = new File(filePath);

                if (file.exists()) {
                    cacheMap.setState(source, CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.privomex.Wisin.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra("com.privomex.Wisin.extra.FROM_URI", source);
                    intent.putExtra("com.privomex.Wisin.extra.TO_PATH", filePath);

                    localBroadcastManager.sendBroadcast(intent);

                    return true;
                }
            }

            if (ConnectivityUtils.isConnected()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                    .build();

                // The count goes up before startForeground, so each started download is matched by
                // exactly one decrement when its result arrives.
                ++activeDownloadCount;

                // Each download started puts the service in the foreground under the download
                // notification id. It stays there until activeDownloadCount returns to 0.
                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setState(source, CacheItem.CacheState.QUEUED);

                // The result of mkdirs is not checked; the call makes sure the directory exists
                // before the path is created inside it.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The new path is stored in the map first, and TO_PATH is then read back through
                // getFilePath, so the map and the downloader use the same path.
                String path = cacheMap.createPath(source);
                cacheMap.setPath(source, path);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.privomex.Wisin.extra.FROM_URI", source);
                intent.putExtra("com.privomex.Wisin.extra.TO_PATH", cacheMap.getFilePath(source));
                // The accepted and unacceptable MIME types are passed for the downloader to use.
                intent.putExtra("com.privomex.Wisin.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.privomex.Wisin.extra.AUTOPLAY", autoplay);
                // Receivers compare this name with currentFilename to decide whether a result is
                // matched.
                intent.putExtra("com.privomex.Wisin.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.privomex.Wisin.extra.TIMESTAMP", System.currentTimeMillis());

                if (pendingIntent != null) intent.putExtra("com.privomex.Wisin.extra.AUTOPLAY_INTENT", pendingIntent);

                intent.putExtra("com.privomex.Wisin.extra.OVERWRITE", false);

                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");

                intent.putStringArrayListExtra("com.privomex.Wisin.extra.UNACCEPTABLE_MIME_TYPES", list);

                startService(intent);

                // Recording the source makes repeated downloadAudio calls return early and lets
                // its result lower the count.
                addPendingDownload(source);

                return true;
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(@Nullable String source) {
        // A cancel request is sent only for items that are QUEUED or DOWNLOADING. The downloader's
        // CANCELLED broadcast then updates the state and the count.
        if (cacheMap != null && source != null && source.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(source);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.privomex.Wisin.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.privomex.Wisin.extra.FROM_URI", source);
                intent.putExtra("com.privomex.Wisin.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.privomex.Wisin.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(@Nullable String source) {
        // Only cached items are deleted, and only when the device is connected; in every other
        // case false is returned.
        if (cacheMap != null && source != null && source.length() > 0 && ConnectivityUtils.isConnected() && cacheMap.isCached(source)) {
            String path = cacheMap.getFilePath(source);

            if (path != null && path.length() > 0) {
                File file = new File(path);

                if (file.exists()) {
                    // The callback may run after onDestroy has cleared cacheMap.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onDeleted(boolean removed) {
                            // On success the item goes back to not downloaded and READY; on
                            // failure an ERROR with the path is broadcast.
                            if (removed) {
                                map.setDownloaded(source, false);
                                map.setState(source, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(source, path);
                            }
                            else {
                                AudioCacheService.this.broadcastError(source, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                    // true means the deletion was started, not that it succeeded; the callback
                    // reports the outcome.
                    return true;
                }

                // When the file is already gone, the item is reset straight away, with no task and
                // no DELETED broadcast.
                cacheMap.setDownloaded(source, false);
                cacheMap.setState(source, CacheItem.CacheState.READY);
            }

            return true;
        }
        return false;
    }

    /**
     * @param key the key associated with the cache item
     * @return the cache item
     */
    @Override
    public final CacheItem getCacheItem(@Nullable String key) {
        // After onDestroy an empty item is returned instead of null.
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * @param key the key to be tested
     * @return true if the cache contains an item associated with the specified key, otherwise false
     */
    @Override
    public final boolean containsItem(@Nullable String key) {
        // Returns false once onDestroy has cleared the map.
        return (cacheMap != null) ? cacheMap.contains(key) : false;
    }

    /**
     * <p>The cache item being tested must be associated with the key.
     *
     * @param key the key to be tested
     * @return true if a file has been downloaded for the cache item, otherwise false
     */
    @Override
    public final boolean hasCachedFile(@Nullable String key) {
        // Only the map's cached flag is checked here; whether the file exists on disk is not
        // checked.
        return (cacheMap != null) ? cacheMap.isCached(key) : false;
    }

    /**
     * <p>Return the file path associated with the specified key.
     *
     * @param key the key
     * @return the file path associated with the key
     */
    @Override
    public final String getFilePath(@Nullable String key) {
        // Returns "" once onDestroy has cleared the map.
        return (cacheMap != null) ? cacheMap.getFilePath(key) : "";
    }
}
