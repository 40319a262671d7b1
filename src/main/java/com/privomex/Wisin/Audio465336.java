/*
 * Shows one playlist of audio tracks with transport controls, driving playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or asks Audio465336_PlaylistManager to load or expand it.
 * The manager's answers arrive as local broadcasts in PlaylistManagerReceiver, which installs the
 * playlist, reconciles it with the service and redraws the list. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters them; service state
 * broadcasts then keep the seek bar, buttons and title current. Per-track context menu actions
 * cover ringtones (behind two permission steps), sharing, downloads and a two-dialog track-info
 * lookup whose background callbacks fill the trackInfo fields, and shuffle and repeat modes
 * persist in shared preferences.
 */
package com.privomex.Wisin;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.privomex.Wisin.CacheItem.CacheState;
import com.privomex.Wisin.Playlist.AdvanceReason;
import com.privomex.Wisin.Playlist.RepeatMode;
import com.privomex.Wisin.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio465336 extends AndromoActivity implements View.OnClickListener,
												PlaylistAdapter.ItemClickListener,
												PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable is its only
	 * caller.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean flagEnabled = true;

	// Dialog IDs
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * GET_TRACK_INFO_DIALOG is the indeterminate progress dialog shown while a lookup task runs,
	 * and TRACK_INFO_DIALOG shows the result; onCreateDialog and onPrepareDialog switch on these
	 * ids, and showDialog and removeDialog take them.
	 */
	private static final int GET_TRACK_INFO_DIALOG = 3;

	// Track info fields
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are written by showTrackInfo, InfoCallback and OpenFailureRunnable,
	 * read by refreshTrackInfoViews, and kept across recreation by onSaveInstanceState and
	 * onCreate; a null or empty value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Current AudioItem being processed for additional track info
	AudioItem pendingItem;

	// Background task that fetches additional information about a track
	TrackInfoTask currentTask;

	/**
	 * Written by MetadataCallback.onError for two error codes; onPrepareDialog skips the metadata
	 * fetch for a live stream whose URL equals it and shows the info dialog with empty stats
	 * instead. It is saved and restored under the "LastBad7Html" key.
	 */
	volatile String failedStreamUrl;

	/**
	 * Holds the last text passed to setTrackTitle, so the title can be restored after recreation
	 * and compared with the no_track placeholder before it is overwritten.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppColors, and the share actions use its
	 * color name as fallback text when no track can be described.
	 */
	int accentColor = -1;
	/**
	 * True when Playlist.isExpandable reports that the track arrays need expanding; this decides
	 * whether the playlist comes from the manager or is built in place, and whether onStop saves
	 * it and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both the playlist and the service are present; the
	 * service connection and refreshAdapter each consume it, and autoPlayTrack takes precedence
	 * over it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The options-menu refresh entry, or null while the menu is not built or when the refresh
	 * action was removed; the refresh animation methods use it to swap in a progress view.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that the refresh animation was asked for before the menu existed, so
	 * onCreateOptionsMenu can start it once refreshItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set for expandable
	 * playlists and survives recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be on screen; onPrepareDialog refreshes that
	 * dialog's views only when it is set, and the dialog's OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Taken from the binder in audioConnection; it stays null until the connection arrives and is
	 * dropped in onDestroy, so every use checks for null first.
	 */
	private AudioService audioService;
	/**
	 * The activity's own playlist object. It can be a different instance from the service's, and
	 * isPlayingCurrent compares the two with isSameAs.
	 */
	private Playlist playlist;
	private AudioCacheService audioCacheService;
	private CacheRequest cacheRequest;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from the return value of bindService in onStart and cleared in onStop and on disconnect,
	 * so each bind request is paired with a single unbind.
	 */
	private boolean cacheBound;
	private LocalBroadcastManager localBroadcastManager;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * pendingRequestCode holds the ringtone kind (1 ringtone, 2 notification, 3 alarm, matching
	 * the context-menu groups) and pendingTrackIndex holds the row while a permission step is in
	 * flight; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is reused so that quick repeated mode changes replace the shown text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;
	private View trackInfoView;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Initial tints only: applyThemeColors overwrites both in onCreate and again when the toolbar
	 * swatch arrives. Active marks the transport controls and enabled modes; inactive marks modes
	 * that are off.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;

	/**
	 * serviceBound follows the connection callbacks, while serviceStarted is set as soon as
	 * bindService is issued, so onStop unbinds even when the connection has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	// Context menu
	private boolean ringtoneEnabled = true;
	/**
	 * Each flag gates one context-menu group, both when the menu is built and when a choice is
	 * handled.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * When true, the options-menu share entry is pinned to the toolbar with its icon; when false
	 * it is removed.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every blink tick, so the current-time text alternates between shown and hidden
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	private int rotation = -1;

	/**
	 * Row index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none;
	 * whichever of the service connection and refreshAdapter first has both a playlist and a
	 * service plays it once and resets it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Runs once the AudioService binds: it stores the service, reconciles the two playlists, then
	 * serves any pending auto-play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			LocalBinder serviceBinder = (LocalBinder)binder;
			// The service comes from the binder's reference; every later step checks audioService
			// for null, so a missing service skips the playlist hand-off.
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;
			updateControls();
			// Restarts the blinking time display when the service is already paused on this
			// playlist at bind time, because no Paused broadcast will arrive for it.
			if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}

			// Reconciling the playlists: a service with no tracks receives ours; a service already
			// holding the same playlist keeps its instance, which this activity and the adapter
			// adopt so both see one current index; a service on some other playlist is left alone.
			if (Audio465336.this.playlist != null && Audio465336.this.audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0) {
					Audio465336.this.audioService.setPlaylist(Audio465336.this.playlist);
					Audio465336.this.audioService.startIndex = 0;
					Audio465336.this.audioService.setAutoPlay(false);
				}
				else if (Audio465336.this.playlist.isSameAs(playlist)) {
					Audio465336.this.playlist = playlist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				// An explicit track from the intent wins over autoPlayPending, and both are
				// cleared once a track has been requested so a later reconnection does not replay
				// it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators are redrawn from the persisted modes now that the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * Runs once the cache service binds: it selects the shared cache file, folds the per-activity
	 * file into it, then starts reconciling the cache with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			LocalBinder serviceBinder = (LocalBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;
			// selectFile comes first so that mergeAndDelete merges the per-activity file into the
			// file just selected.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio465336_cache.dat");
			if (playlist != null) {
				// The task reads everything through its activity field, so that field must be set
				// before execute; with no playlist yet, nothing is synced.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio465336.this;
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheRequest = null;
		}
	};
	/**
	 * Each BlinkHandler tick sets the time view to the current blinkVisible value and then flips
	 * the flag, so the text shows on one tick and hides on the next.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;

			}
		}
	});
	/**
	 * Repaints the seek bar and time once a second and reposts itself only while the service is
	 * playing, so it stops by itself on pause or stop; updateControls starts it again. A position
	 * of -1 is written to the bar unchanged and shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override   // PlaylistAdapter.ItemClickListener
	public final void onItemClick(int item)
	{
		// Negative positions, such as a row that has no adapter position, are ignored.
		if (item < 0) return;
		playTrack(item);
	}

	/**
	 * Every entry encodes its action in the group id and the playlist row in the item id, and
	 * onContextItemSelected decodes both; for example, "download" on row 5 arrives as group 12, id
	 * 5. Group 15 is never added here, although the handler accepts it.
	 */
	@Override   // PlaylistAdapter.ContextMenuListener
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio; notification and alarm entries do not.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Download and playback-control entries (groups 11 to 19) appear only for tracks that
			// have a source and are not live streams.
			if (item != null && item.hasSource() && !item.source.isLiveStream()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(14, position, 0, R.string.audio_context_menu_play);
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
				menu.add(18, position, 0, R.string.audio_context_menu_restart);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override   // AndromoActivity
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio465336_activity_title);
	}

	@Override   // AndromoActivity
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override   // AndromoActivity
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override   // AndromoActivity
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override   // AndromoActivity
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override   // AndromoActivity
	protected boolean isParentReachable()
	{
		// The parent check is delegated to the shared static checker with the "material" key.
		return parentChecker.check(this, "material");
	}

	@Override   // AndromoActivity
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request 50 comes back from the system write-settings screen opened by
	 * requestWriteSettingsPermission. The result code is not used; canWriteSettings is asked
	 * again, and on success the saved ringtone request goes on to the storage-permission step,
	 * otherwise it is dropped.
	 */
	@Override   // AndromoActivity
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{ 
		if (requestCode == 50) { 
			if (canWriteSettings()) { 
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) { 
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				} 
			} 
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		} 
		super.onActivityResult(requestCode, resultCode, data); 
	} 

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The play button hands our playlist to the service and starts it at the playlist's current
	 * index (0 without a playlist), with player type 0. Pause and stop send the service's own
	 * action strings, so they act on whatever the service is playing.
	 */
	@Override   // View.OnClickListener
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.privomex.Wisin.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.privomex.Wisin.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// isPlayingCurrent is true only when audioService is set, so the service action runs
			// only for our own playlist; otherwise the local playlist index moves and the list is
			// redrawn to show the new current row.
			if (isPlayingCurrent()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrent()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			ShuffleMode mode = getShuffleMode();
			if (mode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
			// with a toast for each step.
			RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The item id is the playlist row and the group id picks the action. Cases that break out of
	 * the switch still reach the final return true, so any known group counts as consumed even
	 * when nothing was done; unknown groups go to the superclass.
	 */
	@Override   // Activity
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position != -1) {
			boolean handledByGroup = false;
			Intent intent = null;
			switch (item.getGroupId()) {
				// Groups 1 to 3 share one flow: when system settings can be written, go straight
				// to the storage-permission step; otherwise ask for the write-settings screen
				// first. The group number is carried through as the ringtone kind.
				case 1: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) { 
							setRingtoneWithPermission(1, position);
						}
						else { 
							requestWriteSettingsPermission(1, position);
						} 
						return true;
					}
					break;
				}

				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) { 
							setRingtoneWithPermission(2, position);
						}
						else { 
							requestWriteSettingsPermission(2, position);
						} 
						return true;
					}
					break;
				}

				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) { 
							setRingtoneWithPermission(3, position);
						}
						else { 
							requestWriteSettingsPermission(3, position);
						} 
						return true;
					}
					break;
				}

				// Sharing sends the row's description as plain text through the system chooser; a
				// missing playlist or row gives an error toast instead.
				case 4: {
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String text = describeItem(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppColors.getColorName(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
						return true;
					}
					break;
				}

				// Only the row is recorded here; showDialog leads to onPrepareDialog, which reads
				// pendingItem and starts the lookup task.
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
					break;
				}

				// Download-and-play wraps a PLAY intent for this row (carrying the playlist id,
				// the manager prefix, the title and a PendingIntent that reloads the saved
				// playlist file) in a PendingIntent, and the cache service fires it once the
				// download completes. Each PendingIntent gets its own IdGenerator request code so
				// the two do not match each other.
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.hasSource() && audioItem.source.isLiveStream() == false) {
							int requestCode = IdGenerator.nextId();
							Playlist cacheActionPlaylist = playlist;
							String title = audioItem.title;

							Intent normalPlayIntent = new Intent("com.privomex.Wisin.audio.action.PLAY", null, this, AudioService.class);
							normalPlayIntent.putExtra("com.privomex.Wisin.extra.TRACK_INDEX", position);
							normalPlayIntent.putExtra("com.privomex.Wisin.extra.PLAYER_TYPE", 0);
							if (cacheActionPlaylist != null) {
								normalPlayIntent.putExtra("com.privomex.Wisin.extra.PLAYLIST_ID", cacheActionPlaylist.id);
							}
							normalPlayIntent.putExtra("com.privomex.Wisin.extra.PLAYLIST_MANAGER_PREFIX", Audio465336_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								normalPlayIntent.putExtra("com.privomex.Wisin.extra.TITLE", title);
							}

							Intent loadPlaylistIntent = Audio465336_PlaylistManager.createLoadIntent(this, "Audio465336_playlist.json");
							normalPlayIntent.putExtra("com.privomex.Wisin.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));

							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, normalPlayIntent, 0);
							if (autoPlayIntent != null) {
                                // With the cache service bound, the call is made directly;
                                // otherwise a DOWNLOAD intent carrying the same URL, auto-play
                                // flag and PendingIntent starts the service.
                                if (audioCacheService != null) {
	                                audioCacheService.downloadAudio(audioItem.url, false, true, autoPlayIntent);
								}
								else {
	                                Intent cacheIntent = new Intent("com.privomex.Wisin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                                cacheIntent.putExtra("com.privomex.Wisin.extra.FROM_URI", audioItem.url);
	                                cacheIntent.putExtra("com.privomex.Wisin.extra.AUTOPLAY", true);
    	                            cacheIntent.putExtra("com.privomex.Wisin.extra.AUTOPLAY_INTENT", autoPlayIntent);
        	                        startService(cacheIntent);
								}
								return true;
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;
				}

				// A plain download queues the URL without auto-play, through the bound service or
				// through a DOWNLOAD intent when it is not bound.
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.hasSource() && audioItem.source.isLiveStream() == false) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(audioItem.url);
								return true;
							}
							else {
		                        Intent cacheIntent = new Intent("com.privomex.Wisin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    	                        cacheIntent.putExtra("com.privomex.Wisin.extra.FROM_URI", audioItem.url);
        	                    cacheIntent.putExtra("com.privomex.Wisin.extra.AUTOPLAY", false);
            	                startService(cacheIntent);
                	            return true;
							}
						}
					}
					break;
				}

				// Cancelling needs a bound cache service; without one, the case breaks out and
				// does nothing.
				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
							return true;
						}
					}
					break;
				}

				case 14:
				case 15: {
					playTrack(position);
					return true;
				}

				// Pause and stop act only when the service is playing this playlist and the row
				// can play; the service's start index and auto-play are reset first, then the
				// action is sent.
				case 16: {
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlay(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				}

				case 17: {
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlay(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				}

				// Restart seeks the service to 0 when it is on this playlist and resets the cached
				// progress for the row's URL; on another playlist only the cached progress is
				// reset. The list is redrawn only when one of these was done.
				case 18: {
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlay(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.urlAt(position), 0);
							}
							handledByGroup = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.urlAt(position), 0);
								handledByGroup = true;
							}
						}
						
						if (handledByGroup) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}

				// Deleting a download goes to the bound cache service directly, or through a
				// DELETE intent when the service is not bound.
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.url);
								return true;
							}
							else {
		                        Intent cacheIntent = new Intent("com.privomex.Wisin.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    	                        cacheIntent.putExtra("com.privomex.Wisin.extra.FROM_URI", audioItem.url);
        	                    startService(cacheIntent);
                	            return true;
							}
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Order matters here: the controls are inflated and wired, the list is set up, saved state is
	 * restored, the intent extra is read, and only then is the playlist built or requested,
	 * because that step reads the restored flags.
	 */
	@Override   // AndromoActivity
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the activity title
		setToolbarTitle(R.string.Audio465336_activity_title);

		// The controls stub can be inflated only once; when inflation yields no view, the stub is
		// hidden.
		ViewStub buttons = (ViewStub)findViewById(R.id.music_controls);
		if (buttons != null) {
			buttons.setLayoutResource(R.layout.music_controls);
			buttons.setInflatedId(View.NO_ID);

			View buttonsView = buttons.inflate();
			if (buttonsView == null) {
				buttons.setVisibility(View.GONE);
			}
		}
		
		// Enable our buttons
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set Recycler ListView properties
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppColors.getAccentColor(this);
		}

		// If we have to restore instance state and there is state to restore, please do.
		boolean gettingMetadata = false;
		// Keys read here must match the keys written in onSaveInstanceState.
		if (savedInstanceState != null) {
			// Capture all state variables from savedInstanceState bundle
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			failedStreamUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null pendingItem means a track-info lookup was in progress when state was
			// saved.
			gettingMetadata = (pendingItem != null);

			// Handle track info
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Handle progress circle
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown again at once so the controls do not blank out during
			// recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Handle intent from notification
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;
		// When the manager is already loading or expanding, no second request is sent; the
		// in-progress state is only reflected in the UI, and its broadcast installs the playlist
		// later.
		if (Audio465336_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio465336_track_types, R.array.Audio465336_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, so a saved playlist up to one day old is
				// accepted; while the track-info dialog is open or a lookup is pending, 0 is
				// passed as the maximum age instead.
				long expireMillis = 1000L * 60L * 60L * 24L;
				if (showingTrackInfo || gettingMetadata) {
					expireMillis = 0L;
				}
	
				loadPlaylist(expireMillis);
			}
			else {
				// A non-expandable playlist is built in place from the four resource arrays, using
				// the persisted shuffle and repeat modes, and attached through refreshAdapter.
				Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.key = "Audio465336/playlist_856077_756127_465336";
				Playlist.Builder resourceBuilder = playlistBuilder.withResources(this, R.array.Audio465336_track_files,
						R.array.Audio465336_track_titles, R.array.Audio465336_track_descriptions, R.array.Audio465336_track_types);
				resourceBuilder.mode = Playlist.PlaylistMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else {
			// On a fresh start the expandability flags are worked out here; after recreation the
			// restored values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio465336_track_types, R.array.Audio465336_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Expansion/loading was in progress. Reflect this in the UI.
			if (Audio465336_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showInLayout(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the current display rotation
 		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
 		Display display = wm.getDefaultDisplay();
		if (display != null) {
    		rotation = display.getRotation();
		}
		// -1 makes applyThemeColors take its colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Cancelling the progress dialog aborts the running lookup, forgets the row and discards the
	 * dialog; without a running task, cancelling only dismisses it.
	 */
	@Override   // AndromoActivity
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case GET_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
				return progressDialog;
			}
			
			case TRACK_INFO_DIALOG: {
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so that refreshTrackInfoViews and onSaveInstanceState
				// can reach its children later.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share entry is pinned or removed, and the refresh entry is kept only when
	 * needRefreshAction is set; a refresh animation asked for before the menu existed starts now.
	 */
	@Override   // Activity
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override   // AndromoActivity
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showInLayout(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override   // Activity
	protected void onDestroy()
	{
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat choices need a playlist. Share builds its text from the service's current track
	 * (title plus URL for remote items), else from the playlist's current row, else from the
	 * accent color name. Refresh saves the list position before expanding.
	 */
	@Override   // Activity
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		ShuffleMode shuffleMode;
		RepeatMode repeatMode;
		boolean handled = false;

		switch (id) {
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String titleText = audioService.getCurrentTitle();
					// The no_track placeholder is not treated as a real title.
					if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, titleText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) {
							text += ' ';
						}
						text += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeItem(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppColors.getColorName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				return true;
		}

		if (handled == false) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override   // Activity
	protected void onPause()
	{
		super.onPause();

		// Save the list position and playback state
		savePlaybackState();
		retainingInstance = false;
	}

	// Fills dialog 2's views from the trackInfo fields. Nothing is done before onCreateDialog has inflated trackInfoView.
	void refreshTrackInfoViews()
	{
		// Each section shows its heading, rule and text only when the matching field is non-empty
		// and hides all three otherwise; the title falls back to track_has_no_title.
		if (trackInfoView != null) {
			{
				TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackTitle != null) {
					String trackTitleText = getString(R.string.track_has_no_title);
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackTitleText = trackInfoTitle;
					}
					trackTitle.setText(trackTitleText);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView trackArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (trackArtist != null) {
						trackArtist.setText(trackInfoArtist);
						trackArtist.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (trackArtist != null) {
						trackArtist.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView trackAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (trackAlbum != null) {
						trackAlbum.setText(trackInfoAlbum);
						trackAlbum.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (trackAlbum != null) {
						trackAlbum.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView trackYear = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (trackYear != null) {
						trackYear.setText(trackInfoYear);
						trackYear.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (trackYear != null) {
						trackYear.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (trackShoutcast != null) {
						trackShoutcast.setText(trackInfoShoutcast);
						trackShoutcast.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (trackShoutcast != null) {
						trackShoutcast.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView trackDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (trackDescription != null) {
						trackDescription.setText(trackInfoDescription);
						trackDescription.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description text has been
						// laid out; trackInfoScrollY is the position saved in onSaveInstanceState,
						// or 0 for a fresh lookup.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (trackDescription != null) {
						trackDescription.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Runs each time a dialog is shown. For the lookup dialog it picks the task by source: live
	 * streams use MetadataTask unless the URL matches failedStreamUrl, assets use AssetInfoTask on
	 * a file descriptor, and other items use StreamInfoTask. With no pending row, a failure toast
	 * is posted.
	 */
	@Override   // Activity
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo) {
				refreshTrackInfoViews();
			}
		}
		else if (id == GET_TRACK_INFO_DIALOG) {
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.source.isLiveStream()) {
					if (isDifferentStreamUrl(audioItem.url)) {
						pendingItem = audioItem;
						MetadataTask metadataTask = new MetadataTask(new MetadataCallback(this, audioItem));
						currentTask = metadataTask;
						metadataTask.execute(audioItem.url);
					}
					else {
						// A stream that failed before goes straight to the info dialog with empty
						// listener stats instead of being fetched again.
						showTrackInfo(audioItem, ListenerStats.empty());
					}
				}
				else {
					pendingItem = audioItem;
					TrackInfoCallback listener = new InfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						currentTask = assetInfoTask;
						try {
							String assetName = audioItem.url;
							// Example: folder "Audio465336" and url "a.mp3" open
							// "Audio465336/a.mp3"; with an empty or null folder the url is used as
							// the asset path on its own.
							String assetFolder = playlist != null ? playlist.folder : "Audio465336";
							String path = assetName;
							if (assetFolder != null && !"".equals(assetFolder)) {
								path = assetFolder + "/" + assetName;
							}
							AssetFileDescriptor assetFD = getAssets().openFd(path);
							assetInfoTask.execute(assetFD);
						}
						catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new OpenFailureRunnable(this, audioItem));
							}
						}
					}
					else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						currentTask = streamInfoTask;
						streamInfoTask.execute(audioItem.url);
					}
				}
				return;
			}

			// No item to look up
			if (handler != null) {
				handler.post(new MissingItemRunnable(this));
			}
		}
	}

	/**
	 * The submenu entry for the persisted shuffle mode and the one for the persisted repeat mode
	 * are checked; repeat falls back to the "off" entry.
	 */
	@Override   // Activity
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the correct shuffle mode
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				subMenuItem = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		// Check the correct repeat mode
		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
				}

				subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the ringtone kind, since setRingtoneWithPermission passes its type as
	 * the code. On a grant, setRingtone runs for pendingTrackIndex; in every case the pending
	 * request is cleared afterwards.
	 */
	@Override   // android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When coming back to an expandable playlist, an EXPANDED status triggers a fresh expansion,
	 * and a SAVED status reloads the file with the same one-day maximum age used in onCreate.
	 */
	@Override   // Activity
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio465336_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = 1000L * 60L * 60L * 24L;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override   // AndromoActivity
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override   // Activity
	protected void onResume()
	{
		super.onResume();
	}

	@Override   // Activity
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept for a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override   // Activity
	public void onSaveInstanceState(Bundle outState)
	{
		// Always save this first!
		super.onSaveInstanceState(outState);

		// pendingItem is saved only while a lookup is running, so onCreate can tell a pending
		// lookup from none.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", failedStreamUrl);

		// Handle track info and save scroll pos
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view only while the dialog is showing;
		// otherwise the last stored value goes into the bundle.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewObject = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewObject != null) {
				trackInfoScrollY = scrollViewObject.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Handle progress circle
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service only when neither a connection nor a bind request exists yet, binds
	 * the cache service when not bound, and registers each receiver only if it is not already
	 * registered; onStop undoes all of this.
	 */
	@Override   // Activity
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);
		if (serviceBound == false && serviceStarted == false) {
			serviceStarted = true;
			Intent intent = new Intent("com.privomex.Wisin.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.privomex.Wisin.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheBound == false) {
			Intent cacheIntent = new Intent("com.privomex.Wisin.AudioCache.action.START", null, this, AudioCacheService.class);
			// Set from the bind request, so onStop unbinds even before the connection has arrived.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.privomex.Wisin.broadcast.STATE_CHANGED");
			filter.addAction("com.privomex.Wisin.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.privomex.Wisin.broadcast.POSITION_CHANGED");
			filter.addAction("com.privomex.Wisin.broadcast.TRACK_CHANGED");
			filter.addAction("com.privomex.Wisin.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.privomex.Wisin.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.privomex.Wisin.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.privomex.Wisin.Audio465336.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.privomex.Wisin.Audio465336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.privomex.Wisin.Audio465336.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.privomex.Wisin.Audio465336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.privomex.Wisin.Audio465336.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the service is connected too, which leaves the controls disabled until the
		// connection callback calls it again.
		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, releases both bindings and all receivers, drops cached views so they are looked
	 * up again, and stops the refresh animation.
	 */
	@Override   // Activity
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && Audio465336_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A background of -1 means no toolbar color, so the control strip keeps its color; the text
	 * color is always applied to the control tints.
	 */
	@Override   // AndromoActivity
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override   // Activity
	protected void onUserLeaveHint()
	{
	}

	@Override   // AndromoActivity
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * With -1 the active tint becomes the toolbar theme's primary color, or stays as it is when
	 * there is no such theme; any other value is used directly. The inactive tint is the theme's
	 * secondary color derived from the active one. Transport controls and times get the active
	 * tint and the mode indicators get the inactive one, until the indicator updates re-tint them.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1) {
			// Use the toolbar theme's color when available
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarTheme));
			}
		}
		else {
			activeTint = color;
		}
		inactiveTint = activeTint;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeTint);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeTint);
		}
		titleView = (TextView)findViewById(R.id.time_current);
		if (titleView != null) {
			titleView.setTextColor(activeTint);
		}

		view = (ImageView)findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		titleView = (TextView)findViewById(R.id.time_total);
		if (titleView != null) {
			titleView.setTextColor(activeTint);
		}
	}

	/**
	 * From Android 6.0 (M) on, changing system sound settings needs the per-app write-settings
	 * grant; earlier versions need no such check.
	 */
	private boolean canWriteSettings() 
	{ 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
			return Settings.System.canWrite(this); 
		} 
		else { 
			return true; 
		} 
	} 

	/**
	 * Builds "title (artist, album, year)" with only the parts present, and appends the URL for
	 * remote items. For example, title "S", artist "A" and album "B" with no year give "S (A, B)";
	 * with no title, the URL alone is used. The result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0)
						title += ' ';
					title += item.url;
				}
				description = title;
			}
			else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					description = item.url;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Registers a builder-made playlist that carries only the key, mode, modes and owner as the
	 * manager's current playlist, then sends EXPAND with the track resource ids and file name; the
	 * manager saves after expanding and answers with a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.privomex.Wisin.Audio465336.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio465336_PlaylistManager.class);

		Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.key = "Audio465336/playlist_856077_756127_465336";
		playlistBuilder.mode = Playlist.PlaylistMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClass = getClass().getName();
		Audio465336_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio465336_track_files);
		intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio465336_track_titles);
		intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio465336_track_descriptions);
		intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio465336_track_types);
		intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.FILENAME", "Audio465336_playlist.json");
		intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	private SharedPreferences getAudioPreferences()
	{
		// The preference file name is fixed rather than per activity, so shuffle and repeat
		// settings are shared by every activity that opens it; list position uses getPreferences
		// instead, which is per activity.
		return getSharedPreferences("com.privomex.Wisin.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId = -1;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver turns into an expansion.
	 */
	private void loadPlaylist(long maxAgeMS)
	{
		Intent loadIntent = new Intent("com.privomex.Wisin.Audio465336.PlaylistManager.action.LOAD", null, this, Audio465336_PlaylistManager.class);
		loadIntent.putExtra("com.privomex.Wisin.PlaylistManager.extra.FILENAME", "Audio465336_playlist.json");
		loadIntent.putExtra("com.privomex.Wisin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(loadIntent);
	}

	private boolean isDifferentStreamUrl(String url)
	{
		// A null URL returns false, so no metadata fetch is started for it.
		return url != null && url.equals(failedStreamUrl) == false;
	}

	/**
	 * The stored name is read with OFF as the default; the playlist, the service and OFF are used
	 * in turn only when no mode could be read.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			return RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Stored under the "PLAYLIST_MODE" key with SEQUENTIAL as the default, with the same fallbacks
	 * as getRepeatMode.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			return ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean isPlayingCurrent()
	{
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The playlist's current index is set even when playback cannot start. Playback needs an
	 * adapter row and a service; the service receives our playlist and a PLAY intent for the
	 * index. When the service is not bound, it is bound again and updateControls is left to the
	 * connection callback.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selected = (adapter != null) ? adapter.getItem(index) : null;
		if (selected != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.privomex.Wisin.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			if (serviceBound == false) {
				serviceStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * list position. Auto-play requests are served only when the service is stopped, or paused on
	 * another playlist, so a track already playing is not interrupted; either way the request is
	 * consumed.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio465336);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack < 0) {
				if (autoPlayPending) {
					boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

					// Start playing when the service is stopped, or paused on another playlist
					if (audioService.isStopped() ||
						(audioService.isPaused() && isPlayingCurrentPlaylist == false)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			else {
				boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Start playing when the service is stopped, or paused on another playlist
				if (audioService.isStopped() ||
					(audioService.isPaused() && isPlayingCurrentPlaylist == false)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Remembers the request, then a confirmation dialog either opens the system write-settings
	 * screen for this package (request 50, handled in onActivityResult) or clears the request on
	 * cancel, dismissal or the negative button.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingRequestCode = type;
		pendingTrackIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.privomex.Wisin"));
						startActivityForResult(intent, 50);
						break;
					}
						
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
						
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
	 * player state and current index; commit writes synchronously before returning.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The manager saves whatever playlist is current in it, so ours is published first and the
	 * SAVE intent sent after.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.privomex.Wisin.Audio465336.PlaylistManager.action.SAVE", null, this, Audio465336_PlaylistManager.class);
		intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.FILENAME", "Audio465336_playlist.json");
		Audio465336_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Our playlist is reshuffled when shuffle turns on. The service's playlist is shuffled only
	 * when its order differs from ours, so a shared or equal instance is not shuffled twice. The
	 * mode is then persisted and the indicator and toast updated.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastText)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist listeningPlaylist = null;
		if (audioService != null) {
			listeningPlaylist = audioService.getPlaylist();
		}
		if (listeningPlaylist != null) {
			listeningPlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				boolean shouldShuffle = true;
				if (playlist != null) {
					boolean playlistChanged = (listeningPlaylist.hasSameOrderAs(playlist) == false);
					if (playlistChanged == false) {
						shouldShuffle = false;
					}
				}
				if (shouldShuffle) {
					listeningPlaylist.shuffle();
				}
			}	
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The mode goes to the service and the playlist, then is persisted with commit so
	 * getRepeatMode reads it back at once.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Requires mounted external storage and a valid row; live streams are refused, as is the
	 * ringtone kind on a device without telephony. Otherwise SetRingtoneService receives the item,
	 * the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int position, int alertType)
	{
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status))  {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(alertType)),
							Toast.LENGTH_LONG).show();
					}
					else if (!(hasTelephony() == false && alertType == RingtoneManager.TYPE_RINGTONE)) {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.privomex.Wisin.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.privomex.Wisin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.privomex.Wisin.SetRingtoneService.RINGTONE_TYPE", alertType);
						startService(ringtoneIntent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(alertType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The type (1 to 3) doubles as the permission request code so onRequestPermissionsResult knows
	 * which sound to set. Without the storage permission, either a rationale dialog or a direct
	 * request follows; with it, the sound is set at once and the pending request cleared.
	 */
	private void setRingtoneWithPermission(int type, int position)
	{
		pendingRequestCode = type;
		pendingTrackIndex = position;

		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
								// At this point pendingRequestCode still holds the type stored at
								// the start of this method.
								ActivityCompat.requestPermissions(Audio465336.this, permissions, pendingRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}

							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else {
			switch (pendingRequestCode) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}			

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing the dialog goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Empty or null text shows nothing; otherwise the single reused toast is updated and shown.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The task and row are cleared at once; the dialog work is posted to the handler. When
	 * listener stats are present, the song title follows the track title after two line
	 * separators, and a five-line status block (online state, current and unique listeners, peak,
	 * max and bitrate) fills the shoutcast field.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats)
	{
		// No current task
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					// Remove progress indicator
					removeDialog(GET_TRACK_INFO_DIALOG);

					// Create a reasonable title
					String titleText = null;
					boolean hasTitle = (listenerStats != null && listenerStats != ListenerStats.empty() &&
						listenerStats.getSongTitle().length() > 0);
					String crlf = System.getProperty("line.separator");
					if (hasTitle) {
						titleText = audioItem.title + crlf + crlf + listenerStats.getSongTitle();
					}
					else {
						titleText = audioItem.title;
					}
					trackInfoTitle = titleText;

					// Create Shoutcast status block
					String shoutcast = "";
					if (listenerStats != null && listenerStats != ListenerStats.empty()) {
						// A non-zero status counts as online.
						String onlineStatus = getString(listenerStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast = onlineStatus + crlf +
							getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) + crlf +
							getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + crlf +
							getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + crlf +
							getString(R.string.metadata_bitrate, listenerStats.bitrate);
					}
					trackInfoShoutcast = shoutcast;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					// Show the track info dialog!
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
				}
			});
		}
	}

	private void stopBlink()
	{
		// The time is forced visible again so that stopping mid-blink does not leave it hidden;
		// nothing happens before the time view has been found.
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When the menu entry exists, a progress view replaces it; otherwise the request is remembered
	 * in progressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		boolean startProgressLater = true;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressLater = false;
		}
		progressWhenReady = startProgressLater;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressWhenReady = false;
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service's playlist differs from ours and is not the same playlist as the new
		// one, the service is left untouched. Otherwise its current track is found in the new
		// playlist (by item, then by URL) and made current, the player state is copied, and the
		// new playlist is handed to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist listeningPlaylist = audioService.getPlaylist();
			if (listeningPlaylist != null) {
				Playlist.prepareComparison();
				if (listeningPlaylist.matches(playlist) == false) {
					if (listeningPlaylist.isSameAs(newPlaylist) == false) {
						return;
					}
					int index = listeningPlaylist.getCurrentIndex();
					// The service's current item is looked up again only when the listening
					// playlist's index is unset or points at a different item.
					if (index == -1 || !AudioItem.areSame(listeningPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(item.url);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only when the service plays our own playlist; exactly one of the two buttons
		// is visible afterwards.
		boolean showPause = isPlaying && isPlayingCurrent();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateControls()
	{
		// The seek bar is looked up on every call because onStop clears it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// For our own playlist the bar spans the track duration and shows the position and
			// total; the title is set only when none is shown yet or the placeholder is shown, and
			// the progress updater starts while playing. Otherwise everything resets to "0:00" and
			// the no_track placeholder.
			if (audioService != null && isPlayingCurrent()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getCurrentTitle());
					}
	
					int position = audioService.getPosition();
					String positionText = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(positionText);
					int length = audioService.getDuration();
					positionText = "0:00";
					if (length != -1) {
						positionText = TimeFormatter.format(length);
					}
					setTotalTimeText(positionText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
					{
		                // Only user drags seek, and only while the service plays our playlist; the
		                // time text follows the drag either way.
		                if (fromUser && audioService != null) {
							if (isPlayingCurrent()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
				case OFF: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateShuffleIndicator(ShuffleMode mode)
	{
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
				case SEQUENTIAL: {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE: {
					shuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override   // BroadcastReceiver
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Acts on service broadcasts only while the service plays our own playlist. State changes set
	 * the buttons, blinking and title: Preparing and Stopped reset the time to "0:00", and Paused
	 * starts the blink. Position and now-playing broadcasts update the bar and title, and errors
	 * show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override   // BroadcastReceiver
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingCurrent() == false) {
				// Ignore broadcasts while another playlist is playing
				return;
			}

			if ("com.privomex.Wisin.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.privomex.Wisin.extra.STATE");
				switch (AudioService.PlayerState.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Playing: {
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;
					}

					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						    seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// Stopping blanks the title unless the placeholder is already shown.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.privomex.Wisin.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.privomex.Wisin.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.privomex.Wisin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String titleText = intent.getStringExtra("com.privomex.Wisin.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows the placeholder; while the service is stopped,
				// real text is replaced by an empty title unless the placeholder is showing.
				if (titleText == null || titleText.length() == 0) {
					titleText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						titleText = "";
					}
				}
				setTrackTitle(titleText);
			}
			else if ("com.privomex.Wisin.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.privomex.Wisin.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.privomex.Wisin.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}	
	}

	/**
	 * Reconciles the cache service's entries for each playlist row with the files on disk and with
	 * the service's playback state, and returns whether any entry changed so onPostExecute can
	 * redraw the list. The loop stops early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio465336 activity;

		@Override   // android.os.AsyncTask
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean wifiConnected = ConnectivityUtils.isWifiConnected();
				boolean autoDownload = ConnectivityUtils.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, an empty item is used, so no row
					// matches as the one being listened to.
					AudioItem listenItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean isListenItem = audioItem.isSameAs(listenItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem item = activity.audioCacheService.getCacheItem(uri);
								if (item.cached) {
									// A cached entry stays cached only when the Wi-Fi flag is set
									// and its path resolves to an existing file; otherwise it is
									// marked as not downloaded.
									boolean handled = wifiConnected && (activity.audioCacheService != null &&
										item.path != null && item.path.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(item.path)).exists());
									if (handled == false) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (item.state == CacheState.DOWNLOADED) {
									boolean handled = wifiConnected && (activity.audioCacheService != null &&
										item.path != null && item.path.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(item.path)).exists());
	
									if (handled) {
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setState(uri, CacheState.NONE);
									}
									changed = true;
								}

								CacheState state = item.state;
								// With auto-download on, queued rows are queued again, but only
								// for tracks with a source that is not a live stream.
								if (autoDownload && state == CacheState.QUEUED) {
									if (audioItem.hasSource() && audioItem.source.isLiveStream() == false) {
										activity.audioCacheService.queueDownload(audioItem.url);
									}
								}
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									if (isPlayingCurrentPlaylist == false || isListenItem == false) {
										activity.audioCacheService.setState(uri, CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The listened-to row takes the service's state: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isPlayingCurrentPlaylist && isListenItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setState(uri, CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}

				else {
					// Without a service only the file checks run; rows that need no change
					// continue past the changed flag.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;
	
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem item = activity.audioCacheService.getCacheItem(uri);
								if (item.cached) {
									boolean handled = wifiConnected && (activity.audioCacheService != null &&
										item.path != null && item.path.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(item.path)).exists());
									if (handled == false) {
										activity.audioCacheService.setDownloaded(uri, false);
									}
									else continue;
								}
								else if (item.state == CacheState.DOWNLOADED) {
									boolean handled = wifiConnected && (activity.audioCacheService != null &&
										item.path != null && item.path.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(item.path)).exists());
	
									if (handled) {
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setState(uri, CacheState.NONE);
									}
								}
								else continue;
								changed = true;
							}
						}
					}
				}
			}
			return changed;                                                
		}

		@Override   // android.os.AsyncTask
		protected final void onCancelled()
		{
		}

		@Override   // android.os.AsyncTask
		protected final void onPostExecute(Object result)
		{
			// The list is redrawn only for a run that finished uncancelled and changed something.
			boolean changed = ((Boolean)result).booleanValue();
			if (isCancelled() == false && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Fills the track-info fields for one item and replaces dialog 3 with dialog 2.
	 */
	static final class InfoCallback implements TrackInfoCallback
	{
		final Audio465336 activity;
		final AudioItem item;

		InfoCallback(final Audio465336 activity, final AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo)
		{
			// No current task
			activity.currentTask = null;
			activity.pendingItem = null;

			// The progress dialog goes before the info dialog is shown, so only one of the two is
			// on screen.
			activity.removeDialog(GET_TRACK_INFO_DIALOG);
			activity.stopBlink();

			activity.trackInfoTitle = item.title;

			// Without track info, the artist, album and year are blanked, so values from an earlier
			// item do not show.
			if (trackInfo != null)
			{
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			}
			else
			{
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}

			// This path always clears the shoutcast field.
			activity.trackInfoShoutcast = "";

			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;

			// An already created info dialog is refreshed here; onPrepareDialog refreshes it again
			// on show, since showingTrackInfo is set just below.
			activity.refreshTrackInfoViews();

			// Set before showDialog so the dialog is built in track-info mode.
			activity.showingTrackInfo = true;

			activity.startRefreshAnimation();

			activity.showDialog(TRACK_INFO_DIALOG);
		}
	}

	/**
	 * Receives the metadata results for one item and hands them to the activity.
	 */
	static final class MetadataCallback implements MetadataTask.ResultListener
	{
		final Audio465336 activity;
		final AudioItem item;

		MetadataCallback(final Audio465336 activity, final AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(final ListenerStats stats)
		{
			// The stats and the row go to showTrackInfo, which clears the running task and posts
			// the dialog work to the handler.
			activity.showTrackInfo(item, stats);
		}

		@Override
		public final void onError(final String streamUrl, final int code)
		{
			// Only codes -3 and -1 keep the stream URL.
			switch (code)
			{
				// Any other code leaves the previous failedStreamUrl in place.
				case MetadataTask.ERROR_NOT_PARSED:
				case MetadataTask.ERROR_NOT_FETCHED:
				{
					activity.failedStreamUrl = streamUrl;

					break;
				}
			}
		}
	}

	/**
	 * Closes dialog 3 and reports the failure by toast instead of showing the info dialog.
	 */
	static final class MissingItemRunnable implements Runnable
	{
		final Audio465336 activity;

		MissingItemRunnable(final Audio465336 activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(GET_TRACK_INFO_DIALOG);

			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows the track-info dialog with only the title and description, with every other field blank.
	 */
	static final class OpenFailureRunnable implements Runnable
	{
		final Audio465336 activity;
		final AudioItem item;

		OpenFailureRunnable(final Audio465336 activity, final AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// The progress dialog is removed first, and a toast reports that the stream info could
			// not be read before the reduced dialog opens.
			activity.removeDialog(GET_TRACK_INFO_DIALOG);
			Toast.makeText(activity, R.string.error_streaming_track_info, Toast.LENGTH_LONG).show();
			activity.stopBlink();
			// Unlike the callback path, this call runs before the fields are filled.
			activity.startRefreshAnimation();

			{
				activity.trackInfoTitle = item.title;

				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";

				activity.trackInfoShoutcast = "";

				activity.trackInfoDescription = item.description;

				activity.refreshTrackInfoViews();

				activity.showingTrackInfo = true;

				activity.showDialog(TRACK_INFO_DIALOG);
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's current playlist with the
	 * persisted modes, reconcile the service, redraw the list and indicators, and give the service
	 * the new playlist again when it was on ours. Loading also saves and refreshes the controls,
	 * expansion stops the refresh animation, and NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override   // BroadcastReceiver
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.privomex.Wisin.Audio465336.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlaying = true;
				// Computed before the playlist is replaced: it stays true when the service has no
				// playlist or holds one that isSameAs ours, and turns false with no service or
				// with another playlist.
				if (audioService == null ||
					audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist) == false) {
					isPlaying = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio465336_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// The adapter is refreshed after the service hand-off so a pending auto-play
					// sees the service's updated state.
					refreshAdapter();
								
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();
					// When the service is already paused on the freshly loaded playlist, the blink
					// starts here, since no Paused broadcast will come for it.
					if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			}

			else if ("com.privomex.Wisin.Audio465336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}

			else if ("com.privomex.Wisin.Audio465336.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = true;
				if (audioService == null ||
					audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist) == false) {
					isPlaying = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio465336_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
								
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}

			else if ("com.privomex.Wisin.Audio465336.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.privomex.Wisin.Audio465336.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus status = null;
				String statusName = intent.getStringExtra("com.privomex.Wisin.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only an expansion error stops the refresh animation; load and save errors
					// are ignored.
					status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
							
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}	
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override   // BroadcastReceiver
		public void onReceive(Context context, Intent intent)
		{
		}	
	}
}
