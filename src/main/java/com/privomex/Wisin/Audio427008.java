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
import android.content.res.AssetFileDescriptor;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * A compact audio screen: its playlist (loaded by its manager, else expanded from its arrays and
 * saved), the player controls, tap to play through AudioService, and "Track info" on long press.
 */
public class Audio427008 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /** The playlist's id; its part before the '/' is the asset folder. */
    private static final String PLAYLIST_STORAGE_KEY = "Audio427008/playlist_427008";
    /** The manager loads the playlist from this file and saves it there after expanding. */
    private static final String PLAYLIST_FILENAME = "Audio427008_playlist.json";
    private static final String MANAGER_PREFIX = Audio427008_PlaylistManager.getActionPrefix();
    private static final String EXTRA_PREFIX = "com.privomex.Wisin.PlaylistManager.extra.";
    /** Managed dialogs: 2 shows the track info, 3 is the lookup's progress dialog. */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;
    static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private boolean serviceBound;
    private Playlist playlist;
    private RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /** The spinner was asked for before the refresh item existed; onCreateOptionsMenu starts it. */
    private boolean progressPending;
    private View trackInfoView;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /** The stream URL whose statistics could not be had; it is not fetched again. */
    volatile String lastFailedHtml;
    boolean showingTrackInfo;

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            updatePlayPauseButtons();
            if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                setTrackTitle(audioService.getCurrentTitle());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio427008_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        // The stop button reaches onClick through its android:onClick attribute.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio427008));

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER_PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistReceiver, filter);
        filter = new IntentFilter("com.privomex.Wisin.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.privomex.Wisin.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        broadcastManager.registerReceiver(audioServiceReceiver, filter);

        // The saved playlist is accepted when at most a day old (the manager's default). The
        // manager works through its requests in turn, so a LOAD sent during an expansion reads
        // the playlist that expansion saves.
        Intent intent = new Intent(MANAGER_PREFIX + "action.LOAD", null, this, Audio427008_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        startService(intent);
        if (Audio427008_PlaylistManager.isExpanding(this)) {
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
        serviceBound = bindService(new Intent("com.privomex.Wisin.audio.action.START", null, this, AudioService.class),
                playerConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            audioService = null;
        }
    }

    /** A running lookup is cancelled so it does not post into a destroyed activity. */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        super.onDestroy();
    }

    /** The manager expands an empty playlist with this screen's id from the arrays, then saves it. */
    private void expandPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = PLAYLIST_STORAGE_KEY;
        Audio427008_PlaylistManager.setLoadedPlaylist(builder.build());
        Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, this, Audio427008_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio427008_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio427008_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio427008_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio427008_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** The service gets this screen's own playlist instance, so the rows follow its current track. */
    private void play(int trackIndex) {
        if (audioService == null || playlist == null) {
            return;
        }
        if (audioService.getPlaylist() != playlist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
        }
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
            play(playlist != null ? playlist.getCurrentIndex() : -1);
        } else if (id == R.id.pause) {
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
        if (trackIndex >= 0) {
            play(trackIndex);
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemLocalIndex) {
        AudioItem audioItem = playlist != null ? playlist.getItem(itemLocalIndex) : null;
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, itemLocalIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    /** Track info: onPrepareDialog(3) starts the lookup for the pending item. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
        if (item.getGroupId() != CONTEXT_MENU_GROUP_TRACK_INFO || audioItem == null) {
            return super.onContextItemSelected(item);
        }
        pendingTrackItem = audioItem;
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
        refreshMenuItem = menu.findItem(R.id.refresh);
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

    private void startRefreshAnimation() {
        progressPending = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    private void stopRefreshAnimation() {
        progressPending = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
    }

    /** The elapsed time does not blink on this screen; the label is only made visible again. */
    private void stopTitleBlink() {
        findViewById(R.id.time_current).setVisibility(View.VISIBLE);
    }

    private void setTrackTitle(String text) {
        ((TextView) findViewById(R.id.track_title)).setText(text);
    }

    private void updatePlayPauseButtons() {
        boolean playing = isPlayingThisPlaylist() && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == TRACK_INFO_DIALOG_ID) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // OK and cancel both dismiss the dialog.
            return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        if (id != GET_TRACK_INFO_DIALOG_ID) {
            return super.onCreateDialog(id);
        }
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
        if (id == TRACK_INFO_DIALOG_ID && showingTrackInfo) {
            refreshTrackInfoViews();
        } else if (id != GET_TRACK_INFO_DIALOG_ID) {
            return;
        } else if (audioItem == null) {
            handler.post(new MissingItemRunnable(this));
        } else if (audioItem.source.isLiveStream()) {
            // A stream whose statistics already failed is shown without fetching again.
            if (audioItem.url != null && !audioItem.url.equals(lastFailedHtml)) {
                MetadataTask metadataTask = new MetadataTask(new MetadataCallback(this, audioItem));
                trackInfoTask = metadataTask;
                metadataTask.execute(new String[] {audioItem.url});
            } else {
                showTrackInfo(audioItem, ListenerStats.empty());
            }
        } else if (audioItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(new InfoCallback(this, audioItem));
            trackInfoTask = assetInfoTask;
            try {
                String folder = playlist.folder;
                String path = folder != null && !"".equals(folder) ? folder + "/" + audioItem.url : audioItem.url;
                assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                handler.post(new OpenFailureRunnable(this, audioItem));
            }
        } else {
            StreamInfoTask streamInfoTask = new StreamInfoTask(new InfoCallback(this, audioItem));
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[] {audioItem.url});
        }
    }

    /** Shows dialog 2 with a live stream's statistics (none for ListenerStats.empty()). */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                String lineSeparator = System.getProperty("line.separator");
                boolean hasStats = listenerStats != null && listenerStats != ListenerStats.empty();
                trackInfoTitle = hasStats && listenerStats.getSongTitle().length() > 0
                        ? audioItem.title + lineSeparator + lineSeparator + listenerStats.getSongTitle()
                        : audioItem.title;
                trackInfoShoutcast = !hasStats ? "" : getString(listenerStats.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        + lineSeparator + getString(R.string.metadata_current_listeners,
                                listenerStats.currentListeners, listenerStats.uniqueListeners)
                        + lineSeparator + getString(R.string.metadata_peak_listeners, listenerStats.peakListeners)
                        + lineSeparator + getString(R.string.metadata_max_listeners, listenerStats.maxListeners)
                        + lineSeparator + getString(R.string.metadata_bitrate, listenerStats.bitrate);
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                // Filled here as well, as the lookup callbacks do: a dialog shown again is not
                // always prepared again (Robolectric's showDialog prepares only a new one).
                refreshTrackInfoViews();
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG_ID);
            }
        });
    }

    /** Fills dialog 2's view (once inflated), hiding each empty section. */
    void refreshTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    private void showSection(int headingId, int lineId, int textId, String value) {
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
            if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
                return;
            }
            stopRefreshAnimation();
            if (!(MANAGER_PREFIX + "broadcast.ERROR").equals(action)) {
                playlist = Audio427008_PlaylistManager.getLoadedPlaylist();
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
    }

    /** The now-playing title and the play/pause buttons, while the service plays this playlist. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.privomex.Wisin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intent.getAction())) {
                String text = intent.getStringExtra("com.privomex.Wisin.extra.NOW_PLAYING_TEXT");
                setTrackTitle(text != null && text.length() > 0 ? text : getString(R.string.no_track));
                return;
            }
            if (audioService.isStopped()) {
                setTrackTitle(getString(R.string.no_track));
            }
            updatePlayPauseButtons();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    static final class MetadataCallback implements MetadataTask.ResultListener {
        final AudioItem item;
        final Audio427008 owner;

        MetadataCallback(Audio427008 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onResult(ListenerStats page) {
            owner.showTrackInfo(item, page);
        }

        @Override
        public final void onError(String html, int errorCode) {
            // Only error codes -3 and -1 keep the failing HTML on the owner. Other codes are ignored.
            if (errorCode == -3 || errorCode == -1) {
                owner.lastFailedHtml = html;
            }
        }
    }

    static final class InfoCallback implements TrackInfoCallback {
        final AudioItem item;
        final Audio427008 owner;

        InfoCallback(Audio427008 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown. A null info blanks artist, album and year
            // so values from an earlier track are not shown.
            owner.removeDialog(3);
            owner.stopTitleBlink();
            owner.trackInfoTitle = item.title;
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.startRefreshAnimation();
            owner.showDialog(2);
        }
    }

    static final class OpenFailureRunnable implements Runnable {
        final AudioItem item;
        final Audio427008 owner;

        OpenFailureRunnable(Audio427008 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.stopTitleBlink();
            owner.startRefreshAnimation();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    static final class MissingItemRunnable implements Runnable {
        final Audio427008 owner;

        MissingItemRunnable(Audio427008 activity) {
            owner = activity;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
            Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
