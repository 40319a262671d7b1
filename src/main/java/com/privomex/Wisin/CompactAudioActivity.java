/*
 * A compact audio screen built from three flows. First, onCreate sends LOAD to the playlist
 * manager, and PlaylistManagerReceiver reacts to its reply: it shows the playlist, expands it from
 * the arrays, or stops the spinner on ERROR. Second, onStart binds AudioService and onStop unbinds
 * it. Taps and buttons go through play() or service actions, and AudioServiceReceiver plus
 * updatePlayerTimes keep the controls in step while the service plays this screen's playlist.
 * Third, track info runs in order: the context menu sets pendingTrackItem, showDialog(3) leads to
 * onPrepareDialog starting a lookup, and the subclass callbacks end in showTrackInfo or
 * fillTrackInfoViews, which show dialog 2. pendingTrackItem, trackInfoTask and showingTrackInfo
 * are the state shared along that path.
 */
package com.privomex.Wisin;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * A compact audio screen (Audio427008, Audio427011): its playlist (loaded by its manager, else
 * expanded from its arrays and saved), the player controls, tap to play through AudioService, and
 * "Track info" on long press. Each screen names its data and manager, keeps the track-info texts
 * in its own fields and creates its own track-info callbacks.
 */
public abstract class CompactAudioActivity extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Manager extras always use this fixed prefix, while the manager's actions and broadcasts use
     * managerPrefix.
     */
    private static final String EXTRA_PREFIX = "com.privomex.Wisin.PlaylistManager.extra.";
    /** Managed dialogs: 2 shows the track info, 3 is the lookup's progress dialog. */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GET_TRACK_INFO_DIALOG_ID = 3;
    /**
     * The group id marks the track-info entry, and the item id carries the track index, which
     * onContextItemSelected reads back.
     */
    static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /** The playlist's id; its part before the '/' is the asset folder. */
    private final String playlistStorageKey;
    /** The manager loads the playlist from this file and saves it there after expanding. */
    private final String playlistFilename;
    /**
     * The service class that receives the LOAD and EXPAND intents.
     */
    private final Class<?> manager;
    /**
     * Prefix for the manager's actions and broadcasts, as in managerPrefix + "action.LOAD" or
     * managerPrefix + "broadcast.ERROR".
     */
    private final String managerPrefix;
    /**
     * Toolbar title resource, set in onCreate.
     */
    private final int titleId;
    /**
     * Row layout handed to PlaylistAdapter.
     */
    private final int rowLayoutId;
    /** The track files, titles, descriptions and types arrays. */
    private final int[] trackArrays;
    /**
     * Created with the activity, so it posts the progress ticks and the dialog runnables to the
     * main thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * The result of bindService, so onStop only unbinds a connection that was actually made.
     */
    private boolean serviceBound;
    /**
     * Null until the manager broadcasts a loaded or expanded playlist, which is why every user of
     * it checks for null.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Flips on each blink tick, alternating between showing and hiding the elapsed time.
     */
    private boolean blinkVisible = false;
    private MenuItem refreshMenuItem;
    /** The spinner was asked for before the refresh item existed; onCreateOptionsMenu starts it. */
    private boolean progressPending;
    private View trackInfoView;
    /**
     * The track waiting for a lookup: set from the context menu, and cleared when the lookup
     * finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup; it is cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from showTrackInfo until dialog 2 is dismissed; while it is set, onPrepareDialog
     * refreshes dialog 2's views.
     */
    boolean showingTrackInfo;

    /**
     * trackArrays must hold at least four ids, in the order expandPlaylist reads them: files,
     * titles, descriptions, types.
     */
    protected CompactAudioActivity(String playlistStorageKey, String playlistFilename, Class<?> manager,
            String managerPrefix, int titleId, int rowLayoutId, int[] trackArrays) {
        this.playlistStorageKey = playlistStorageKey;
        this.playlistFilename = playlistFilename;
        this.manager = manager;
        this.managerPrefix = managerPrefix;
        this.titleId = titleId;
        this.rowLayoutId = rowLayoutId;
        this.trackArrays = trackArrays;
    }

    /** The manager's playlist, and whether it is expanding now. */
    abstract Playlist getManagerPlaylist();

    /**
     * expandPlaylist stores an empty keyed playlist here before sending EXPAND.
     */
    abstract void setManagerPlaylist(Playlist playlist);

    /**
     * onCreate checks this, so an expansion that started before the screen opened still shows the
     * spinner.
     */
    abstract boolean isManagerExpanding();

    /** The stream URL whose statistics could not be had; it is not fetched again. */
    abstract String getFailedStreamUrl();

    /** Keeps dialog 2's texts for a live stream: title, statistics and description, no tags. */
    abstract void setStreamInfo(String title, String statistics, String description);

    /** Fills dialog 2's views from the screen's texts, through fillTrackInfoViews. */
    abstract void refreshTrackInfoViews();

    /** The screen's track-info callbacks. */
    abstract MetadataTask.ResultListener newMetadataCallback(AudioItem audioItem);

    /**
     * Used for both the asset lookup and the stream-tag lookup.
     */
    abstract TrackInfoCallback newInfoCallback(AudioItem audioItem);

    /**
     * Posted when the asset file cannot be opened.
     */
    abstract Runnable newOpenFailureRunnable(AudioItem audioItem);

    /**
     * Posted when dialog 3 is prepared without a pending track.
     */
    abstract Runnable newMissingItemRunnable();

    /** Blinks the elapsed time while this screen's track is paused. */
    private final BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // The value is read before the flip, so the first tick after a start shows or hides
            // according to the flag's current value.
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /** Reads the player's position once a second; updatePlayerTimes reposts it only while playing. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updatePlayerTimes();
        }
    };

    /**
     * Connects to AudioService through LocalBinder and brings the play/pause buttons, the times
     * and the title up to date on connection.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a LocalBinder whose serviceRef holds the AudioService, or this
            // cast fails.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            updatePlayPauseButtons();
            updatePlayerTimes();
            // The title is taken from the service only when it plays this screen's playlist and
            // has a track, so another screen's track is never shown here.
            if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                setTrackTitle(audioService.getCurrentTitle());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Cleared so every null check treats the service as gone.
            audioService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleId);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        // The stop button reaches onClick through its android:onClick attribute.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // Shuffle and repeat are not offered here (their menu entries are removed too).
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setVisibility(View.GONE);
        }
        currentTimeView = (TextView) findViewById(R.id.time_current);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Reacts only to user drags while this playlist is playing; changes made by
                // setProgress in updatePlayerTimes are not sent back to the player.
                if (fromUser && isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                    // Updates the elapsed text at once instead of waiting for the next one-second
                    // tick.
                    currentTimeView.setText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets its playlist later, from PlaylistManagerReceiver.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, rowLayoutId));

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            // This yields four actions, such as managerPrefix + "broadcast.PLAYLIST_LOADED".
            filter.addAction(managerPrefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistReceiver, filter);
        filter = new IntentFilter("com.privomex.Wisin.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.privomex.Wisin.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        // The service's now-playing text and state changes drive AudioServiceReceiver.
        broadcastManager.registerReceiver(audioServiceReceiver, filter);

        // The saved playlist is accepted when at most a day old (the manager's default). The
        // manager works through its requests in turn, so a LOAD sent during an expansion reads
        // the playlist that expansion saves.
        Intent intent = new Intent(managerPrefix + "action.LOAD", null, this, manager);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilename);
        startService(intent);
        // An expansion already running when the screen opens keeps the spinner visible until its
        // EXPANDED or ERROR broadcast arrives.
        if (isManagerExpanding()) {
            startRefreshAnimation();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding only between onStart and onStop ties the service reference to the visible
        // screen; BIND_AUTO_CREATE creates the service if it is not running.
        serviceBound = bindService(new Intent("com.privomex.Wisin.audio.action.START", null, this, AudioService.class),
                playerConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound) {
            // The platform does not call onServiceDisconnected after unbindService, so the
            // reference is cleared here by hand.
            unbindService(playerConnection);
            serviceBound = false;
            audioService = null;
        }
        // Rests the bar and ends the progress loop and the blink.
        updatePlayerTimes();
    }

    /** A running lookup is cancelled so it does not post into a destroyed activity. */
    @Override
    protected void onDestroy() {
        // Cancelling with interruption stops a lookup that is blocked on I/O.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Both receivers were registered in onCreate, so they are unregistered here to match.
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        super.onDestroy();
    }

    /** The manager expands an empty playlist with this screen's id from the arrays, then saves it. */
    private void expandPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(this);
        // The key decides which playlist the manager expands and saves.
        builder.key = playlistStorageKey;
        setManagerPlaylist(builder.build());
        Intent intent = new Intent(managerPrefix + "action.EXPAND", null, this, manager);
        // Array ids 0 through 3 go out as files, titles, descriptions and track types.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", trackArrays[0]);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", trackArrays[1]);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", trackArrays[2]);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackArrays[3]);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilename);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PlaylistManagerReceiver sees EXPANDED or ERROR.
        startRefreshAnimation();
    }

    private boolean isPlayingThisPlaylist() {
        // False while the service is unbound or no playlist is loaded; every control that acts on
        // the current track checks this first.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** The service gets this screen's own playlist instance, so the rows follow its current track. */
    private void play(int trackIndex) {
        if (audioService == null || playlist == null) {
            return;
        }
        // This compares references, so another instance, even one for the same playlist, is
        // replaced by this screen's instance, with the start index reset to 0 and autoplay turned
        // off.
        if (audioService.getPlaylist() != playlist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
        }
        // The chosen index travels in TRACK_INDEX; tapping row 3, for example, sends 3.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.privomex.Wisin.extra.TRACK_INDEX", trackIndex);
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        String action = null;
        if (audioService == null) {
            return;
        } else if (id == R.id.play) {
            // With no playlist, play() returns before the -1 is ever used.
            play(playlist != null ? playlist.getCurrentIndex() : -1);
        } else if (id == R.id.pause) {
            // Pause and stop act on whatever the service is playing, while prev and next only work
            // when this playlist is the one playing.
            action = audioService.getPauseAction();
        } else if (id == R.id.stop) {
            action = audioService.getStopAction();
        } else if (id == R.id.prev && isPlayingThisPlaylist()) {
            action = audioService.getPrevAction();
        } else if (id == R.id.next && isPlayingThisPlaylist()) {
            action = audioService.getNextAction();
        }
        if (action != null) {
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex >= 0) {
            play(trackIndex);
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The track index is the item id, which onContextItemSelected uses to find the track
            // again.
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    /** Track info: onPrepareDialog(3) starts the lookup for the pending item. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
        // Entries from other groups, or for an index with no track, fall through to the
        // superclass.
        if (item.getGroupId() != CONTEXT_MENU_GROUP_TRACK_INFO || audioItem == null) {
            return super.onContextItemSelected(item);
        }
        pendingTrackItem = audioItem;
        // Dialog 3's onPrepareDialog reads pendingTrackItem, so it must be set before this call.
        showDialog(GET_TRACK_INFO_DIALOG_ID);
        return true;
    }

    /** Only the refresh item of the shared menu is kept. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        for (int id : new int[] {R.id.share, R.id.goto_current_track, R.id.stop, R.id.shuffle_mode, R.id.repeat_mode}) {
            menu.removeItem(id);
        }
        // Once this is set, startRefreshAnimation can show the spinner directly.
        refreshMenuItem = menu.findItem(R.id.refresh);
        // Shows a spinner that was requested, for example in onCreate, before the menu existed.
        if (progressPending) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void startRefreshAnimation() {
        // The flag is true exactly when there is no refresh item yet, which defers the spinner
        // until onCreateOptionsMenu.
        progressPending = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    private void stopRefreshAnimation() {
        progressPending = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
    }

    void stopBlink() {
        blinkTimer.stop();
        // The blink may have left the time invisible, so it is made visible again.
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * While the player has this playlist's track, the seek bar and the elapsed and total time follow
     * it (a pause blinks the elapsed time); otherwise they show 0:00 and the bar rests at its start.
     */
    private void updatePlayerTimes() {
        // The pending tick is removed first, so the many callers (connection, receiver, onStop,
        // the tick itself) never stack a second loop.
        handler.removeCallbacks(progressUpdater);
        boolean hasTrack = isPlayingThisPlaylist() && audioService.hasTrack();
        int duration = hasTrack ? audioService.getDuration() : 0;
        int position = hasTrack ? audioService.getPosition() : 0;
        seekBar.setEnabled(hasTrack);
        // Negative values from the player are clamped to 0 for the bar, while the time texts use
        // the raw values.
        seekBar.setMax(Math.max(duration, 0));
        seekBar.setProgress(Math.max(position, 0));
        currentTimeView.setText(TimeFormatter.format(position));
        ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(duration));
        // Paused makes the elapsed time blink; anything else keeps it steady.
        if (hasTrack && audioService.isPaused()) {
            blinkTimer.start();
        } else {
            stopBlink();
        }
        // Only playing schedules the next tick, so a pause, a stop or another playlist ends the
        // loop.
        if (hasTrack && audioService.isPlaying()) {
            handler.postDelayed(progressUpdater, 1000L);
        }
    }

    private void setTrackTitle(String text) {
        ((TextView) findViewById(R.id.track_title)).setText(text);
    }

    private void updatePlayPauseButtons() {
        // Pause shows only while this playlist is playing; in every other case play shows.
        boolean playing = isPlayingThisPlaylist() && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == TRACK_INFO_DIALOG_ID) {
            // The view is kept for fillTrackInfoViews, which does nothing until this first
            // inflation.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // OK and cancel both dismiss the dialog.
            return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Cleared on any dismissal, so a later re-prepare of dialog 2 does not
                            // refresh stale texts.
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        if (id != GET_TRACK_INFO_DIALOG_ID) {
            return super.onCreateDialog(id);
        }
        // The dialog is created once and reused by showDialog until removeDialog, after which the
        // next showDialog builds a new one.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling interrupts the lookup; the next showDialog creates a new dialog.
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                }
            }
        });
        return progressDialog;
    }

    /** Dialog 3 looks up a live stream's listener statistics, else the file's tags. */
    @Override
    protected void onPrepareDialog(int id, Dialog prepareDialog) {
        super.onPrepareDialog(id, prepareDialog);
        AudioItem audioItem = pendingTrackItem;
        // Dialog 2 is prepared again on each showDialog; it is refreshed only while track info is
        // being shown.
        if (id == TRACK_INFO_DIALOG_ID && showingTrackInfo) {
            refreshTrackInfoViews();
        } else if (id != GET_TRACK_INFO_DIALOG_ID) {
            return;
        } else if (audioItem == null) {
            // Posted, so the runnable runs after the preparation returns.
            handler.post(newMissingItemRunnable());
        } else if (audioItem.source.isLiveStream()) {
            // A stream whose statistics already failed is shown without fetching again.
            if (audioItem.url != null && !audioItem.url.equals(getFailedStreamUrl())) {
                MetadataTask metadataTask = new MetadataTask(newMetadataCallback(audioItem));
                trackInfoTask = metadataTask;
                metadataTask.execute(audioItem.url);
            } else {
                showTrackInfo(audioItem, ListenerStats.empty());
            }
        } else if (audioItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(newInfoCallback(audioItem));
            trackInfoTask = assetInfoTask;
            try {
                String folder = playlist.folder;
                // For example, folder "music" and URL "a.mp3" give "music/a.mp3"; a null or empty
                // folder uses the URL as it is.
                String path = folder != null && !"".equals(folder) ? folder + "/" + audioItem.url : audioItem.url;
                assetInfoTask.execute(getAssets().openFd(path));
            } catch (IOException e) {
                e.printStackTrace();
                // Clearing both leaves no lookup pending before the failure runnable runs.
                trackInfoTask = null;
                pendingTrackItem = null;
                handler.post(newOpenFailureRunnable(audioItem));
            }
        } else {
            // Every track that is neither a live stream nor an asset has its tags read from its
            // URL.
            StreamInfoTask streamInfoTask = new StreamInfoTask(newInfoCallback(audioItem));
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(audioItem.url);
        }
    }

    /** Shows dialog 2 with a live stream's statistics (none for ListenerStats.empty()). */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        // The state is cleared at once, while the dialog changes are posted to run after the
        // caller returns.
        trackInfoTask = null;
        pendingTrackItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removing dialog 3, rather than just dismissing it, makes the next lookup build a
                // new progress dialog.
                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                String lineSeparator = System.getProperty("line.separator");
                // Null or the empty() instance (compared by identity) means no statistics, and an
                // empty string later hides that section.
                boolean hasStats = listenerStats != null && listenerStats != ListenerStats.empty();
                // A song title is added after a blank line, as in the item title, two separators,
                // then the song title.
                String title = hasStats && listenerStats.getSongTitle().length() > 0
                        ? audioItem.title + lineSeparator + lineSeparator + listenerStats.getSongTitle()
                        : audioItem.title;
                // A non-zero status reads as online and zero as offline, followed by lines for
                // listeners, peak, maximum and bitrate.
                setStreamInfo(title, !hasStats ? "" : getString(listenerStats.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        + lineSeparator + getString(R.string.metadata_current_listeners,
                                listenerStats.currentListeners, listenerStats.uniqueListeners)
                        + lineSeparator + getString(R.string.metadata_peak_listeners, listenerStats.peakListeners)
                        + lineSeparator + getString(R.string.metadata_max_listeners, listenerStats.maxListeners)
                        + lineSeparator + getString(R.string.metadata_bitrate, listenerStats.bitrate),
                        audioItem.description);
                // Filled here as well, as the lookup callbacks do.
                refreshTrackInfoViews();
                // Set before showDialog, so onPrepareDialog refreshes the views.
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG_ID);
            }
        });
    }

    /** Fills dialog 2's view (once inflated), hiding each empty section. */
    void fillTrackInfoViews(String title, String artist, String album, String year, String statistics,
            String description) {
        // Nothing to fill before dialog 2 has been created once.
        if (trackInfoView == null) {
            return;
        }
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        // An empty or null title falls back to the no-title text.
        titleTextView.setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, album);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, year);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, statistics);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, description);
    }

    private void showSection(int headingId, int lineId, int textId, String value) {
        // A null or empty value hides the heading, the line and the text together.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        textView.setText(value);
        textView.setVisibility(visibility);
    }

    /** Shows the playlist once loaded or expanded; with none saved (or a stale one) it is expanded. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No usable saved playlist leads to an expansion, which restarts the spinner instead
            // of stopping it.
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
                return;
            }
            // LOADED and EXPANDED adopt the manager's playlist; ERROR only stops the spinner and
            // keeps the current list.
            stopRefreshAnimation();
            if (!(managerPrefix + "broadcast.ERROR").equals(action)) {
                playlist = getManagerPlaylist();
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
    }

    /** The now-playing title, the play/pause buttons and the times, while the service plays this playlist. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while the service plays another playlist or is unbound.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.privomex.Wisin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intent.getAction())) {
                String text = intent.getStringExtra("com.privomex.Wisin.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track title.
                setTrackTitle(text != null && text.length() > 0 ? text : getString(R.string.no_track));
                return;
            }
            // Every other broadcast here is STATE_CHANGED, which refreshes the buttons, the times
            // and the rows, so the rows follow the current track.
            if (audioService.isStopped()) {
                setTrackTitle(getString(R.string.no_track));
            }
            updatePlayPauseButtons();
            updatePlayerTimes();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
