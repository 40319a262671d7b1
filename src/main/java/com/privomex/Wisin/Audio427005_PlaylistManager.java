/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing each job from the incoming intent's action string. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when it is older than a maximum age, and keeps the result in
 * the static lastPlaylist. An expand rebuilds lastPlaylist with tracks from string-array resources
 * and can then save it, while a save writes lastPlaylist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, and results go out as
 * local broadcasts. A cancel intent is acted on in onStartCommand, which can reach a job that is
 * already running.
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

public class Audio427005_PlaylistManager extends IntentService
{    
	/**
	 * These action strings select the branch taken in onHandleIntent; ACTION_CANCEL is also tested
	 * earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.privomex.Wisin.Audio427005.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.privomex.Wisin.Audio427005.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.privomex.Wisin.Audio427005.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.privomex.Wisin.Audio427005.PlaylistManager.action.CANCEL";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this app
	 * process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.privomex.Wisin.Audio427005.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.privomex.Wisin.Audio427005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.privomex.Wisin.Audio427005.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.privomex.Wisin.Audio427005.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.privomex.Wisin.Audio427005.PlaylistManager.broadcast.ERROR";

	/**
	 * The same keys are read from incoming intents and written into outgoing broadcasts, for
	 * example EXTRA_FILENAME and EXTRA_STATUS.
	 */
	private static final String EXTRA_FILENAME = "com.privomex.Wisin.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.privomex.Wisin.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.privomex.Wisin.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.privomex.Wisin.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.privomex.Wisin.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.privomex.Wisin.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privomex.Wisin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.privomex.Wisin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privomex.Wisin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * setStatus writes the key "STATUS" into the preferences file with this name, and readStatus
	 * reads it back.
	 */
	private static final String PREFS_NS = "com.privomex.Wisin.Audio427005.PlaylistManager";

	/**
	 * Used when a load intent carries no max-age extra: one day, 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * The prefix matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_
	 * keys, which use a shorter prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.privomex.Wisin.Audio427005.PlaylistManager.";
	}

	public Audio427005_PlaylistManager()
    {
    	super("Audio427005_PlaylistManager");
    }
	
	static Intent createLoadIntent(Context context, String filename) 
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio427005_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so no age check is made.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Only use cached copy if it exists, regardless of how old
        return intent;
    }

	private LocalBroadcastManager broadcastManager;
	/**
	 * The field is volatile because the worker thread writes it while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Returns UNKNOWN when the preferences or the key are missing; otherwise it parses the enum
	 * name that setStatus stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Each job replaces these fields; they are volatile so that onStartCommand and onDestroy, on
	 * the main thread, act on the current ones. Only a cancel intent sets cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	private volatile boolean cancelled;
	
	/**
	 * The field is static, so it outlives any one service instance; load and expand replace it,
	 * and save reads it.
	 */
	private static Playlist lastPlaylist;
	
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;	
	}
	
	/**
	 * These helpers read the persisted status, so callers can check progress without binding to
	 * the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING  // Don't stop saving if service gets destroyed
			&& loader != null && (loader.isPending() || loader.isRunning()))
		{			
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;			
		}		
		// The expander is cancelled whether or not a save is under way.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{			
			expander.cancel();			
		}		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is persisted before any work starts, so isLoadingOrExpanding reports true
			// during the whole load.
			setStatus(PlaylistStatus.LOADING);
			
			// Get parameters
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
							
			// A null or empty filename skips loading and ends in ERROR_LOADING.
			if (filename != null && !"".equals(filename))
			{					
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is only checked once loadPlaylist returns; the flag, the loader and
				// the expander all count, and the error broadcast carries CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);					
					return;
				}				
				if (playlist != null)
				{									
					// Notify activities that a new playlist was loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// lastPlaylist is set before sending, so receivers can call getLastPlaylist;
					// the broadcast itself holds only the id.
					lastPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else
				{
					// Notify activities that a playlist was not loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why loading failed, for example STALE when the
					// file was too old or NOT_FOUND.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);				
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);		
			Playlist playlist = null;	
			// A local copy is taken so that a setLastPlaylist call during expansion cannot change
			// which playlist is expanded.
			Playlist collapsedPlaylist = lastPlaylist;
			if (collapsedPlaylist != null)
			{				
				final String collapsedPlaylistId = collapsedPlaylist.id;
				
				// Get parameters
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, collapsedPlaylist.id);					
					return;
				}	
				else if (collapsedPlaylist != null)
				{
					final Resources res = getResources();
					if (res != null)
					{
						// The builder keeps the collapsed playlist's id and name and copies its
						// description, metadata, options and extras. build() then adds the tracks
						// from the four arrays.
						expander = (new Playlist.Builder(collapsedPlaylist.id, collapsedPlaylist.name));
						if (expander != null)
						{
							String[] fileNames = res.getStringArray(filesResId);
							String[] trackTitles = res.getStringArray(titlesResId);
							String[] trackDescriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = collapsedPlaylist.description;
							expander.metadata = collapsedPlaylist.metadata;
							expander.options = collapsedPlaylist.options;
							expander.extras = collapsedPlaylist.extras;
							playlist = expander.addTracks(fileNames, trackTitles, trackDescriptions, trackTypes).build();	
						}
					}
				}					
				
				// A cancel that arrives while build() runs is detected only here, after the build
				// finishes.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, collapsedPlaylistId);
					return;
				}
				
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the collapsed playlist before lastPlaylist is replaced
					// by the expanded one.
					AudioService.onPlaylistExpanded(collapsedPlaylist);
					// Notify activities that the playlist was expanded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					lastPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					// The save runs on the same worker thread after the broadcast, so receivers
					// get EXPANDED before SAVED or ERROR.
					if (save)
					{
						savePlaylist(playlist, filename);	
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, collapsedPlaylistId);	
				}
			}
			else
			{
				// Without a lastPlaylist, the error broadcast carries only the status.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);	
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If lastPlaylist is null, savePlaylist reports ERROR_SAVING.
			savePlaylist(lastPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Returns null without changing status when the loader was cancelled or failed. It returns
	 * null with STALE when the age check fails. Example: maxAgeMillis 86,400,000 and a timestamp
	 * 90,000,000 ms before now gives an age above the maximum, so the result is STALE; a timestamp
	 * in the future gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return playlist;
		}
		try
		{
			// now is read before load(), so time spent loading is not added to the file's age.
			final long now = System.currentTimeMillis();				
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
			{
				return playlist;
			}			
			long ageMillis = now - loader.timestamp;
			
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);		 			
				return null;
			}
						
			playlist = loader.read(this);
			// FRESH is set only after read() succeeds, and then AudioService is notified.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * The new loader replaces the field, so a cancel intent targets the save, while onDestroy
	 * leaves it running because status is SAVING. Success returns early after the SAVED broadcast;
	 * a null playlist, a bad filename or an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);	
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{		
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so a readStatus call on another thread sees the
				// new status as soon as this returns.
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String collapsedPlaylistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is the reason for the error; the filename and playlist id are added
		// only when they are non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (collapsedPlaylistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, collapsedPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();	
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
