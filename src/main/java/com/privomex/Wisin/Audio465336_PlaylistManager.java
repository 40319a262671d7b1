/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome as a local broadcast. onStartCommand runs first for every intent: it acts on a cancel
 * request at once, setting the cancelled flag and cancelling the loader and builder, then queues
 * the intent for onHandleIntent, which handles load, expand and save in order. A load or expand
 * replaces the static currentPlaylist, which expand and save later read. Each step writes its
 * status both to a field and to SharedPreferences, so static helpers such as getStatus and
 * isExpanding can read it from any component. Expanding or saving before any load or
 * setCurrentPlaylist call ends with an error broadcast.
 */
package com.privomex.Wisin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.format.DateUtils;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio465336_PlaylistManager extends IntentService {

    public final static String PACKAGE_NAME = "com.privomex.Wisin";
    /**
     * Ends in a dot so action names can be appended to it; with the trailing dot removed it is
     * also the SharedPreferences file name, and getStatus and setStatus strip it the same way so
     * they use one file.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio465336.PlaylistManager.";

    /**
     * Used only when a load intent carries no max-age extra, so such a load rejects a playlist
     * older than one day as stale.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECONDS = DateUtils.DAY_IN_MILLIS;

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These four extras carry resource ids of string arrays for expansion; when one is missing,
     * getIntExtra returns 0.
     */
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only if the expand intent's filename extra is not an empty string; see onHandleIntent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_KEY_LOADER_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is seen by the static getters; a successful
     * load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * The loader, the builder, status and cancelled are volatile because onStartCommand and
     * onDestroy change them on the main thread while onHandleIntent reads them on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;

    /**
     * Keeps the latest status in memory so broadcasts can attach its name without reading
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Created in onCreate; every broadcast goes through it, so no broadcast is sent before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio465336_PlaylistManager() {
        super("Audio465336_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist stored
     * in the given file, accepting it regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component plus the action lets onHandleIntent pick the load branch.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio465336_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // loadPlaylist skips the age check for any max age not above 0, so a playlist of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only if the loader neither failed nor was cancelled and the stored copy
     * is young enough; otherwise it returns null. After a cancel or failure the status is left as
     * it was, LOADING when called from onHandleIntent. Age is measured from the start of the call.
     * Example: a copy saved 30 hours before, with the default limit, gives 108,000,000 ms >
     * 86,400,000 ms, so the status becomes STALE and null is returned. A negative age, from a
     * timestamp in the future, is stale too.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long startTimestamp = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = startTimestamp - this.loader.timestamp;
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Playback is notified before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException exception) {
                // Caught before IOException, so a missing file is reported as NOT_FOUND and not as
                // a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus last committed, so any component with a context can query it
     * while the service is idle or stopped; it gives UNKNOWN if no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.replaceAll("\\.$", ""), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_LOADER_STATUS)) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant, so renaming a constant breaks any status already stored.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_LOADER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio465336_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, a null filename or an empty filename ends at once with ERROR_SAVING and an
     * error broadcast; no file is touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) return;

        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // On success the filename is echoed back so receivers can match the broadcast to their
            // request.
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit rather than apply, so the write is done before the method returns and a
     * getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.replaceAll("\\.$", ""), Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) return;
        prefsEditor.putString(PREF_KEY_LOADER_STATUS, status.name());
        prefsEditor.commit();
    }

    /**
     * The status name tells receivers which step failed; filename and playlist id are added only
     * when known, so receivers must allow either one to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio465336_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(Audio465336_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(Audio465336_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these checks reads the status from preferences, not from the running instance's
     * field.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is under way the loader is not marked cancelled, so the save goes on
        // running.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isRunning() || this.loader.isPending()) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isDone()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	String action;
    	
    	// A null intent can reach the handler, for example when the system redelivers one, so it
    	// is ignored.
    	if (intent == null)
    		return;
        else
        	action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before validation, so a blank filename moves it straight to
            // ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECONDS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            // Checked after loading returns, so a cancel that came in during the load wins over a
            // result that was read: the playlist is dropped and CANCELLED_LOADING is reported.
            if (this.cancelled ||
                    (this.loader != null && this.loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                Audio465336_PlaylistManager.currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(Audio465336_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist output = null;
            // Read once into a local so that a concurrent setCurrentPlaylist cannot change the
            // playlist partway through the expansion.
            final Playlist current = currentPlaylist;
            if (current != null) {
                final String id = current.id;
                int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename with the flag set still gives true; savePlaylist then rejects it
                // with ERROR_SAVING after the expanded broadcast.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Resources res;
                // A cancel that arrives before the builder is made stops the expansion here,
                // before any resources are read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if ((res = getResources()) != null) {
                    // The new builder keeps the current playlist's id and name, so the expanded
                    // playlist replaces it under the same id.
                    this.expander = new Playlist.Builder(
                            current.id,
                            current.name);
                    if (this.expander != null) {
                        String[] newFiles = res.getStringArray(filesArrayId);
                        String[] newTitles = res.getStringArray(titlesArrayId);
                        String[] newDescriptions = res.getStringArray(descriptionsArrayId);
                        String[] trackTypes = res.getStringArray(typesArrayId);
                        // The builder carries over the current playlist's metadata, options,
                        // description and extras, so the expanded playlist keeps them.
                        this.expander.metadata = current.metadata;
                        this.expander.options = current.options;
                        this.expander.description = current.description;
                        this.expander.extras = current.extras;
                        output = this.expander.addTracks(
                                newFiles, newTitles, newDescriptions, trackTypes).build();
                    }
                }

                // The builder may be cancelled from onStartCommand while addTracks or build runs;
                // output is then thrown away.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                if (output != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(current);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced only after the status is EXPANDED and
                    // playback has been notified.
                    Audio465336_PlaylistManager.currentPlaylist = output;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, output.id);
                    broadcastManager.sendBroadcast(broadcast);

                    // The save runs on this same worker call, after the expanded broadcast, so
                    // receivers see EXPANDED before SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(output, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

            return;
        }

        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current at that moment; if nothing has been loaded or
            // set, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }

        // The cancel intent is still queued by super.onStartCommand, so it arrives here but does
        // nothing.
        if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it waits behind work already
     * queued, which lets a cancel reach a load or expansion that is under way.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null) {
	        String action = intent.getAction();
	        
	        if (ACTION_CANCEL.equals(action)) {
	            // The flag is never cleared, so for the rest of this instance's life every later
	            // load ends as CANCELLED_LOADING and every expand as CANCELLED_EXPANDING.
	            this.cancelled = true;
	
	            if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	
	            if (this.expander != null) {
	                this.expander.cancel();
	            }
	
	            stopSelf();
	        }
        }


        // The superclass queues every intent, cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
