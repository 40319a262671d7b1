/*
 * Drives an audio playlist screen: a list of tracks, play, pause, previous and next buttons, a
 * seek bar, shuffle and repeat toggles, and a per-track context menu for ringtones, sharing, track
 * info and caching. Playback lives in AudioService, bound in onStart and released in onStop; the
 * activity sends it started intents and follows it through local broadcasts read by
 * AudioServiceReceiver. The playlist comes from resource arrays or, when expandable, from a
 * playlist manager service whose results arrive at PlaylistManagerReceiver. A bound
 * AudioCacheService keeps per-track download state that CacheSyncTask reconciles, and track info
 * lookups report through static callback classes into a dialog.
 */
package com.privomex.Wisin;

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
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener three ways: View clicks for the control buttons registered in
 * onCreate, row taps through onItemClick, and context menu building through onCreateContextMenu.
 * refreshPlaylistView passes this three times to the PlaylistAdapter constructor, so the adapter
 * reaches all three through the same object.
 */
public class Audio427005 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Assigned to builder.key both in onCreate and in expandPlaylist, so a playlist built from
     * resources and one built by the manager's expansion carry the same key.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audio427005/playlist_856077_756127_427005";
    /**
     * The one file name used for every playlist manager request here: load, save, expand and the
     * load intent built for cache autoplay.
     */
    private static final String PLAYLIST_FILENAME = "Audio427005_playlist.json";
    /**
     * cacheConnection selects this file on the cache service as soon as it connects, then passes
     * CACHE_MERGE_FILENAME to mergeAndDelete.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_MERGE_FILENAME = "Audio427005_cache.dat";

    /**
     * Ids for the managed dialogs. GET_TRACK_INFO_DIALOG_ID is the progress dialog shown while a
     * lookup runs; TRACK_INFO_DIALOG_ID shows the result. onCreateDialog builds each one and
     * onPrepareDialog starts or refreshes its content.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult reacts to this code
     * only.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids for context menu entries. onCreateContextMenu adds each entry with one of these as
     * its group and the track index as its item id, and onContextItemSelected switches on the
     * group. The ringtone, notification and alarm groups share the values 1 to 3 with the request
     * codes passed to setRingtoneWithPermission and handled in onRequestPermissionsResult.
     */
    static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    static final int CONTEXT_MENU_GROUP_SHARE = 4;
    static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    static final int CONTEXT_MENU_GROUP_PLAY_FROM_CACHE = 11;
    static final int CONTEXT_MENU_GROUP_CACHE_FILE = 12;
    static final int CONTEXT_MENU_GROUP_CANCEL_CACHE_FILE = 13;
    static final int CONTEXT_MENU_GROUP_PLAYER_PLAY = 14;
    static final int CONTEXT_MENU_GROUP_PLAYER_PAUSE = 16;
    static final int CONTEXT_MENU_GROUP_PLAYER_STOP = 17;
    static final int CONTEXT_MENU_GROUP_RESET_PLAYBACK_POSITION = 18;
    static final int CONTEXT_MENU_GROUP_DELETE_CACHED_FILE = 19;

    private static boolean defaultFlag = true;
    /**
     * Static, so one checker serves every instance; isParentReachable hands it this activity and
     * the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour for the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * in the instance state, and several paths compare it with the no_track string to decide
     * whether a new title may replace it.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Every use checks it for
     * null, since it stays null until the first connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the bindService result from onStart, is set again when the connection arrives, and is
     * cleared on disconnect and in onStop. onStop unbinds cacheConnection only while it is true.
     */
    private boolean cacheConnected;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The reconciliation task started when the cache service connects; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for TRACK_INFO_DIALOG_ID and null before that, which is why
     * refreshTrackInfoViews and onSaveInstanceState check it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
     * scroll view, onCreate restores it, and refreshTrackInfoViews scrolls back to it once the
     * description section is shown.
     */
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription are the dialog's content. showTrackInfo,
     * InfoCallback and OpenFailureRunnable fill them, onSaveInstanceState stores them and onCreate
     * restores them, so a rotated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info was asked for. onContextItemSelected sets it before showDialog,
     * onPrepareDialog reads it to start a lookup, and the result paths and cancel clear it. It is
     * saved as a parcelable, so after a restart onCreate passes a max age of 0 to loadPlaylist.
     */
    AudioItem pendingTrackItem;
    /**
     * The lookup currently running, kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by the fetch check in isNewStreamUrl and written across configuration changes. volatile lets
     * a write from another thread be seen here.
     */
    volatile String failedStreamUrl;
    /**
     * True when the track arrays describe a playlist the manager must expand. It decides whether
     * onCreate loads through the manager, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView that sees both a playlist and
     * a service plays track 0, unless pendingAutoPlayTrack asks for another track.
     */
    private boolean playOnConnect;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh entry of the options menu, set only while refreshNeeded is true and null
     * otherwise, in which case startRefreshSpinner defers through progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu starts the
     * spinner when it finds this set, and it is kept in the instance state.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh entry; set in onCreate for expandable playlists
     * and kept in the instance state.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK button and cancel
     * clear it; onSaveInstanceState stores it so onCreate can restore it.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. It is replaced by the manager's result or built from
     * resources, and may be the same object the service holds once playerConnection or a load
     * adopts it.
     */
    private Playlist playlist;
    private CacheRequest cacheClient;
    /**
     * The view fields below are looked up lazily on first use. onStop clears trackTitleView and
     * seekBar, and playTrack clears trackTitleView so the next updatePlayerUi sets the title
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the accent colour has not been read yet. onCreate fills it once.
     */
    int accentColor = -1;
    /**
     * Permission flow state: the ringtone request code (1 to 3) and the track index waiting for a
     * grant. -1 means nothing is waiting; every outcome of the dialogs and of the permission
     * result resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the toast
     * already on screen instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Tint for the active controls and text. applyThemeColors overwrites it from the toolbar theme
     * or from the swatch title colour; secondaryColor holds the tint for inactive shuffle and
     * repeat icons.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in progress is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags start true and gate the matching context menu entries and the share action in
     * the options menu; onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The visibility the next blink tick gives the current time label; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from background callbacks run on the looper
     * the activity was created on; showTrackInfo and onPrepareDialog rely on this for dialog work.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra of the starting intent, -1 for none. The first of
     * playerConnection and refreshPlaylistView that finds both a playlist and a service acts on it
     * and resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Binding callbacks for the player. On connection the UI is refreshed, the playlist is
     * reconciled with the service's, and any pending autoplay is carried out.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to LocalBinder and the service taken from serviceRef.get(). The
            // result can be null, which is why the later steps check audioService before using it.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // updatePlayerUi runs before the playlist handling, so the seek bar, times and buttons
            // show the service's state as soon as it is known.
            updatePlayerUi();

            // A service paused on this playlist makes the current time label blink, as the Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three cases follow. If the service holds a non-empty playlist that isSameAs ours,
            // that object is adopted so both sides share one current index and state. If the
            // service holds nothing or an empty list, it is given ours. If it holds a different
            // playlist, neither is touched and that playback continues.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay track wins over playOnConnect; both are cleared once a track
                // is started so later connections do not play it again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playOnConnect = false;
                } else if (playOnConnect) {
                    playTrack(0);
                    playOnConnect = false;
                }
            }

            // Icons are set from the stored modes, which may differ from the service's playlist if
            // another screen changed them.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, and onStart binds again
            // only when both serviceBound and serviceBinding are false.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service, used for direct calls such as queueDownload and for
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // selectFile comes before mergeAndDelete and before CacheSyncTask starts, so both act
            // on CACHE_FILENAME.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheConnected = true;
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete(CACHE_MERGE_FILENAME);

            // With a playlist on hand, the cache marks are brought in line with the files and the
            // player. onStop cancels the task.
            if (playlist != null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheClient is dropped together with the flag, so onStop does not unbind a
            // connection the system has already closed.
            cacheConnected = false;
            cacheClient = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible. The player starts it
     * when paused, and stopBlinking stops it and leaves the label visible.
     */
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time from the service, then reposts itself after 1000 ms
     * while the service is playing. It stops rescheduling once playback stops, the service
     * reference is gone or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();

                    // A position of -1 is passed to the seek bar as it is, while the label shows
                    // "0:00" instead of a formatted negative time.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text "title (artist, album, year)", leaving out empty parts. With title
     * "Song", artist "A" and year "1999" this gives "Song (A, 1999)". When isRemote() is set, a
     * space and the url are appended. With no title, the url alone is used. The result is always
     * wrapped in listening_to.
     */
    private String formatTrackText(AudioItem audioItem) {
        // With a null item, or an item with neither title nor url, currentTrack stays empty and
        // listening_to is still formatted, with an empty argument.
        String currentTrack = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                currentTrack = audioItem.isRemote()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            } else {
                String uri = audioItem.url;

                if (uri != null && uri.length() > 0) {
                    currentTrack = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, currentTrack);
    }

    /**
     * requestCode 1, 2 or 3 picks the ringtone, notification or alarm type. The code and track are
     * stored first, because a permission request returns only the code and
     * onRequestPermissionsResult takes the track from pendingTrackIndex.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // Without storage write permission there are two ways on: a rationale dialog whose OK asks
        // for the permission, or a direct request. Both end in onRequestPermissionsResult, which
        // starts the ringtone service.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int selection) {
                                switch (selection) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio427005.this,
                                                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // The pending fields stay set while the dialog is up; the dialog's buttons and
                // cancel decide whether they are used or cleared.
                return;
            }

            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            // The system permission prompt is now showing, so the pending fields must survive
            // until onRequestPermissionsResult reads them.
            return;
        }

        // With the permission granted, the type follows from the request code; any other code
        // starts nothing but still clears the pending state.
        switch (requestCode) {
            case 1:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAge goes along as the allowed
     * age in milliseconds. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * PlaylistManagerReceiver expands the playlist on the latter.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.privomex.Wisin.Audio427005.PlaylistManager.action.LOAD", null, this,
                Audio427005_PlaylistManager.class);

        intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the running task and pending item at once, then posts the dialog work to handler, so
     * the progress dialog is removed and the result shown on the handler's thread, whichever
     * thread delivered the stats.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    String shoutcast;

                    // Stats equal by reference to ListenerStats.empty() count as none;
                    // onPrepareDialog passes that value for a url that failed before, so only the
                    // title and description are shown.
                    if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // With a song title from the stream, the track title gets two line breaks
                        // and that song: "Radio" and "Tune" give "Radio", a blank line, then
                        // "Tune".
                        trackInfoTitle = listenerStats.getSongTitle().length() > 0
                                ? audioItem.title + lineSeparator + lineSeparator + listenerStats.getSongTitle()
                                : audioItem.title;
                        // status is non-zero when the stream reports itself online. Each stats
                        // line is joined with the platform line separator.
                        shoutcast = getString(listenerStats.status != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                        listenerStats.currentListeners,
                                        listenerStats.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                        listenerStats.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                        listenerStats.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, listenerStats.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }

                    // Stream stats have no artist, album or year, so those fields are cleared to
                    // hide their sections, and the scroll offset goes back to the top for the new
                    // content.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other mode reset
     * the plain shuffle drawable and tint it secondary.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling both for
     * SHUFFLE, then stores the mode name under PLAYLIST_MODE, where getShuffleMode reads it back.
     * commit writes synchronously, so a getShuffleMode call right after sees the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Skipped when hasSameOrderAs reports that the service's list is ours, so a shared
                // list is not shuffled a second time after the step above.
                if (playlist == null || !servicePlaylist.hasSameOrderAs(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon tinted secondary, ONE_TRACK the repeat-one icon tinted
     * primary, ALL_TRACKS the plain icon tinted primary; unknown modes look like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told through setRepeatMode and the local playlist gets the field directly;
     * the name is stored under REPEAT_MODE for getRepeatMode. The toast appears only for a
     * non-empty message, so the options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons; it tells them apart by the which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE. Dismissing by back or outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is made visible. Pause appears only when showPause is true and
     * the service is playing this playlist, so a service busy with another playlist leaves play
     * visible here.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean pauseForButton = showPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (pauseForButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (pauseForButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the name is resolved
     * with getFilePath and checked on disk. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for null and for the url stored in failedStreamUrl. onPrepareDialog uses this to skip
     * fetching metadata for that url again.
     */
    private boolean isNewStreamUrl(String url) {
        return url != null && !url.equals(failedStreamUrl);
    }

    /**
     * Explains the need, then opens the system screen that grants settings write access for this
     * app's package. onActivityResult picks up from there using REQUEST_WRITE_SETTINGS and the
     * stored pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int selection) {
                        switch (selection) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                                intent.setData(Uri.parse("package:com.privomex.Wisin"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both the service and the new playlist exist. If the service's
        // playlist neither matches the current local one nor isSameAs the new one, the method
        // returns and the service keeps its playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                Playlist.prepareComparison();

                // When the service's list is not the current local one but isSameAs the new one,
                // the service's position is carried over. Example: service index 3 whose item
                // differs from the playing item; the playing item is searched in the new list by
                // indexOf, then by url, and the index found is applied only if isValidIndex
                // accepts it.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = audioServicePlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentTrack.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist takes the service's state so savePlaybackState and savePlaylist
                // store what the player is actually doing.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached both after the comparison and when the service had no playlist; startIndex
            // is reset to 0 wherever this activity hands the service a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null and empty messages are ignored. The toast is made once with empty text and a short
     * duration; later calls only change its text and show it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means no colour was supplied: primaryColor is read from the toolbar theme, and
     * left as it was if the theme attribute does not resolve. secondaryColor is then derived from
     * the theme given the primary, or equals it without a theme. Shuffle and repeat get the
     * secondary tint; updateShuffleIcon and updateRepeatIcon later tint the active one primary.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeId), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);

        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);

        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * The checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, not a live stream, and for the ringtone type a device with telephony. Each failure
     * shows its own long toast and returns. Only when all pass is SetRingtoneService started with
     * the item, the playlist folder and the type.
     */
    private void startRingtoneService(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.privomex.Wisin.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.privomex.Wisin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.privomex.Wisin.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The local index is set even when nothing plays. Playback starts only when the adapter has an
     * item at that index and a service is bound: the service gets this playlist, autoplay off, and
     * a play intent carrying the index. Example: tapping row 4 with the service bound sets index 4
     * and sends TRACK_INDEX 4.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.privomex.Wisin.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view lets updatePlayerUi set the title of the new track
            // instead of keeping the old text.
            trackTitleView = null;

            // When not bound yet, the same play intent is used to bind, and playerConnection
            // refreshes the UI on arrival; when already bound the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Types other than ringtone, notification and
     * alarm throw IllegalArgumentException; the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;

        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }

        return getString(nameResId);
    }

    /**
     * statusText is updated before the view lookup, so the text is kept and saved even while the
     * title view cannot be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds an empty playlist carrying the key, mode, stored shuffle and repeat modes and owner
     * class, and hands it over through setLastPlaylist. The intent names the resource arrays to
     * expand and asks for a save afterwards. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.privomex.Wisin.Audio427005.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio427005_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);

        builder.key = PLAYLIST_STORAGE_KEY;
        builder.mode = Playlist.PlaylistMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio427005_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427005_track_files);
        intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427005_track_titles);
        intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio427005_track_descriptions);
        intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427005_track_types);
        intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The adapter is created on the first call and only given the new playlist afterwards. The
     * list then scrolls to the row stored as listIndex by savePlaybackState, which uses this
     * activity's own preferences, separate from getAppPrefs.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio427005));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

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

        // Autoplay needs both a playlist and a service; without them the pending values wait for
        // playerConnection.
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Reads as isStopped() || (isPaused() && !samePlaylist): && binds tighter than ||.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
            } else {
                // With neither pending track nor playOnConnect there is nothing to start, and
                // playOnConnect needs no reset.
                if (!playOnConnect) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            playOnConnect = false;
        }
    }

    /**
     * A named preferences file holding the PLAYLIST_MODE and REPEAT_MODE strings. The name is not
     * tied to this class, so any code opening the same file sees the same modes.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.privomex.Wisin.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        // A stored name is parsed with valueOf; with nothing stored, OFF is the default string.
        // The playlist and service fallbacks below apply only when getAppPrefs returns null.
        Playlist.RepeatMode mode = prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;

        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        // Same scheme as getRepeatMode: the stored PLAYLIST_MODE name, SEQUENTIAL when nothing is
        // stored, and the playlist or service mode only without preferences.
        Playlist.ShuffleMode mode = prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION turned into 0, plus the player state
     * name and current index when a playlist exists. Nothing is stored without a layout manager.
     * refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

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
     * The gate for most UI reactions: true only when a service is bound and its playlist isSameAs
     * the one shown here.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 on, writing system settings needs the grant checked by Settings.System.canWrite;
     * earlier versions grant it with the app, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE returns false. This
     * hides the ringtone menu entry and refuses the ringtone type in startRingtoneService.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present, the progress layout becomes its action view. Otherwise
     * progressPending records the request and onCreateOptionsMenu starts the spinner once the item
     * exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the action view if the item exists and always drops a deferred request, so a spinner
     * asked for before the menu existed does not appear after the work is done.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressPending = false;
    }

    /**
     * The seek bar is looked up again on each call. When the service plays this playlist the bar
     * is enabled and filled from the service; otherwise the whole player area is reset to the
     * no_track state. Without a seek bar in the layout nothing changes.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The duration is the bar's maximum, so progress and seekTo values share its
                    // unit with getPosition.
                    this.seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no status text
                    // exists, or the status is the no_track placeholder, so text set from a
                    // now-playing broadcast is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    String position;
                    int positionMillis = audioService.getPosition();

                    if (positionMillis != -1) {
                        this.seekBar.setProgress(positionMillis);
                        position = TimeFormatter.format(positionMillis);
                    } else {
                        this.seekBar.setProgress(0);
                        position = "0:00";
                    }

                    setCurrentTime(position);
                    int duration = audioService.getDuration();

                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // The updater is posted only while playing; progressUpdater keeps itself going
                    // from there.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is set on every call. User drags seek the service only when it
                // still plays this playlist, while the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Nothing of this playlist is playing: the bar is disabled and zeroed, play is shown,
            // both times read "0:00", the title becomes no_track, blinking stops and the rows are
            // redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the playlist handed over through setLastPlaylist, so it is set before the
     * SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.privomex.Wisin.Audio427005.PlaylistManager.action.SAVE", null, this,
                Audio427005_PlaylistManager.class);

        intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio427005_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and makes the label visible, so a stop during the invisible phase does not
     * leave the time hidden. Nothing happens before currentTimeView has been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the track info view from the trackInfo fields and hides each section whose value is
     * empty. Used by onPrepareDialog for TRACK_INFO and by the lookup callbacks. Nothing happens
     * before onCreateDialog has inflated the view.
     */
    void refreshTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        // Only the description section can be long enough to scroll, so the saved offset is
        // reapplied only when it is shown. The scroll is posted so it runs after the new text has
        // been laid out.
        if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                trackInfoDescription)) {
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
    }

    /** Shows a heading, its line and its text with the value, or hides all three when it is empty. */
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        boolean shown = value != null && value.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(value);
        textView.setVisibility(visibility);
        // The result tells refreshTrackInfoViews whether the section is visible.
        return shown;
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices, such as a tap that resolved to no adapter position, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemLocalIndex) {
        // Entries are added only for a valid index, and each carries the track index as its item
        // id so onContextItemSelected knows the row. The track info entry needs an item; the
        // ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(itemLocalIndex)) {
            AudioItem audioItem = playlist.getItem(itemLocalIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, itemLocalIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, itemLocalIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, itemLocalIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, itemLocalIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, itemLocalIndex, 0, R.string.audio_context_menu_share);
            }

            // The offline entries (groups 11 to 19) are offered only for remote tracks that are not
            // live streams, the items caching applies to.
            if (audioItem != null && audioItem.hasSource() && !audioItem.source.isLiveStream()) {
                menu.add(CONTEXT_MENU_GROUP_PLAY_FROM_CACHE, itemLocalIndex, 0,
                        R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_GROUP_CACHE_FILE, itemLocalIndex, 0, R.string.audio_context_menu_download);
                menu.add(CONTEXT_MENU_GROUP_CANCEL_CACHE_FILE, itemLocalIndex, 0,
                        R.string.audio_context_menu_cancel_download);
                menu.add(CONTEXT_MENU_GROUP_PLAYER_PLAY, itemLocalIndex, 0, R.string.audio_context_menu_play);
                menu.add(CONTEXT_MENU_GROUP_PLAYER_PAUSE, itemLocalIndex, 0, R.string.audio_context_menu_pause);
                menu.add(CONTEXT_MENU_GROUP_PLAYER_STOP, itemLocalIndex, 0, R.string.audio_context_menu_stop);
                menu.add(CONTEXT_MENU_GROUP_RESET_PLAYBACK_POSITION, itemLocalIndex, 0,
                        R.string.audio_context_menu_restart);
                menu.add(CONTEXT_MENU_GROUP_DELETE_CACHED_FILE, itemLocalIndex, 0,
                        R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * The activity title and the type "Audio" are what the superclass receives for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio427005_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" string.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the write-settings result is handled here. If writing is now allowed and a request
        // is waiting, setRingtoneWithPermission continues, and may still ask for storage
        // permission; a refusal clears the pending state. Every result still reaches super.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands this playlist to the service and plays its current index, 0 when there is
            // no playlist. Without a bound service the button does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.privomex.Wisin.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.privomex.Wisin.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist. Otherwise only
                // the local current index moves and the rows are redrawn, so a later play starts
                // from the new position.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id is the track index. An item id of -1 did not
     * come from onCreateContextMenu and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemLocalIndex = item.getItemId();

        if (itemLocalIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // pendingTrackItem is set before showDialog because onPrepareDialog reads it to pick
            // and start the lookup.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemLocalIndex);

                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }

                return true;
            // Ringtone, notification and alarm follow the same path: without settings write access
            // the settings screen comes first and onActivityResult resumes; with it,
            // setRingtoneWithPermission checks storage permission.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemLocalIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemLocalIndex);
                    }
                }

                return true;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemLocalIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemLocalIndex);
                    }
                }

                return true;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemLocalIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemLocalIndex);
                    }
                }

                return true;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemLocalIndex);

                        if (audioItem != null) {
                            // The text comes from formatTrackText; the empty-text fallback uses
                            // listening_to with the colour name AppColors gives for accentColor.
                            String shareText = formatTrackText(audioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppColors.getColorName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                return true;
            case CONTEXT_MENU_GROUP_PLAY_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemLocalIndex);

                    if (audioItem != null && audioItem.hasSource() && !audioItem.source.isLiveStream()) {
                        // Builds the play request the cache service fires once the download
                        // completes: a PLAY intent for AudioService with the track index, player
                        // type 0, playlist id, manager action prefix, title, and a pending intent
                        // that reloads the playlist file. Each PendingIntent gets a fresh request
                        // code from IdGenerator, so repeated requests do not replace one another.
                        int autoPlayId = IdGenerator.nextId();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        Intent originalIntent = new Intent("com.privomex.Wisin.audio.action.PLAY", null, this,
                                AudioService.class);

                        originalIntent.putExtra("com.privomex.Wisin.extra.TRACK_INDEX", itemLocalIndex);
                        originalIntent.putExtra("com.privomex.Wisin.extra.PLAYER_TYPE", 0);

                        if (p != null) {
                            originalIntent.putExtra("com.privomex.Wisin.extra.PLAYLIST_ID", p.id);
                        }

                        originalIntent.putExtra("com.privomex.Wisin.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio427005_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            originalIntent.putExtra("com.privomex.Wisin.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio427005_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        originalIntent.putExtra("com.privomex.Wisin.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayId, originalIntent, 0);

                        // Without a pending intent the download is not started and an error toast
                        // appears instead.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // The bound cache service is called directly when available; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true and the pending intent starts the
                        // cache service.
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(audioItem.url, false, true, autoPlayIntent);
                        } else {
                            Intent intent = new Intent("com.privomex.Wisin.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.privomex.Wisin.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.privomex.Wisin.extra.AUTOPLAY", true);
                            intent.putExtra("com.privomex.Wisin.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }

                    }
                }

                return true;
            case CONTEXT_MENU_GROUP_CACHE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemLocalIndex);

                    // Downloads without playing: queueDownload on the bound service, or a DOWNLOAD
                    // intent with AUTOPLAY false when it is not bound. Live streams are skipped.
                    if (audioItem != null && audioItem.hasSource() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.url);
                            return true;
                        }

                        Intent intent = new Intent("com.privomex.Wisin.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.privomex.Wisin.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.privomex.Wisin.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }

                return true;
            case CONTEXT_MENU_GROUP_CANCEL_CACHE_FILE:
                // Cancelling needs the bound service; without it the selection is consumed and
                // nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemLocalIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }

                return true;
            case CONTEXT_MENU_GROUP_PLAYER_PLAY:
            case 15:
                playTrack(itemLocalIndex);
                return true;
            case CONTEXT_MENU_GROUP_PLAYER_PAUSE:
                // Pause and stop act only when the service holds this playlist and canPlay accepts
                // the row. The intents carry no index, so they act on the service's current track
                // whichever row was chosen.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlay(itemLocalIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                return true;
            case CONTEXT_MENU_GROUP_PLAYER_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlay(itemLocalIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                return true;
            case CONTEXT_MENU_GROUP_RESET_PLAYBACK_POSITION:
                // If the service plays this playlist and the row is playable, playback seeks to 0
                // and the cache progress for the row's url is zeroed; otherwise only the stored
                // progress is zeroed, which needs the cache service. Rows are redrawn only when
                // something was reset.
                if (audioService != null && playlist != null) {
                    boolean resetDisplay = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlay(itemLocalIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(itemLocalIndex), 0);
                        }

                        resetDisplay = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.urlAt(itemLocalIndex), 0);
                        resetDisplay = true;
                    }

                    if (resetDisplay) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            case CONTEXT_MENU_GROUP_DELETE_CACHED_FILE:
                // Deletes the downloaded file through the bound service, or through a DELETE
                // intent that starts the cache service when it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemLocalIndex);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                            return true;
                        }

                        Intent intent = new Intent("com.privomex.Wisin.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.privomex.Wisin.extra.FROM_URI", audioItem.url);
                        startService(intent);
                    }
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: views and listeners come first, then saved state, then the starting
        // intent, and only then the playlist decision, because refreshPlaylistView needs
        // recyclerView and pendingAutoPlayTrack.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio427005_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            // A stub that inflates nothing is hidden so no empty control area remains.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }

        boolean hadTrackInfo = false;

        // Track info state, spinner flags and the expandable flag come back from the bundle.
        // hadTrackInfo records that a lookup was running, which changes the max age given to
        // loadPlaylist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            failedStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hadTrackInfo = pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, meaning no autoplay.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playOnConnect = false;

        // When the manager is idle, an expandable playlist is loaded and arrives by broadcast,
        // while a plain one is built from the resource arrays and shown at once. When the manager
        // is already busy, for example after a rotation during a load, no second request is made;
        // the flags are computed only on a fresh start, and the spinner is shown if an expansion
        // is running.
        if (!Audio427005_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio427005_track_types,
                    R.array.Audio427005_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is one day. A max age of 0 is passed instead when a track info
                // dialog was open or pending.
                loadPlaylist(showingTrackInfo || hadTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);

                builder.key = PLAYLIST_STORAGE_KEY;

                Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio427005_track_files,
                        R.array.Audio427005_track_titles, R.array.Audio427005_track_descriptions,
                        R.array.Audio427005_track_types);

                resourceBuilder.mode = Playlist.PlaylistMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio427005_track_types,
                        R.array.Audio427005_track_files);
            }

            if (Audio427005_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showInLayout(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colours from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept in trackInfoView so refreshTrackInfoViews and
                // onSaveInstanceState can reach its children. OK and cancel both clear
                // showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case GET_TRACK_INFO_DIALOG_ID: {
                // Cancelling stops the running lookup and clears the pending item, then removes
                // the dialog so the next request creates a fresh one. Cancelling with no task does
                // nothing.
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share becomes an always-visible action when enabled and is removed otherwise.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only while refreshNeeded is true; a spinner asked for before
        // the menu existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showInLayout(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its callback does not come back after destruction, and
        // the service reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Refresh stores the scroll position before expanding so the list can return to it. The
        // repeat entries need a playlist and fall through to super otherwise. The shuffle entries
        // apply the mode but report false, so super also sees them.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.share: {
                String shareText = "";

                // Share text comes from the service's current title, skipping the no_track
                // placeholder, with the url added for a remote item. Without a service track,
                // formatTrackText of the local current item is used. Empty text falls back to
                // listening_to with the accent colour name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getCurrentTitle();

                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatTrackText(playlist.getCurrentItem());
                }

                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppColors.getColorName(this, accentColor)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Storing on every pause keeps the scroll position and player state current for the next
        // start.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog prepareDialog) {
        super.onPrepareDialog(id, prepareDialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    refreshTrackInfoViews();
                }

                break;
            // The lookup depends on the item: a live stream gets listener stats from MetadataTask,
            // an asset gets tag info from AssetInfoTask, and anything else gets StreamInfoTask on
            // its url. Each task is kept in trackInfoTask so cancel and onDestroy can reach it.
            case GET_TRACK_INFO_DIALOG_ID: {
                AudioItem audioItem = pendingTrackItem;

                if (audioItem != null) {
                    // Live streams get listener metadata instead of tag info. A url matching
                    // failedStreamUrl is not fetched; the dialog opens with empty stats.
                    if (audioItem.source.isLiveStream()) {
                        if (isNewStreamUrl(audioItem.url)) {
                            pendingTrackItem = audioItem;

                            MetadataCallback callback = new MetadataCallback(this, audioItem);
                            MetadataTask metadataTask = new MetadataTask(callback);

                            trackInfoTask = metadataTask;
                            metadataTask.execute(audioItem.url);
                            return;
                        }

                        showTrackInfo(audioItem, ListenerStats.empty());
                        return;
                    }

                    pendingTrackItem = audioItem;

                    InfoCallback callback = new InfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

                        trackInfoTask = assetInfoTask;

                        try {
                            String assetFileName = audioItem.url;
                            // The asset path is the folder joined to the file name: folder "music"
                            // and url "a.mp3" open "music/a.mp3". An empty folder opens the url
                            // alone, and without a playlist the folder "Audio427005" is used.
                            String folder = playlist != null ? playlist.folder : "Audio427005";
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + assetFileName : assetFileName;

                            assetInfoTask.execute(getAssets().openFd(path));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new OpenFailureRunnable(this, audioItem));
                            }

                            return;
                        }
                    }

                    StreamInfoTask streamInfoTask = new StreamInfoTask(callback);

                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(audioItem.url);
                    return;
                }

                // No pending item means nothing to look up; MissingItemRunnable removes the
                // progress dialog and shows an error toast.
                if (handler != null) {
                    handler.post(new MissingItemRunnable(this));
                }

                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the shuffle and repeat entries matching the stored modes are
        // checked; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                MenuItem shuffleItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission. The grant result carries no track, so
        // pendingTrackIndex supplies it. Other codes go to super, and the pending state is cleared
        // after any code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist the manager's stored status decides: EXPANDED runs a new
        // expansion and SAVED reloads the file with a one-day max age. Other statuses leave the
        // playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio427005_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);

        // The pending item is stored only when set, so onCreate gets null otherwise.
        if (pendingTrackItem != null) {
            saveInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        saveInstanceState.putString("LastBad7Html", failedStreamUrl);
        saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        saveInstanceState.putString("TrackInfoYear", trackInfoYear);
        saveInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        saveInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        saveInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a preference changed elsewhere applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The player is bound, not started, with a START intent; BIND_AUTO_CREATE creates the
            // service if needed, and playerConnection finishes the setup.
            Intent intent = new Intent("com.privomex.Wisin.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.privomex.Wisin.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound for the direct calls on audioCacheService. cacheConnection
        // selects the shared cache file once it connects. The flag is set from the bind request,
        // so onStop unbinds even before the connection has arrived.
        if (!cacheConnected) {
            cacheConnected = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // clears the field, so starts and stops stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privomex.Wisin.broadcast.STATE_CHANGED");

            filter.addAction("com.privomex.Wisin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privomex.Wisin.broadcast.POSITION_CHANGED");
            filter.addAction("com.privomex.Wisin.broadcast.TRACK_CHANGED");
            filter.addAction("com.privomex.Wisin.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privomex.Wisin.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.privomex.Wisin.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.privomex.Wisin.Audio427005.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.privomex.Wisin.Audio427005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privomex.Wisin.Audio427005.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privomex.Wisin.Audio427005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privomex.Wisin.Audio427005.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the player area from whatever service state is known; playerConnection
        // refreshes again once the service arrives.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, which would
        // write the file itself.
        if (playlistExpandable && !Audio427005_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The sync task is cancelled before unbinding because it calls the cache service and reads
        // the player.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int dominantSwatchTitleTextColor) {
        // -1 means the swatch gave no toolbar colour, and the control background keeps its colour.
        // The title text colour then goes to applyThemeColors, where -1 falls back to the theme.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(dominantSwatchTitleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, takes the stored modes, is synced to the service and shown. A NOT_LOADED result starts
     * an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privomex.Wisin.Audio427005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when a service is bound and
                // holds no playlist or the old local one, so the new playlist is handed to it
                // directly.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist lastPlaylist = Audio427005_PlaylistManager.getLastPlaylist();

                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved back so the file matches the modes and
                    // positions just applied.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

                return;
            }

            if ("com.privomex.Wisin.Audio427005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.privomex.Wisin.Audio427005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save, since expandPlaylist asked the manager
                // to save after expanding; the spinner stops even when no playlist was delivered.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist lastPlaylist = Audio427005_PlaylistManager.getLastPlaylist();

                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
                return;
            }

            // Only an ERROR broadcast enters here. Its STATUS extra names a PlaylistStatus, and
            // only ERROR_EXPANDING needs handling, by stopping the spinner.
            if (!"com.privomex.Wisin.Audio427005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.privomex.Wisin.Audio427005.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.privomex.Wisin.PlaylistManager.extra.STATUS");

                if (statusExtra != null) {
                    switch (PlaylistStatus.valueOf(statusExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the player's broadcasts. Any broadcast is ignored unless the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.privomex.Wisin.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra carries a PlayerState name. Preparing shows the new title and
                // the pause button with time reset; Stopped resets and blanks the title unless it
                // is the placeholder; Playing refreshes everything; Paused shows play and blinks
                // the time. Rows are redrawn after any state change.
                String playerStateName = intent.getStringExtra("com.privomex.Wisin.extra.STATE");

                switch (AudioService.PlayerState.valueOf(playerStateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.privomex.Wisin.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing, which moves the bar and label
                    // to the start.
                    int seekPosition = intent.getIntExtra("com.privomex.Wisin.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

                return;
            }

            if ("com.privomex.Wisin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.privomex.Wisin.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
                // service is stopped and the status is not already the placeholder, so a stopped
                // player shows no stale title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // Only ERROR is handled; TRACK_CHANGED falls through with no effect here. A null
            // message leaves the title unchanged.
            if (!"com.privomex.Wisin.broadcast.TRACK_CHANGED".equals(action)
                    && "com.privomex.Wisin.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.privomex.Wisin.extra.ERROR_MESSAGE");

                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    // Brings the cache service's per-track state in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... none) {
            // Runs off the main thread and reports whether any cache entry changed. With a bound
            // service, each entry is checked against the files and against the player; without
            // one, only against the files. The loop tests isCancelled on every track so onStop can
            // end it early.
            boolean hasChange = false;

            if (playlist != null && audioCacheService != null) {
                boolean onWifi = ConnectivityUtils.isWifiConnected();
                boolean autoDownload = ConnectivityUtils.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Without the same playlist in the service, the current item is
                    // AudioItem.empty(), and no track gets the playing, streaming or paused marks
                    // below.
                    AudioItem currentAudioItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.url;
                        boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);

                        if (audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                            // An entry marked cached stays so only while on Wi-Fi and with its
                            // file present; otherwise it is marked not downloaded. An entry in
                            // DOWNLOADED state that is not marked cached becomes cached under the
                            // same test, or goes back to NONE.
                            if (cacheItem.cached) {
                                if (!(onWifi && isCachedFileAvailable(cacheItem.path))) {
                                    audioCacheService.setDownloaded(uri, false);
                                    hasChange = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && isCachedFileAvailable(cacheItem.path)) {
                                    audioCacheService.setDownloaded(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }

                                hasChange = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download on, a QUEUED entry is queued again if its source
                            // can be downloaded. An entry marked PLAYING or STREAMING that is not
                            // the service's current track is set to STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.hasSource() && !item.source.isLiveStream()) {
                                    audioCacheService.queueDownload(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isSamePlaylist || !isCurrentAudioItem)) {
                                audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                hasChange = true;
                            }
                        }

                        // The current track gets STREAMING or PLAYING while playing and PAUSED
                        // while paused, matching what the service reports.
                        if (isSamePlaylist && isCurrentAudioItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }

                                hasChange = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                hasChange = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run: a cached entry that fails the
                    // Wi-Fi and file test is cleared, and a DOWNLOADED entry becomes cached or
                    // goes back to NONE. Entries that need no change are skipped.
                    int count = playlist.size();

                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.url;

                        if (audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                            if (cacheItem.cached) {
                                if (onWifi && isCachedFileAvailable(cacheItem.path)) {
                                    continue;
                                }

                                audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (onWifi && isCachedFileAvailable(cacheItem.path)) {
                                    audioCacheService.setDownloaded(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            hasChange = true;
                        }
                    }
                }
            }

            return hasChange;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Static, with an explicit owner reference, so the callback is tied only to the activity it
     * was created with.
     */
    static final class MetadataCallback implements MetadataTask.ResultListener {
        final Audio427005 owner;
        final AudioItem item;

        /**
         * Constructor.
         */
        MetadataCallback(Audio427005 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * Delegates to showTrackInfo() with the stream statistics.
         * @param stats the stream statistics.
         **/
        @Override
        public final void onResult(ListenerStats stats) {
            // showTrackInfo posts to the owner's handler, so this may be called from any thread.
            owner.showTrackInfo(item, stats);
        }

        /**
         * Remembers the failed stream URL for error codes -3 and -1.
         **/
        @Override
        public final void onError(String streamUrl, int errorCode) {
            // Only codes -3 and -1 keep the failed stream URL. Other codes leave it as it is.
            if ((errorCode == MetadataTask.ERROR_NOT_PARSED) || (errorCode == MetadataTask.ERROR_NOT_FETCHED))
                owner.failedStreamUrl = streamUrl;
        }
    }

    /**
     * Receives tag info for asset and stream tracks. A null result leaves artist, album and year
     * empty, which hides their sections; the item supplies the title and description.
     */
    static final class InfoCallback implements TrackInfoCallback {
        final Audio427005 owner;
        final AudioItem item;

        /**
         * Constructor.
         */
        InfoCallback(Audio427005 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog is removed first, then the fields are filled and the views
            // refreshed before showDialog.
            owner.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            owner.stopBlinking();
            owner.trackInfoTitle = item.title;
            if (trackInfo != null)
            {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            }
            else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            owner.refreshTrackInfoViews();

            owner.showingTrackInfo = true;
            owner.startRefreshSpinner();

            owner.showDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    /**
     * Posted after an asset fails to open. The dialog shows the item's title and description with
     * every other section hidden.
     */
    static final class OpenFailureRunnable implements Runnable {
        final Audio427005 owner;
        final AudioItem item;

        /**
         * Constructor.
         */
        OpenFailureRunnable(Audio427005 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            owner.stopBlinking();

            owner.startRefreshSpinner();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            owner.refreshTrackInfoViews();

            owner.showingTrackInfo = true;
            owner.showDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    /**
     * Posted when no item was pending; it removes the progress dialog and shows the
     * unable_to_get_track_info toast.
     */
    static final class MissingItemRunnable implements Runnable {
        final Audio427005 owner;

        /**
         * Constructor.
         */
        MissingItemRunnable(Audio427005 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
