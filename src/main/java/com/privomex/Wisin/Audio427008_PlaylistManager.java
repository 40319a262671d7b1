/*
 * Runs playlist work (loading from a file, expanding with tracks from string-array resources,
 * saving to a file) one intent at a time on the IntentService worker thread, and reports each
 * outcome as a local broadcast. The current playlist lives in a static field, so it outlives any
 * one service instance and is handed from a load to a later expand or save. Each step writes a
 * PlaylistStatus to a private SharedPreferences file before broadcasting, so other components can
 * poll it through readStatus and the is* helpers. A cancel intent is caught on the main thread in
 * onStartCommand, which flags the running loader or builder while the worker is busy.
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

public class Audio427008_PlaylistManager extends IntentService {
	
	// actions
	public static final String ACTION_LOAD_PLAYLIST = "com.privomex.Wisin.Audio427008.PlaylistManager.action.LOAD"; 
	public static final String ACTION_EXPAND_PLAYLIST = "com.privomex.Wisin.Audio427008.PlaylistManager.action.EXPAND"; 
	public static final String ACTION_SAVE_PLAYLIST = "com.privomex.Wisin.Audio427008.PlaylistManager.action.SAVE"; 
	public static final String ACTION_CANCEL_LOADING_AND_EXPANDING = "com.privomex.Wisin.Audio427008.PlaylistManager.action.CANCEL"; 
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =  "com.privomex.Wisin.Audio427008.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =  "com.privomex.Wisin.Audio427008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =  "com.privomex.Wisin.Audio427008.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =  "com.privomex.Wisin.Audio427008.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =  "com.privomex.Wisin.Audio427008.PlaylistManager.broadcast.ERROR";
	
	// extras
	public static final String EXTRA_FILENAME = "com.privomex.Wisin.PlaylistManager.extra.FILENAME";
	/**
	 * Read with a default of one day; a value of 0 or less turns the staleness check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISEC = "com.privomex.Wisin.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Each of the four IDs names a string-array resource passed to getStringArray; an absent extra
	 * reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.privomex.Wisin.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.privomex.Wisin.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privomex.Wisin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.privomex.Wisin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privomex.Wisin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Carries PlaylistStatus.name(), so receivers can turn it back with PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS = "com.privomex.Wisin.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.privomex.Wisin.PlaylistManager.extra.PLAYLIST_ID";
	
	// preferences
	public static final String PREFERENCES_FILE = "com.privomex.Wisin.Audio427008.PlaylistManager";
	public static final String PREFERENCES_STATUS_KEY = "STATUS";
	
	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, which is why they are volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;	
	private volatile Playlist.Builder expander;
	/**
	 * Static, so it is shared by all instances and kept after the service stops for as long as the
	 * process lives.
	 */
	private static Playlist loadedPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audio427008_PlaylistManager() {
		super("Audio427008_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field is reused for saving, so it is not marked cancelled while a save is in
		// progress.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may still be busy on the
		// worker, so setting the cancel state here can reach a load or expansion already under
		// way.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL_LOADING_AND_EXPANDING.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued; when the worker reaches it, it matches no action
		// branch in onHandleIntent and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			// load playlist
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);			
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					
					Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
					
					// re-check if cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null) {
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(playlist);
						result.putExtra(EXTRA_FILENAME, filename);
						result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(result);
					} else {
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// status holds whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader reported cancelled or
						// failed.
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, filename);
				 		broadcastManager.sendBroadcast(result);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			// expand playlist
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist refPlaylist = getLoadedPlaylist();						
				if (refPlaylist != null) {
					
					String sourcePlaylistId = refPlaylist.id;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still yields true here, because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
					Playlist expandedPlaylist = null;
					
					// re-check if cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, refPlaylist.id);
						return;

					// expand into a new playlist, carrying over attributes of the loaded one
					} else if (refPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							
							expander = new Playlist.Builder(refPlaylist.id, refPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = refPlaylist.description;
								expander.options = refPlaylist.options;
								expander.metadata = refPlaylist.metadata;
								expander.extras = refPlaylist.extras;
								// The builder shares the reference playlist's description,
								// options, metadata and extras objects and adds the resource
								// arrays as tracks.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} 
						}
					} 
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(refPlaylist);	
						
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so a receiver calling getLoadedPlaylist
						// gets the expanded playlist.
						setLoadedPlaylist(expandedPlaylist);
						result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(result);
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so a SAVED or ERROR broadcast
							// follows it.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			// save playlist
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; null leads to ERROR_SAVING.
				Playlist playlist = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);		
			}
		}
	}
		
	/**
	 * Returns the read playlist only if the load was neither cancelled nor failed and the file is
	 * fresh; otherwise returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the age is measured from the start of the call.
				long currentMillisec = System.currentTimeMillis();
				loader.load(Audio427008_PlaylistManager.this, filename);
				
				// see if loader was interrupted
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				
				// see if file is too old
				long age = currentMillisec - loader.timestamp;
				if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.read(Audio427008_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Overwrites the loader field, so a later cancel or onDestroy sees this save loader rather
		// than the earlier load loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);	
			broadcastManager.sendBroadcast(intent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Also updates the in-memory status that broadcastError reads, so it must be called before
	 * broadcastError.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_STATUS_KEY, newStatus.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}
		
	private void broadcastError(String filename, String sourcePlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status set just before this call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);	
		}
		if (sourcePlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);	
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Builds an explicit intent for this service with max age 0, so a load made from it never
	 * reports STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio427008_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
		return intent;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCES_STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Matches the start of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys, which
	 * begin with a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.privomex.Wisin.Audio427008.PlaylistManager.";
	}
	
}
