/*
 * Drives one MediaPlayer through the tracks of the Playlist it holds and tells the bound screens
 * about every change through local broadcasts. Start commands go through onStartCommand to play,
 * pause, stop, go to the previous track or go to the next. Both play and the track-end callback
 * hand an index to startTrack, which releases the old player, picks the source (offline cache
 * copy, bundled asset or the URL itself) and prepares asynchronously. setState is the one place
 * the state changes; it mirrors the state into the playlist and broadcasts it. A PLAY for a
 * playlist the service does not hold registers a receiver, fires the manager's load intent, and
 * plays once the static loadedPlaylists map holds that list.
 */
package com.privomex.Wisin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of one playlist with the platform MediaPlayer. The screens bind to it in this
 * process and send it PLAY, PAUSE, STOP, PREVIOUS and NEXT as explicit start intents; it reports
 * back with local broadcasts, which the screens filter with CATEGORY_DEFAULT.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PREFIX = "com.privomex.Wisin.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.privomex.Wisin.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.privomex.Wisin.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // The playlist managers' extra for the id in their PLAYLIST_LOADED broadcast.
    private static final String EXTRA_MANAGER_PLAYLIST_ID = "com.privomex.Wisin.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The registered map for this cache file is checked before every track, so an offline copy
     * wins over the asset or the network.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The latest playlist each manager loaded, by playlist id. A manager reports a load before it
     * checks for cancellation, so an entry is only taken once its PLAYLIST_LOADED broadcast has
     * arrived. Written on the managers' worker threads.
     */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<String, Playlist>();

    /**
     * Track a download-and-play waiting for its playlist starts at (its TITLE, when given, is
     * looked up if the index no longer matches). The screens reset it to 0 when they hand a list
     * over.
     */
    public int startIndex = 0;

    /**
     * True only while a download-and-play is waiting; the load receiver reads it, and
     * cancelPlaylistRequest clears it.
     */
    private boolean autoPlay = false;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Set in startTrack only when the URL itself goes to the player; reset whenever a track starts
     * or playback stops.
     */
    private boolean streaming = false;
    /**
     * Kept from the last bind or PLAY that carried PLAYER_TYPE, and sent with every STATE_CHANGED
     * broadcast.
     */
    private int playerType = 0;
    /**
     * Null whenever no track is loaded; only the instance held here may change the state, and the
     * listeners check this by identity.
     */
    private MediaPlayer mediaPlayer;

    /**
     * The id and title of the list a download-and-play is waiting for; both are null when nothing
     * waits.
     */
    private String pendingPlaylistId;
    private String pendingTitle;
    private BroadcastReceiver playlistLoadReceiver;

    /** Called by the playlist managers on their worker thread after a fresh load. */
    public static void onPlaylistLoaded(Playlist loaded) {
        // A list without an id cannot be matched to a request and is ignored; a later load with
        // the same id replaces the earlier one.
        if (loaded != null && loaded.id != null) {
            loadedPlaylists.put(loaded.id, loaded);
        }
    }

    /**
     * Called by the playlist managers with the list an expansion is about to replace. A playing
     * list is kept as it is, so playback goes on; the screen hands the expanded list over when it
     * gets the EXPANDED broadcast. Only a remembered load of the replaced list is dropped, so a
     * later download-and-play never starts from the collapsed list.
     */
    public static void onPlaylistExpanded(Playlist operand) {
        if (operand != null && operand.id != null) {
            loadedPlaylists.remove(operand.id);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            // A bind without PLAYER_TYPE keeps the previous value.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields no action, so none of the branches below runs.
        String action = intent != null ? intent.getAction() : null;
        // A newer command supersedes a download-and-play still waiting for its playlist.
        if (action != null && action.startsWith(ACTION_PREFIX)) {
            cancelPlaylistRequest();
        }
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String title = intent.getStringExtra(EXTRA_TITLE);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Only a list other than the one held needs loading; without a PLAYLIST_ID the held
            // list is used, and play does nothing when no list is held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(intent, playlistId, index, title);
            } else {
                play(findIndex(playlist, index, title));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Unlike advance, previous is not checked for a result, so any non-empty list restarts
            // at its new current index.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false nothing happens, and the current track goes on playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY, a service whose process was killed is not recreated to replay a
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered first, so a late PLAYLIST_LOADED cannot start a track in a
        // destroyed service.
        cancelPlaylistRequest();
        releasePlayer();
        super.onDestroy();
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list over without touching playback: the track being played stays current, and
     * the next track is chosen from the new list.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The list's playerState is brought up to the service's state, because setState only
        // updates whichever list is held at that moment.
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** Switched off by the screens whenever they hand a list over; cancels a pending download-and-play. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Position in ms, or -1 while no prepared track is loaded. */
    public int getPosition() {
        // While the state is Preparing or Stopped the player is not asked, because its position
        // only has meaning once it is prepared.
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 while it is not known. */
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // A seek before preparation is dropped; a seek that is made is announced with its target
        // in SEEK_POSITION.
        if (isPrepared()) {
            mediaPlayer.seekTo(millis);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcast(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while the track comes from the network rather than an offline copy or the APK. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        // A Preparing track counts as a track, so the screens can show it while it loads.
        return currentItem != null && state != PlayerState.Stopped;
    }

    /** The current track's title, else its URL; R.string.no_track without a track. */
    public String getCurrentTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        String title = currentItem.title;
        return title != null && title.length() > 0 ? title : currentItem.url;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * -1 means the list's current track, or its first one. A title that does not match the
     * track at the index is looked up in the list, in case the list changed since the request.
     */
    private static int findIndex(Playlist list, int index, String title) {
        // Worked example: index -1 with current index 3 becomes 3; if title is "B", track 3 is
        // titled "A" and track 1 is "B", the result is 1. With no track titled "B" the index is
        // returned unchanged, and if no item exists there, startTrack ends with an error
        // broadcast.
        if (list == null) {
            return -1;
        }
        if (index < 0) {
            // A list with no current track (current index below zero) starts from its first track.
            index = list.getCurrentIndex() >= 0 ? list.getCurrentIndex() : 0;
        }
        if (title != null && title.length() > 0) {
            AudioItem item = list.getItem(index);
            if (item == null || !title.equals(item.title)) {
                for (int i = 0; i < list.size(); i++) {
                    item = list.getItem(i);
                    if (item != null && title.equals(item.title)) {
                        return i;
                    }
                }
            }
        }
        return index;
    }

    /** Resumes a paused track, keeps a playing one, else starts the track at the index. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // When the same track is already loaded, only the current index is updated: a pause
        // resumes, and a playing or preparing track is left alone, so PLAY on the playing track
        // does not restart it.
        if (item != null && state != PlayerState.Stopped && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                mediaPlayer.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            fail(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The previous player is released before anything else, so its listeners stop matching
        // mediaPlayer and cannot act on the new track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        streaming = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Both checks must hold: a replaced player, or a state that has left Preparing,
                // means this prepare result is no longer wanted.
                if (player == mediaPlayer && state == PlayerState.Preparing) {
                    player.start();
                    setState(PlayerState.Playing);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (player == mediaPlayer) {
                    onTrackEnded();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                if (player == mediaPlayer) {
                    fail(getString(R.string.error_could_not_get_selected_item));
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener, which would advance the list.
                return true;
            }
        });
        try {
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
            // Source order: an offline copy from the cache wins, then the bundled asset, then the
            // URL as given, which is the only case marked as streaming.
            if (cache != null && cache.isCached(item.url)) {
                mediaPlayer.setDataSource(cache.getFilePath(item.url));
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor descriptor = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                mediaPlayer.setDataSource(item.url);
                streaming = true;
            }
            // The state is set to Preparing before prepareAsync starts, so onPrepared finds
            // Preparing and moves on to Playing.
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            setState(PlayerState.Preparing);
            Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle());
            broadcast(textIntent);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.error_could_not_get_selected_item));
        }
    }

    /**
     * The list picks the next track: with repeat one the same track again, with repeat all the
     * first after the last, in the list's (possibly shuffled) order. Without one playback stops.
     */
    private void onTrackEnded() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            // With nothing to advance to, the service stops itself just as it does after STOP.
            stop();
            stopSelf();
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            // Only a playing track can be paused; a Preparing track is left to finish.
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        streaming = false;
        // A repeated stop sends no second STATE_CHANGED.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    private void fail(String message) {
        // The state goes to Stopped before ERROR is sent, so a receiver of the error already sees
        // a stopped player.
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private boolean isPrepared() {
        // Preparing is excluded, so position, duration and seek are only ever asked of a prepared
        // player.
        return mediaPlayer != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            // The field is cleared before reset and release, so from now on the identity checks in
            // this player's listeners fail.
            mediaPlayer = null;
            player.reset();
            player.release();
        }
    }

    private void setState(PlayerState newState) {
        // Every state change passes through here; for example, pause() moves Playing to Paused and
        // sends STATE_CHANGED with STATE "Paused" and the current PLAYER_TYPE.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, because the screens' filters require it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Download-and-play for a list this service does not hold: the manager is asked to load the
     * saved list, and the track is played once that manager reports the list loaded.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index, String title) {
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Without the manager's broadcast prefix or the intent that makes it load, there is
        // nothing to wait for, so the request is dropped and nothing plays.
        if (managerPrefix == null || loadIntent == null) {
            return;
        }
        cancelPlaylistRequest();
        pendingPlaylistId = playlistId;
        pendingTitle = title;
        // startIndex and autoPlay can be changed by the screens while the request waits; the
        // receiver reads them when the list arrives.
        startIndex = index;
        autoPlay = true;
        playlistLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                // A NOT_LOADED report ends the wait whatever the id; PLAYLIST_LOADED counts only
                // for the awaited id.
                if (received.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                    cancelPlaylistRequest();
                } else if (pendingPlaylistId != null
                        && pendingPlaylistId.equals(received.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID))) {
                    // The title and autoPlay are read before cancelPlaylistRequest, which clears
                    // both; startIndex survives the cancel and is read after it.
                    Playlist loaded = loadedPlaylists.get(pendingPlaylistId);
                    String title = pendingTitle;
                    boolean wanted = autoPlay;
                    cancelPlaylistRequest();
                    // If the loaded list is missing, or a screen switched autoPlay off, the wait
                    // ends without playing.
                    if (loaded != null && wanted) {
                        setPlaylist(loaded);
                        play(findIndex(loaded, startIndex, title));
                    }
                    // Reset whether or not a track was started, so the next request begins from 0.
                    startIndex = 0;
                }
            }
        };
        // The actions are built from the manager's prefix: with prefix "p." the filter matches
        // "p.broadcast.PLAYLIST_LOADED" and "p.broadcast.PLAYLIST_NOT_LOADED".
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistLoadReceiver, filter);
        try {
            // The receiver is registered before the load is triggered, so a load that finishes
            // quickly is not missed.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent will never report back, so the wait ends at once.
            cancelPlaylistRequest();
        }
    }

    private void cancelPlaylistRequest() {
        // With nothing pending, only the fields are cleared; clearing autoPlay keeps a late load
        // from starting playback.
        if (playlistLoadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistLoadReceiver);
            playlistLoadReceiver = null;
        }
        pendingPlaylistId = null;
        pendingTitle = null;
        autoPlay = false;
    }
}
