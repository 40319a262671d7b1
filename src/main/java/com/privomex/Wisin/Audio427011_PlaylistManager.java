/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist file with an optional
 * age limit, expands the current playlist with tracks named by string-array resources, and saves a
 * playlist to a file. Each action records its progress through setStatus, which updates the
 * instance field and also commits the status name to private shared preferences, so the static
 * getStatus and is… helpers can report it from any context. Outcomes go out as local broadcasts
 * carrying the filename, the playlist id or the status name. The loaded or expanded playlist is
 * held in a static field that outlives the service instance and feeds the expand and save actions.
 * A cancel intent is caught in onStartCommand, which flags the running loader or expander before
 * that intent is queued.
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

public class Audio427011_PlaylistManager extends
		IntentService
{
	/**
	 * Local broadcast actions; each is the shared action prefix plus a suffix, so receivers must
	 * filter on the full string built here.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Name of the private preferences file that keeps the status after the service instance is
	 * gone.
	 */
	private static final String PREFS_NAME = "com.privomex.Wisin.Audio427011.PlaylistManager";

	/**
	 * Preference key whose value is a PlaylistStatus constant name, written by setStatus and
	 * parsed by getStatus.
	 */
	static final String PREF_STATUS = "STATUS";
	
	public static String getActionPrefix()
	{
		return "com.privomex.Wisin.Audio427011.PlaylistManager.";
	}

    /**
     * Intent actions read by onHandleIntent; ACTION_CANCEL is also intercepted earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	static final String EXTRA_FILENAME = "com.privomex.Wisin.PlaylistManager.extra.FILENAME";
	
	static final String EXTRA_MAX_AGE_MILLISECS = "com.privomex.Wisin.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_FILES_RES_ID = "com.privomex.Wisin.PlaylistManager.extra.FILES_RES_ID";
	
	static final String EXTRA_TITLES_RES_ID = "com.privomex.Wisin.PlaylistManager.extra.TITLES_RES_ID";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privomex.Wisin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.privomex.Wisin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privomex.Wisin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String EXTRA_PLAYLIST_ID = "com.privomex.Wisin.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String EXTRA_STATUS = "com.privomex.Wisin.PlaylistManager.extra.STATUS";
	
	private LocalBroadcastManager localBroadcaster;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Set on the main thread by a cancel intent and checked by the worker between steps.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader from the latest load or save, so that onStartCommand and onDestroy can mark
     * it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Builder for the expand in progress, kept in a field so the cancel path can reach it.
     */
    private volatile Playlist.Builder expander;

    /**
     * Static, so it is shared by every instance of the service and by callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    public Audio427011_PlaylistManager()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio427011_PlaylistManager");
    }

    static Intent buildLoadIntent( final Context context, final String filename )
    {
        final Intent intent = new Intent( Audio427011_PlaylistManager.ACTION_LOAD, null, context, Audio427011_PlaylistManager.class );
        intent.putExtra( Audio427011_PlaylistManager.EXTRA_FILENAME, filename );
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // maxAgeMillis > 0; intents without this extra get the one-day default instead.
        intent.putExtra( Audio427011_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L );
        
        return intent;
    }

    /**
     * Returns null when stale, missing, unreadable, or when load reports cancellation or an error.
     * In the last two cases the status is left as the caller set it.
     */
    private Playlist loadPlaylist( final String filename, final long maxAgeMillis )
    {
	    Playlist playlist = null;
	    
	    try
	    {
	    	loader = new Playlist.PlaylistLoader();
	    	
        	if ( loader != null )
        	{
		    	// Taken before load runs, so the time spent reading does not count toward the
		    	// file's age.
		    	final long now = System.currentTimeMillis();
        		
	    		loader.load( this, filename );
	    		
	    		if ( !loader.isCancelled() && !loader.hasFailed() )
	    		{
		            // Compares wall-clock time with loader.timestamp; e.g. with maxAgeMillis
		            // 86,400,000 and a timestamp 90,000,000 ms ago, the age exceeds the limit, so
		            // the status becomes STALE and null is returned.
		            final long fileAgeMillis = now - loader.timestamp;
		            
		            // A negative age, meaning a timestamp later than now, is also treated as
		            // stale.
		            if ( maxAgeMillis > 0 && ( fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis ) )
		            {
		                setStatus( PlaylistStatus.STALE );
		                
		                return playlist;
		            }
		            
		            // The status becomes FRESH only after read returns, and AudioService is told
		            // before the caller broadcasts.
		            playlist = loader.read( this );
		            
		            setStatus( PlaylistStatus.FRESH );

		            AudioService.onPlaylistLoaded( playlist );
    			}
        	}
        }
        catch ( final FileNotFoundException e )
        {
        	setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch ( final IOException e )
        {
            e.printStackTrace();
            
            setStatus( PlaylistStatus.ERROR_LOADING );
        }

        return playlist;
    }
    
    /**
     * Reads the status from preferences rather than from the instance field, so it works from any
     * context without a running service. It returns UNKNOWN when the key is absent, and a stored
     * string that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus( final ContextWrapper context )
    {
        PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        
        if ( prefs != null )
        {
            if (prefs.contains(PREF_STATUS))
            {
                plStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return plStatus;        
    }

    @Override
	public void onCreate()
	{
		super.onCreate();
		
		localBroadcaster = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// A loader used by a save in progress is not marked cancelled when the service is
		// destroyed; a pending or running load is.
		if ( status != PlaylistStatus.SAVING )
		{
	        if (loader != null && (loader.isPending() || loader.isRunning()))
	        {
	        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
		}
	        
    	if ( expander != null && ( expander.isRunning() || expander.isPending() ) )
    	{
        	expander.cancel();
    	}
		
		super.onDestroy();
	}    
	
	/**
	 * Replaces the static playlist that the expand and save actions work on.
	 */
	static void setCurrentPlaylist( final Playlist playlist )
    {
        currentPlaylist = playlist;
    }
	
	private void savePlaylist( final Playlist playlist, final String filename )
	{
    	// Invalid input fails early, and ERROR_SAVING is stored before broadcastError so that the
    	// broadcast carries that status.
    	if ( ( playlist == null ) ||
             ( filename == null ) || 
             ( "".equals( filename ) ) )
    	{
    		setStatus( PlaylistStatus.ERROR_SAVING );
    		
    		broadcastError( filename, null );
    		
    		return;
    	}

		setStatus( PlaylistStatus.SAVING );
		
		// A new loader wrapping the playlist replaces the loader field, so a later cancel or
		// onDestroy sees this save's loader.
		loader = new Playlist.PlaylistLoader( playlist );
		
		if ( loader == null )
		{
		    return;
		}
		
	    try
	    {
			loader.save( this, filename );
	        
	    	// SAVED is set only when save returns without an IOException, and the saved broadcast
	    	// follows it.
	    	setStatus( PlaylistStatus.SAVED );
	    	
			final Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_SAVED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(EXTRA_FILENAME, filename);
	        
	        localBroadcaster.sendBroadcast( intent );
	    }
        catch ( final IOException e )
		{
        	e.printStackTrace();
        	
    		setStatus( PlaylistStatus.ERROR_SAVING );
            
            broadcastError( filename, null );
        }
	}
	
    /**
     * commit writes synchronously on the calling thread, so a getStatus call made after this
     * returns sees the new value.
     */
    private void setStatus( final PlaylistStatus status )
    {
    	this.status = status;
    	
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
		     SharedPreferences.Editor editor = prefs.edit();
		     
		     if (editor != null)
		     {
		    	 editor.putString(PREF_STATUS, status.name());
		    	 editor.commit();
		     }
        }
    }
    
    /**
     * The status name attached is whichever status was last set, so callers set the failure status
     * first; the filename and id extras are added only when they are non-null.
     */
    private void broadcastError( final String filename, final String playlistId )
    {
		final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        localBroadcaster.sendBroadcast( intent );
    }
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * This helper and the two below read the persisted status, so they reflect the last step
	 * recorded even when no service instance is running.
	 */
	static boolean isExpanding( final ContextWrapper context )
	{
		return ( getStatus( context ) == PlaylistStatus.EXPANDING );
	}
	
	static boolean isLoadingOrExpanding( final ContextWrapper context )
	{
	    final PlaylistStatus plStatus = getStatus( context );
	    
		return ( ( plStatus == PlaylistStatus.LOADING ) || ( plStatus == PlaylistStatus.EXPANDING ) );
	}
	
    static boolean isSavingOrExpanding( final ContextWrapper context )
    {
        final PlaylistStatus plStatus = getStatus( context );
        
        return ( ( plStatus == PlaylistStatus.SAVING ) || ( plStatus == PlaylistStatus.EXPANDING ) );
    }

    /**
     *
     * @param intent the Intent to handle
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Handles one intent at a time on the worker thread; each branch sets a starting status,
        // does its work, then stores a final status and broadcasts the outcome.
        if ( intent != null )
        {
        	final String action = intent.getAction();
        	
            if (ACTION_LOAD.equals(action))
            {
            	setStatus( PlaylistStatus.LOADING );
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day unless the intent says otherwise.
     	        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
     	        
     	        // An empty or missing filename ends the load as ERROR_LOADING before any file
     	        // access.
     	        if ( filename == null || "".equals( filename ) )
     	        {
                    setStatus( PlaylistStatus.ERROR_LOADING );

                    broadcastError( filename, null );

                    return;
     	        }

                final Playlist playlist = loadPlaylist( filename, maxAgeMillis );

                // Checked after loadPlaylist returns, so a cancel that arrived mid-load overrides
                // whatever status the load set; the expander check covers an expand that was
                // cancelled earlier in this instance.
                if (cancelled || 
                	(loader != null && loader.isCancelled()) ||
                	(expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

    	        // The NOT_LOADED broadcast carries the status loadPlaylist left: STALE, NOT_FOUND
    	        // or ERROR_LOADING, or still LOADING when the loader reported a failure.
    	        if ( playlist == null )
    	        {
            		final Intent broadcastIntent = new Intent();
           	        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	       	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	       	        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	       	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	       	        
	       	        localBroadcaster.sendBroadcast( broadcastIntent );
    	        }

                if (playlist != null)
                {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast is sent, so a receiver calling
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    localBroadcaster.sendBroadcast(broadcastIntent);
                }

                return;
            }
            
            if (ACTION_EXPAND.equals(action))
            {
            	setStatus( PlaylistStatus.EXPANDING );
            	
            	final Playlist playlist = getCurrentPlaylist();

            	// Captured before expansion so that error broadcasts can name the playlist if the
            	// expand fails.
            	final String oldPlaylistId = (playlist != null ? playlist.id : null);
            	
                if ( playlist != null )
                {
     		        // Resource extras that are not supplied default to 0.
     		        final int filesStringRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	            final int titlesStringRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsStringRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesStringRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename that is not empty; a null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals( filename ) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    final Playlist expanded;
                    // A cancel that arrived before the work starts ends the expand with
                    // CANCELLED_EXPANDING and the current playlist's id.
                    if (cancelled)
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                        broadcastError( null, playlist.id );

                        return;
                    }
                    else if (playlist != null)
                	{
                        final Resources res = getResources();

    	                if (res != null)
    	                {
    	            	    // The expander is built from the current playlist's id and name, and
    	            	    // its other metadata is copied below.
    	            	    expander = new Playlist.Builder(playlist.id, playlist.name);

    	            	    if (expander != null)
    	            	    {
        		                final String[] files = res.getStringArray(filesStringRes);
        		                final String[] titles = res.getStringArray(titlesStringRes);
        		                final String[] descriptions = res.getStringArray(descriptionsStringRes);
        		                final String[] trackTypes = res.getStringArray(trackTypesStringRes);
        		                
        		                expander.description = playlist.description;
        		                expander.metadata = playlist.metadata;
        		                expander.options = playlist.options;
        		                expander.extras = playlist.extras;

        	        	        expanded = expander.addTracks( files, titles, descriptions, trackTypes ).build();
    	            	    }
    	            	    else
    	            	    {
    	            	    	expanded = null;
    	            	    }
    	                }
    	                else
    	                {
    	                	expanded = null;
    	                }
                	}
                    else
                    {
                        expanded = null;
                    }
                	
                	// A cancel during addTracks or build is only seen here, after they return, and
                	// it takes precedence over any result.
                	if ( expander != null && expander.isCancelled() )
                    {
                		setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                        broadcastError( null, oldPlaylistId );
                        
                        return;
                    }

                    // A null result from any branch above ends the expand as ERROR_EXPANDING.
                    if (expanded != null)
                    {
                    	setStatus( PlaylistStatus.EXPANDED );
                    	AudioService.onPlaylistExpanded(playlist);
                    }
                    else
                    {
                		setStatus( PlaylistStatus.ERROR_EXPANDING );

                		broadcastError( null, oldPlaylistId );
                		
                		return;
                    }

                    if (expanded != null)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the static current one before the
                        // broadcast, so a save that follows writes it.
                        currentPlaylist = expanded;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding)    // Defaults to false if not specified.
                    {
                        // Runs on the same worker thread, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING, each with its own broadcast.
                        savePlaylist(expanded, filename);
                    }
                }
                else
                {
            		// With no current playlist there is nothing to expand, and the error carries
            		// neither a filename nor an id.
            		setStatus( PlaylistStatus.ERROR_EXPANDING );
            		
            		broadcastError( null, null );

                }
                
                return;
            }
            
            if (ACTION_SAVE.equals(action))
            {
                // SAVING is set here and again inside savePlaylist; the action saves whichever
                // playlist is current at this moment.
                setStatus( PlaylistStatus.SAVING );

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(), filename);
                
                return;
            }

            // The cancellation work is done in onStartCommand; by the time this queued intent
            // runs, the earlier work has finished.
            if (ACTION_CANCEL.equals(action))
            {
                return;
            }

            return;
        }

        return;
    }

    /**
     * Runs on the main thread as each intent arrives, unlike onHandleIntent, which waits for
     * earlier intents; that lets a cancel reach the load or expand already running. The cancel
     * intent is still passed to super and queued afterwards.
     */
    @Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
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

                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // the loader and expander.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
// public class Audio427011_PlaylistManager
