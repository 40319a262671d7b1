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
 * A service to load, expand, and save playlists.
 * All action requests take effect asynchronously;
 *  requestors receive notice of the results by broadcast messages.
 * Loading and expanding can be cancelled. In the case of playlist expansion,
 * cancelling the action causes the newly expanded playlist to be discarded.
 */
public class Audio427000_PlaylistManager extends IntentService {
	/**
	 * Action names use PREFIX, but extra keys use the shorter EXTRA_PREFIX, so the two prefixes
	 * must not be swapped.
	 */
	private static final String
		PREFIX = "com.privomex.Wisin.Audio427000.PlaylistManager.",
		EXTRA_PREFIX = "com.privomex.Wisin.PlaylistManager.extra.",
		PREFERENCES_NAME = "com.privomex.Wisin.Audio427000.PlaylistManager";

	public static String getPrefix(){
		return PREFIX;
	}
	
    private LocalBroadcastManager
    	broadcaster;
	
	// ACTION AND PROCEDURE-PARAMETER-RELATED FIELDS:
		
	/**
	 * Action to load a playlist from specified file.
	 * Parameters:
	 * - Playlist filename.
	 * - Maximum age of playlist data that is not stale (in milliseconds).
	 * Notes:
	 * - Broadcasts {@link #ACTION_PLAYLIST_LOADED}, {@link #ACTION_PLAYLIST_NOT_LOADED}
	 *    or {@link #ACTION_ERROR}.
	 */
    public static final String
    	ACTION_LOAD = PREFIX + "action.LOAD";
    /**
     * EXTRA_LOAD_FILENAME, EXTRA_EXPAND_FILENAME and EXTRA_PLAYLIST_FILENAME all resolve to the
     * same key, so one filename extra serves load, expand and save.
     */
    public static final String
	    EXTRA_LOAD_FILENAME = EXTRA_PREFIX + "FILENAME",
	    EXTRA_LOAD_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
     * cancelled while the worker thread is using it.
     */
    private volatile
    	Playlist.PlaylistLoader loader = null;
    
    /**
     * Returns an intent that invokes the {@link #ACTION_LOAD} action with the
     * specified filename and no maximum age.
     * @param context the context of the calling component.
     * @param filename of the playlist.
     * @return the intent.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent;
        intent = new Intent(
        		ACTION_LOAD,
        		null, 
        		context, 
                Audio427000_PlaylistManager.class);
        intent.putExtra(
        		EXTRA_LOAD_FILENAME, filename);
        // 0 means no age limit. Without this extra, ACTION_LOAD falls back to a 24-hour limit.
        intent.putExtra(
        		EXTRA_LOAD_MAX_AGE_MILLISECS, 0L);
        return intent;
    } // end of method createLoadIntent.

    /**
	 * Loads a playlist and records the resulting status.
	 * @param filename the name of the playlist file.
	 * @param maxAgeMillis the maximum age of data that is not stale; 0 or less for no limit.
	 * @return the loaded playlist; otherwise, null if it was stale, cancelled or there were errors.
	 */
    private Playlist loadPlaylist(
    		String filename, 
    		long maxAgeMillis){
    	Playlist returnValue;
    	
    	returnValue = null;
    	// Each load gets a new loader, so a cancel mark left on an earlier loader does not carry
    	// over.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null){
			try {
				long now, age;
				
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				// No status is set for a cancelled or failed load. The caller decides how to
				// report it.
				if (loader.isCancelled() ||
					loader.hasFailed()){
					returnValue = null;
				} // end of if the loading was cancelled or failed.
				else {
					age = now - loader.timestamp;
					// A timestamp in the future (negative age) also counts as stale. For example,
					// with a limit of 86400000 and an age of 90000000, the playlist is stale. With
					// a limit of 0 or less, the age is never checked.
					if (maxAgeMillis > 0 &&
						(age < 0 || age > maxAgeMillis)){
						returnValue = null;
						setStatus(PlaylistStatus.STALE);
					} // end of if playlist is stale.
					else {
						returnValue = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sets currentPlaylist and
						// broadcasts.
						AudioService.onPlaylistLoaded(returnValue);
					} 
				} // end of else the loading went through.
			} // end of try
    		catch (FileNotFoundException fnfe) {
    			// FileNotFoundException must be caught before IOException, because it is a
    			// subclass of it.
    			returnValue = null;
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				returnValue = null;
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			} // end of catch exception	    	
    	} // end of got a playlist loader.
    	return returnValue;
    } // end of method loadPlaylist.

    /**
	 * Returns the status of the asynchronous operation on the playlist.
	 * @param context the context to access a shared preference.
     * @return the status of the playlist.
	 */
    static PlaylistStatus getStatus(ContextWrapper context){
		PlaylistStatus returnValue;
		SharedPreferences prefs;
		
		returnValue = PlaylistStatus.UNKNOWN;
		// Reads the persisted status rather than the field, so callers without a service instance
		// can query it, even after the service is gone.
		prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null &&
			prefs.contains("STATUS")){
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			returnValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} // end of thing present in shared preferences.
		return returnValue;
	} // end of method getStatus.
    static boolean isExpanding(ContextWrapper context){
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context){
    	PlaylistStatus status;
    	
    	status = getStatus(context);
    	return status == PlaylistStatus.LOADING ||
    		status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context){
    	PlaylistStatus status;
    	
    	status = getStatus(context);
    	return status == PlaylistStatus.SAVING ||
    		status == PlaylistStatus.EXPANDING;
    }
    

    /**
     * In-memory copy of the persisted status. Error broadcasts and onDestroy read this copy.
     */
    private volatile
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//***** ACTION_EXPAND RELATED FIELDS *****
    /**
     * Action to expand the current playlist with more tracks.
     * Parameters:
     * - ID of the string array of file names.
     * - ID of the string array of titles.
     * - ID of the string array of descriptions.
     * - ID of the string array of track types.
     * - Playlist filename and whether to save after expanding.
     * Notes:
     * - Broadcasts {@link #ACTION_PLAYLIST_EXPANDED} or {@link #ACTION_ERROR}.
	 */
    public static final String
    	ACTION_EXPAND = PREFIX + "action.EXPAND",
	    EXTRA_EXPAND_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
	    EXTRA_EXPAND_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
	    EXTRA_EXPAND_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
	    EXTRA_EXPAND_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
	    EXTRA_EXPAND_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
	    EXTRA_EXPAND_FILENAME = EXTRA_PREFIX + "FILENAME";
    
    /**
     * Static, so it outlives any single service instance in the process. Only successful loads and
     * expansions replace it.
     */
    private static Playlist
	    currentPlaylist = null; // set by LOAD and EXPAND operations.

    private volatile
    	Playlist.Builder expander;
    
	//***** ACTION_SAVE-RELATED FIELDS *****.
	
    /**
     * Action to save the current playlist to a file.
     * Parameters:
     * - Playlist filename.
     * Notes:
     * - Broadcasts {@link #ACTION_PLAYLIST_SAVED} or {@link #ACTION_ERROR}.
     */
    public static final String
    	ACTION_SAVE = PREFIX + "action.SAVE";
    
	/**
	 * Saves a playlist.
	 * Broadcasts {@link #ACTION_PLAYLIST_SAVED} if the playlist was saved;
	 * otherwise, broadcasts {@link #ACTION_ERROR}.
	 * @param playlist the playlist to save.
	 * @param filename the name of the playlist file.
	 */
    private void savePlaylist(Playlist playlist, String filename){
    	// A null playlist, or a null or empty filename, ends as ERROR_SAVING. The error broadcast
    	// may then carry no filename.
    	if (playlist != null &&
    		filename != null &&
    		!"".equals(filename)){
    		
    		setStatus(PlaylistStatus.SAVING);
        	// Saving reuses the loader field. onDestroy checks for SAVING so it leaves this loader
        	// alone.
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader != null){
        		try {                                                          
    				loader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
            		Intent intent = new Intent();
            	    intent.setAction(ACTION_PLAYLIST_SAVED);
            	    intent.addCategory(Intent.CATEGORY_DEFAULT);
            	    intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    				broadcaster.sendBroadcast(intent);
    			} catch (IOException e) {
    				e.printStackTrace();
            		setStatus(PlaylistStatus.ERROR_SAVING);
            		broadcastError(filename, null);
    			}
        	} // end of got a playlist loader.
    	} // end of parameters were good.
    	else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    } // end of method savePlaylist.
    
    //***** private member methods.
    
    private void setStatus(PlaylistStatus newStatus) {
    	SharedPreferences prefs;
		SharedPreferences.Editor edits;
		
		// The field is set first because broadcastError reads it.
		status = newStatus;
		prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null){
			edits = prefs.edit();
			if (edits != null){
	    		edits.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so receivers that call getStatus after the
				// broadcast see the new value.
				edits.commit();
			}
		} // end of got shared preferences.
    }
	/**
	 * Broadcasts an error.
	 * @param playlistFilename the file name of the playlist, if any.
	 * @param playlistId the ID of the playlist, if any.
	 */
	private void broadcastError(String playlistFilename, String playlistId){
		Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this, or the broadcast reports the previous status.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null){
        	intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
        }
        if (playlistId != null){
    	    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
	    broadcaster.sendBroadcast(intent);
	} // end of method broadcastError.
	
	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	} // end of method getCurrentPlaylist.
	
	static void setCurrentPlaylist(Playlist newPlaylist ){
		
		currentPlaylist = newPlaylist;
		
	} 

    //***** Service creation and startup callbacks.

	static final String
		ACTION_CANCEL = PREFIX + "action.CANCEL", // can cancel either a load or expand.
		ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED",
		ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		ACTION_ERROR = PREFIX + "broadcast.ERROR", // errors in loading, expanding and saving operations.
		ACTION_PLAYLIST_EXPANDED  = PREFIX + "broadcast.PLAYLIST_EXPANDED",
		ACTION_PLAYLIST_SAVED  = PREFIX + "broadcast.PLAYLIST_SAVED",
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
		EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "FILENAME";
	
    /**
     * Constructor.
     */
    public Audio427000_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audio427000_PlaylistManager"); 
    } // end of constructor.
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Broadcasts reach only receivers in this app's process.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    } // end of method onCreate.
   
    /**
     * Cancels pending loading and expansion work.
     */
    @Override 
    public void onDestroy(){
		// Leaves a save alone. A loader is marked cancelled only while it is pending or running.
		if (
			status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isPending() ||
			loader.isRunning())){
			
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		} // end of loader waiting.
		if (expander != null &&
			(expander.isPending() ||
			expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	} // end of onDestroy.

	/**
	 * Runs on one worker thread, one intent at a time, in the order the intents arrived.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null){
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist;
				String playlistFilename;
				long maxAgeMillis;
					
				// Persisted before validation, so isLoadingOrExpanding reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				playlistFilename = intent.getStringExtra(EXTRA_LOAD_FILENAME);					
				// Default limit is 86400000 ms (24 × 60 × 60 × 1000, one day).
				maxAgeMillis = intent.getLongExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (playlistFilename == null ||
					"".equals(playlistFilename)){
					// playlist file name not in intent.
					setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(playlistFilename, null);
				} // end of playlist file name not in intent.
				else {
					playlist = loadPlaylist(playlistFilename, maxAgeMillis);
					// Once cancelled is set, it is never cleared on this instance, so every later
					// load on this instance reports a cancel.
					if (!cancelled &&
						(loader == null ||
						!loader.isCancelled()) &&
						(expander == null ||
						!expander.isCancelled())){
						if (playlist != null){
					        Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // currentPlaylist changes only on a load that succeeded and was not
					        // cancelled.
					        currentPlaylist = playlist;
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
			    		    broadcaster.sendBroadcast(broadcastIntent);		    		    
		            	}
						else {
					        Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	    // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND.
			        	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			        	    broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
			    		    broadcaster.sendBroadcast(broadcastIntent);		    		    
		        		} // end of playlist could not be loaded.
					} // end of wasn't cancelling.
					else {
						// playlist load cancellation request..
						setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(playlistFilename, null);
					} // end of cancelling.
				} // end of playlist file name is good.
			} // end of had a load action.
			else if (ACTION_EXPAND.equals(action)) {
				Playlist operand;
					
				setStatus(PlaylistStatus.EXPANDING);
				// Note here: convention is that expander operand playlist is 
				//  always current playlist.
				operand = currentPlaylist;
				if (operand != null){
					boolean saveAfterExpanding;
					int filesResId;
					int titlesResId;
					int descriptionsResId;
					int trackTypesResId;
					Playlist expandedPlaylist;
					String operandPlaylistId, playlistFilename;

					operandPlaylistId = operand.id;
					saveAfterExpanding = false;
					// All four IDs must be supplied. A missing one reads as 0, and
					// getStringArray(0) throws Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_EXPAND_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_EXPAND_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_EXPAND_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_EXPAND_TRACK_TYPES_RES_ID, 0);
					playlistFilename = intent.getStringExtra(EXTRA_EXPAND_FILENAME);
					// A null filename passes this test. Saving then ends as ERROR_SAVING inside
					// savePlaylist.
					if (!"".equals(playlistFilename) &&
						intent.getBooleanExtra(EXTRA_EXPAND_SAVE_AFTER_EXPANDING, false)){
						saveAfterExpanding = true;
					}
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, operand.id);
						return;
					} // end of cancelled before expanding.
					else if (operand != null){
						Resources resources = getResources();
						if (resources != null){
							// Stored in the field so onStartCommand can cancel the build while it
							// runs.
							expander = new Playlist.Builder(operand.id, operand.name);
							if (expander != null){
								String[] topLevelFiles, topLevelTitles, topLevelDescriptions, topLevelTrackTypes;

								topLevelFiles = resources.getStringArray(filesResId);
								topLevelTitles = resources.getStringArray(titlesResId);
								topLevelDescriptions = resources.getStringArray(descriptionsResId);
								topLevelTrackTypes = resources.getStringArray(trackTypesResId);
								expander.metadata = operand.metadata;
								expander.options = operand.options;
								expander.description = operand.description;
								expander.extras = operand.extras;
								expandedPlaylist = expander.addTracks(topLevelFiles, topLevelTitles, topLevelDescriptions, topLevelTrackTypes).build();
							}
							else {
								expandedPlaylist = null;
							}
						} // end of got resources.
						else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}
					// A cancel during the build discards the result and leaves currentPlaylist
					// unchanged.
					if (expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, operandPlaylistId);
						return;
					} // end of cancelled the expansion.
					if (expandedPlaylist != null){
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the operand, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(operand);
						Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    currentPlaylist = expandedPlaylist;
					    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					    broadcaster.sendBroadcast(broadcastIntent);
						// The save runs after the expanded broadcast, so receivers see EXPANDED
						// first, then SAVED or ERROR.
						if (saveAfterExpanding){
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} // end of made an expanded playlist.
					else {					
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, operandPlaylistId);
					} // end of expansion failed.
				} // end of have current playlist.
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // end of no current playlist.
			} // end of had an expand action.
			else if (ACTION_SAVE.equals(action)) {
				Playlist playlist;
				String playlistFilename;
				
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				// The same key as the load and expand filename extras.
				playlistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				savePlaylist(playlist, playlistFilename);
			} // end of had a save action.
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand.
			}
		} // end of got an intent.
    } // end of onHandleIntent.

	/**
	 * Written on the main thread and read on the worker thread. Never reset, so it lasts until
	 * this instance is destroyed.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Services a cancellation request immediately, differently from service requests.
	 * Shuts down unconditionally.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which is what lets a cancel act
		// ahead of queued work.
		if (intent != null){
			if (ACTION_CANCEL.equals(intent.getAction())){
				cancelled = true;
				if (loader != null){
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null){
					expander.cancel();
				}
				// stopSelf() without a start ID stops the service even while intents are still
				// queued.
				stopSelf();
			} // end of cancel request.
		} // end of expecting to have the intent.
    	// The cancel intent is still queued, and it does nothing when it reaches onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    } // end of onStartCommand.
				
} // end of class Audio427000_PlaylistManager.
