/*
 * Shows one playlist of audio tracks with transport controls and drives playback through a bound
 * audio service, while a second bound cache service tracks downloads of the tracks. The playlist
 * is either built at once from resource arrays or, when those arrays describe an expandable list,
 * requested from a playlist manager service; the manager hands results over through its static
 * current-playlist accessor and announces them by local broadcast. onStart binds both services and
 * registers the broadcast receivers, and onStop saves, cancels the cache sync, unbinds and
 * unregisters, so every service reference must be null-checked. The playlist, audioService and
 * audioCacheService fields are shared by the UI handlers, the receivers and the background cache
 * task. Shuffle and repeat modes persist in shared preferences; ringtone actions pass through
 * write-settings and storage permission steps; track info uses dialog 3 while fetching and dialog
 * 2 to show results.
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

public class Audio427000 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker is held for all instances of this activity; isParentReachable asks it with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Mirrors the text last given to the track title label, even when the label itself was not
     * found. It is saved under "StatusText" and is compared with the no_track string to decide
     * whether a new title may replace it.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection. It stays null until the first connection and is
     * cleared in onDestroy, so each use below checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the result of the bind request in onStart, not from the connection, so onStop
     * unbinds even when the connection never arrived.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState to fill its sections and read its scroll offset.
     */
    private View trackInfoView;
    /**
     * These trackInfo fields hold the text dialog 2 shows. They are filled by fillTrackInfo, by
     * the metadata callback or by the asset error path, and all are saved in onSaveInstanceState
     * so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while dialog 3 is up; non-null means a fetch is
     * pending. It is saved under "GettingTrackInfo" and cleared once results are shown or the
     * fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch for pendingTrackItem; the progress dialog's cancel and onDestroy both
     * cancel it through this reference.
     */
    TrackInfoTask metadataTask;
    /**
     * Last stream URL whose stats fetch failed with one of the kept error codes; isNewStreamUrl
     * refuses to fetch for it again. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String failedStreamUrl;
    /**
     * True when the resource arrays describe a playlist the manager must expand; only then are
     * loading, the refresh action, re-expanding in onRestart and saving in onStop used.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist; refreshList and
     * onServiceConnected honour it and clear it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action of the options menu, or null when the menu does not exist yet or the
     * playlist is not expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation was requested before refreshMenuItem existed;
     * onCreateOptionsMenu starts it then. It is saved across recreation.
     */
    private boolean refreshAnimationPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is wanted on screen; the dialog buttons clear it and onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. After onServiceConnected or syncServicePlaylist it can be
     * the same object the audio service plays, so changes to it reach the service too.
     */
    private Playlist playlist;
    private CacheRequest cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate replaces it with the app accent color, whose name also
     * serves as fallback share text.
     */
    int accentColor = -1;
    /**
     * pendingRequestCode and pendingItemIndex carry a ringtone action across the confirm dialog,
     * the system permission request and the write-settings screen. Codes 1, 2 and 3 stand for
     * ringtone, notification sound and alarm sound; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from the preferences on each onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * rather than queueing another.
     */
    private Toast toast = null;
    /**
     * activeColor tints the main controls and inactiveColor the shuffle and repeat indicators when
     * off; applyToolbarColors replaces both start values.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound follows the connection; bindRequested is set as soon as a bind is issued, so
     * onStart does not bind twice while a connection is still pending, and onStop unbinds if
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context menu entries and the share action; the entry and its handler
     * check the same flag.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * Which visibility the next blink tick applies to the current time label; flipped on each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it;
     * showTrackInfo and the track info error paths use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to start playing, read from the launching intent's "AutoPlayTrack" extra; -1 means
     * none. It is used once and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Called when the audio service binds. When the service already holds a playlist that isSameAs
     * this screen's, the screen adopts the service's object so index and player state match what
     * plays; when the service has none or an empty one, it receives this screen's playlist. A
     * pending auto-play request is honoured last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is this app's LocalBinder, whose serviceRef yields the service instance;
            // the null checks below cover a null result.
            Audio427000.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            Audio427000.this.serviceBound = true;
            Audio427000.this.updatePlayerUi();
            // A paused service on this playlist makes the current time label blink at once, as the
            // Paused state broadcast would.
            if (Audio427000.this.audioService != null && Audio427000.this.isPlayingCurrentPlaylist()
                    && Audio427000.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audio427000.this.startBlink();
            }
            if (Audio427000.this.playlist != null && Audio427000.this.audioService != null) {
                Playlist servicePlaylist = Audio427000.this.audioService.getPlaylist();
                // An empty service playlist is treated like a missing one and replaced with this
                // screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service plays a different list, neither side changes here and this
                    // screen's controls stay in the idle state.
                    if (Audio427000.this.playlist.isSameAs(servicePlaylist)) {
                        Audio427000.this.playlist = servicePlaylist;
                        // Each place that gives or confirms a playlist to the service also resets
                        // startIndex to 0 and turns its auto-play off, so the service only starts
                        // on an explicit play intent.
                        Audio427000.this.audioService.startIndex = 0;
                        Audio427000.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio427000.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio427000.this.audioService.setPlaylist(Audio427000.this.playlist);
                    Audio427000.this.audioService.startIndex = 0;
                    Audio427000.this.audioService.setAutoPlay(false);
                }
                // An explicit index from the launching intent wins over autoPlayPending; both are
                // cleared so the auto-play happens only once.
                if (Audio427000.this.autoPlayTrackIndex >= 0) {
                    Audio427000.this.playTrackAt(Audio427000.this.autoPlayTrackIndex);
                    Audio427000.this.autoPlayTrackIndex = -1;
                    Audio427000.this.autoPlayPending = false;
                } else if (Audio427000.this.autoPlayPending) {
                    Audio427000.this.playTrackAt(0);
                    Audio427000.this.autoPlayPending = false;
                }
            }
            // Indicators read the stored modes, so they are redrawn once the playlist source is
            // settled.
            Audio427000.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps the old reference until onDestroy clears
            // it.
            Audio427000.this.serviceBound = false;
        }
    };

    /**
     * Called when the cache service binds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Audio427000.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            Audio427000.this.cacheBound = true;
            // The shared cache file name is selected first, then this screen's own cache file name
            // is passed to mergeAndDelete.
            Audio427000.this.audioCacheService.selectFile("audio_cache.dat");
            Audio427000.this.audioCacheService.mergeAndDelete("Audio427000_cache.dat");
            // With a playlist in place, the cache states of its tracks are brought in line with
            // the files and the player. onStop cancels the task.
            if (Audio427000.this.playlist != null) {
                Audio427000.this.cacheSyncTask = new CacheSyncTask();
                Audio427000.this.cacheSyncTask.activity = Audio427000.this;
                Audio427000.this.cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio427000.this.cacheBound = false;
            // The request depends on the cache service and is dropped with it.
            Audio427000.this.cacheRequest = null;
        }
    };

    // Toggles the current time label on and off while playback is paused
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // The label is null until setCurrentTimeText or stopBlink has looked it up; a tick
            // before that does nothing.
            if (Audio427000.this.currentTimeView != null) {
                // INVISIBLE keeps the label's space, so the controls around it do not shift while
                // it blinks.
                Audio427000.this.currentTimeView.setVisibility(Audio427000.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio427000.this.blinkVisible = !Audio427000.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the playback position once a second. It reschedules itself only while the service
     * reports playing, so a pause or stop ends the loop; updatePlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio427000.this.audioService != null && Audio427000.this.seekBar != null) {
                int position = Audio427000.this.audioService.getPosition();
                // -1 means the service has no position; the bar receives -1 as it is and the label
                // shows 0:00.
                if (position != -1) {
                    Audio427000.this.seekBar.setProgress(position);
                    Audio427000.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio427000.this.seekBar.setProgress(position);
                    Audio427000.this.setCurrentTimeText("0:00");
                }
                // Posting on the seek bar runs the next tick on the UI thread.
                if (Audio427000.this.audioService.isPlaying()) {
                    Audio427000.this.seekBar.postDelayed(Audio427000.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text as "title (artist, album, year)", leaving out empty parts, and appends the
     * URL for remote items. Example: title "Song", artist "A", no album, year "1999", remote URL u
     * gives "Song (A, 1999) u". Without a title only the URL is used, whether remote or not.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                // A field counts as present only when it is non-null and non-empty.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String prefix = title + " (";
                    String details;
                    if (hasArtist) {
                        String withArtist = prefix + artist;
                        String withAlbum;
                        if (hasAlbum) {
                            withAlbum = withArtist + ", " + album;
                        } else {
                            withAlbum = withArtist;
                        }
                        if (hasYear) {
                            details = withAlbum + ", " + year;
                        } else {
                            details = withAlbum;
                        }
                    } else if (hasAlbum) {
                        String withAlbum = prefix + album;
                        if (hasYear) {
                            details = withAlbum + ", " + year;
                        } else {
                            details = withAlbum;
                        }
                    } else if (hasYear) {
                        details = prefix + year;
                    } else {
                        details = prefix;
                    }
                    // Only the closing parenthesis is added here; the separators were placed as
                    // each part was joined.
                    text = details + ")";
                } else {
                    text = title;
                }
                // Remote items always carry their URL so the receiver of the share can open the
                // stream.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.url;
                }
            } else {
                // With no title, a null or empty URL leaves the text empty.
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        // The result always goes through the listening_to format string, even when text is still
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the pending action first, because the dialog callbacks and onRequestPermissionsResult
     * act on the fields, not on these parameters. Without storage permission it either explains
     * and asks, or asks directly with requestCode as the request code; with permission it acts at
     * once and clears the pending values.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // Storage write permission is needed before the ringtone service is started for an item.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True after the user has denied the permission once without choosing not to be asked
            // again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Only the positive answer keeps the pending values, for
                            // onRequestPermissionsResult.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio427000.this.pendingRequestCode = -1;
                                Audio427000.this.pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio427000.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio427000.this.pendingRequestCode);
                                return;
                            default:
                                Audio427000.this.pendingRequestCode = -1;
                                Audio427000.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio427000.this.pendingRequestCode = -1;
                        Audio427000.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            // The pending values stay set; onRequestPermissionsResult uses pendingItemIndex and
            // clears both.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Codes match the context menu groups 1, 2 and 3; any other code does nothing but still
        // clears the pending state.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // Request code 3 becomes the alarm sound's ringtone type.
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing
     * maxAgeMillis as its maximum-age extra. The outcome arrives at PlaylistManagerReceiver as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.privomex.Wisin.Audio427000.PlaylistManager.action.LOAD", null, this,
                Audio427000_PlaylistManager.class);
        intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.FILENAME", "Audio427000_playlist.json");
        intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog 2 fields for a live stream. Artist, album and year are always cleared,
     * since the stats carry none.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcastText;
        // ListenerStats.empty() is compared by identity and stands for "no stats".
        if (stats != null && stats != ListenerStats.empty()) {
            // With stats present, the stream's current song title is appended after a blank line;
            // for example item "Radio X" and song "Tune" give "Radio X", an empty line, then
            // "Tune".
            String separator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + separator + separator + stats.getSongTitle() : item.title;
            // Five lines follow: online or offline (status 0 means offline), current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, stats.currentListeners,
                            stats.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, stats.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, stats.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set to empty strings, so onPrepareDialog hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then swaps the progress dialog for the info dialog through
     * the handler, so the dialog calls run on the handler's thread whatever thread delivered the
     * stats.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        metadataTask = null;
        pendingTrackItem = null;
        // With no handler nothing is shown, and the fetch state is still cleared.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed rather than dismissed, so the next fetch builds a new
                    // progress dialog with a fresh cancel listener.
                    Audio427000.this.removeDialog(3);
                    Audio427000.this.fillTrackInfo(item, stats);
                    Audio427000.this.trackInfoScrollY = 0;
                    Audio427000.this.showingTrackInfo = true;
                    Audio427000.this.showDialog(2);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps whatever icon is set
     * and uses the active tint. Any other mode also resets the icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                // Only the tint changes for SHUFFLE; the icon stays the same.
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist, reshuffling it when shuffle is turned on, then
     * to the service's playlist, stores it under "PLAYLIST_MODE" and shows the message if one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist is updated separately because it can be a different object from
        // this screen's.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled again only when this screen has no playlist or
            // hasSameOrderAs(playlist) is false, so a list already shuffled above is not shuffled
            // a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrderAs(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu paths pass null so no toast appears; the shuffle button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first so playback follows the new mode even when this screen shows
     * another list; then the screen's playlist, the indicator and the "REPEAT_MODE" preference
     * follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing by back or outside touch calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only while playing this screen's playlist; otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        // Both buttons are looked up lazily and cached, so this works before and after onCreate
        // wired them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a bound cache service or with an empty path; otherwise the path is mapped
     * through getFilePath and checked on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * A null URL counts as not new, so a stream with no URL opens dialog 2 without fetching stats.
     * Example: failedStreamUrl "a" and url "a" give false; url "b" gives true.
     */
    private boolean isNewStreamUrl(String streamUrl) {
        return streamUrl != null && !streamUrl.equals(failedStreamUrl);
    }

    /**
     * Stores the pending action, then asks the user to allow writing system settings. On OK it
     * opens the system screen for this package with request code 50, and onActivityResult resumes
     * the action from the stored fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio427000.this.pendingRequestCode = -1;
                        Audio427000.this.pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The settings screen is opened only from the positive button; cancel and
                        // dismiss clear the pending action.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.privomex.Wisin"));
                        Audio427000.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio427000.this.pendingRequestCode = -1;
                        Audio427000.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio427000.this.pendingRequestCode = -1;
                Audio427000.this.pendingItemIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service playlist does not match the old screen playlist, the new one is
                // handed over only if it isSameAs the service's list; otherwise the method returns
                // and the service keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused when it points at the item playing;
                    // otherwise the playing item is searched in the new list, first as an item,
                    // then by URL. Example: service index 3 holding another item, playing item at
                    // position 5 of the new list, gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the list rows show what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, so a fresh service receives the new
            // list directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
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
     * Colors the transport controls. Main controls take activeColor; shuffle and repeat take
     * inactiveColor, which the indicator methods may later change.
     */
    private void applyToolbarColors(int color) {
        // -1 means derive the color from the toolbar theme's primary color; if the theme attribute
        // cannot be resolved, activeColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // Without a resolvable theme, inactive and active colors stay equal.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeId), activeColor);
        }
        // Each view is looked up and skipped when absent, so the method also works if the controls
        // stub did not inflate.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and, for ringtones, that the device has telephony. Each
     * failed check shows a long toast and stops; otherwise the ringtone service is started.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file to use as a sound.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without
                    // telephony.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist's folder and the ringtone type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.privomex.Wisin.SetRingtoneService.AUDIO_ITEM", item);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The label is looked up once and cached; onStop does not clear this cache.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes index the playlist's current track first, so the playlist the service receives already
     * points at it. Nothing is played when the adapter has no item at index or no service is
     * connected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is set on the playlist even when playback does not start.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // A started-service intent keeps playback going independently of this screen's
            // binding; TRACK_INDEX names the track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.privomex.Wisin.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached label makes updatePlayerUi look it up again and write the new
            // track's title, since it writes the title when the label is not cached.
            trackTitleView = null;
            // When the service is not bound, the same intent is used to bind, and
            // onServiceConnected then updates the screen.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; types other than ringtone, notification and
     * alarm throw IllegalArgumentException. Callers pass only those three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is recorded even when the label cannot be found, so it can still be saved and
     * restored.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The builder is handed over through setCurrentPlaylist before startService, so the manager
     * finds it when it handles the intent. The result arrives as PLAYLIST_EXPANDED or ERROR, and
     * both end the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.privomex.Wisin.Audio427000.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio427000_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // The key matches the one onCreate uses for the resource-built playlist.
        builder.key = "Audio427000/playlist_856077_756127_427000";
        builder.mode = Playlist.PlaylistMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio427000_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio427000_track_files);
        intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio427000_track_titles);
        intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio427000_track_descriptions);
        intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio427000_track_types);
        intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.FILENAME", "Audio427000_playlist.json");
        // Asks the manager to write the expanded list to the playlist file, so a later
        // loadPlaylist can find it.
        intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the playlist in the list, restores the saved scroll row, then handles a pending
     * auto-play. Without a recycler view it does nothing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio427000));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" is the first fully visible row stored by savePlaybackState; 0 when nothing
        // was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both the playlist and the service; otherwise the request is kept for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
                // Precedence makes this isStopped() || (isPaused() && !sameAs): a stopped service
                // is always started, a service paused on another list is taken over, and a service
                // playing or paused on this list is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !sameAs) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The explicit index is consumed even when playback was not started.
                autoPlayTrackIndex = -1;
            } else {
                // With nothing requested the method ends here, leaving autoPlayPending untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAs) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The preference file name is fixed, not derived from this screen, so the stored modes are
     * shared with any code that opens the same name.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.privomex.Wisin.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. valueOf throws
     * IllegalArgumentException for an unknown stored name; the playlist and service fallbacks are
     * used only when no preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            // The stored value is the enum name written by setRepeatMode.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        // With preferences present this is never null, so the fallbacks only apply when
        // getSharedPreferences returned null.
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when none is stored, with the same fallbacks and
     * valueOf behaviour as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the list scroll position and, when a playlist exists, its player state name and
     * current index in this activity's own preferences. Nothing is stored until the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible; 0 is stored so refreshList scrolls to the top.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            // getPreferences uses a file private to this activity class, separate from the shared
            // modes file.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * The gate for all service-driven UI: only when the service holds a playlist isSameAs this
     * screen's do controls, seeking and broadcasts affect this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime check for writing settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing manager is treated as if telephony were present.
     */
    private boolean hasTelephony() {
        // "phone" is the telephony service name; PHONE_TYPE_NONE marks devices without a cellular
        // radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Animates the refresh action, or remembers to do so once the menu item exists
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        refreshAnimationPending = pending;
    }

    /**
     * Resets the bar and label to the start position; the bar is looked up again if onStop dropped
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the pending flag too, so a later onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimationPending = false;
    }

    /**
     * Brings the player controls in line with the service. When the service plays this playlist,
     * the bar follows the track and seeks on user drags; otherwise controls are disabled, times
     * read 0:00, the title shows no_track, blinking stops and the list is redrawn.
     */
    private void updatePlayerUi() {
        // Looked up each call because onStop sets the field to null.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the label is not cached or shows nothing or
                    // no_track, so a now-playing text set by broadcasts is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getCurrentTitle());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second polling only while playing; a paused track stays at
                    // its position.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; the polling's own setProgress calls report
                        // fromUser false and must not seek.
                        if (fromUser && Audio427000.this.audioService != null) {
                            if (Audio427000.this.isPlayingCurrentPlaylist()) {
                                Audio427000.this.audioService.seekTo(progress);
                            }
                            Audio427000.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state, used when no service is bound or it plays another list.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlink();
            // Rows show per-track player state, so the list is redrawn when this screen stops
            // following the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter before the start
     * request, so the manager saves this list to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.privomex.Wisin.Audio427000.PlaylistManager.action.SAVE", null, this,
                Audio427000_PlaylistManager.class);
        intent.putExtra("com.privomex.Wisin.PlaylistManager.extra.FILENAME", "Audio427000_playlist.json");
        Audio427000_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts toggling the current time label's visibility.
     */
    private void startBlink() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Does nothing until the label has been looked up; it leaves the label visible so blinking
     * never ends with it hidden.
     */
    private void stopBlink() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id carries the row position and
     * its group id selects the action, which onContextItemSelected switches on.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row has an item.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the flag and telephony; notification and alarm only need their
            // flags.
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Offline copies (groups 11 to 19) are offered for items that can be cached. Cancel
            // needs the bound cache service; pause and stop need this playlist playing, as in
            // onContextItemSelected. 15 is handled like 14 and is not added.
            if (item != null && item.hasSource() && !item.source.isLiveStream()) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                if (this.audioCacheService != null) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
                if (this.isPlayingCurrentPlaylist() && this.playlist.canPlay(position)) {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                if (this.audioService != null) {
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Title and type reported to the base class for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio427000_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker, with the "material" argument, whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed, the stored action resumes, which may still ask for storage
     * permission; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the two indicators.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play always hands this screen's playlist to the service and starts the current
                // track, 0 without a playlist; PLAYER_TYPE 0 is passed with it.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // The playlist's current index decides which track plays.
                intent.putExtra("com.privomex.Wisin.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.privomex.Wisin.extra.PLAYER_TYPE", 0);
                this.startService(intent);
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Prev and next go through the service only while it plays this list; otherwise only
            // this playlist's selection moves and the list is redrawn to show it.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The button toggles between the two shuffle modes.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the row menu built by onCreateContextMenu. The item id is the row position; -1 and
     * unknown groups go to the base class, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Each group rechecks its conditions, because the playlist or service may have changed
        // since the menu was built.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 6: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // Dialog 3 starts the fetch in onPrepareDialog, which reads
                            // pendingTrackItem.
                            this.pendingTrackItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        // Writing system settings is checked first; the storage permission check
                        // follows inside setRingtoneWithPermission.
                        if (this.canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                }
                // Shares one row's description as plain text through the system chooser.
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String shareText = this.buildShareText(item);
                                String text;
                                // The fallback uses the accent color's name when the built text is
                                // empty.
                                if (shareText.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppColors.getColorName(this, this.accentColor));
                                } else {
                                    text = shareText;
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                // Download and play: builds a pending play intent for this track and hands it to
                // the cache service, to be started with the download.
                case 11: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.hasSource() && !item.source.isLiveStream()) {
                            // Each PendingIntent gets a new request code from IdGenerator; with
                            // flags 0, a matching PendingIntent with the same request code would
                            // be reused with its old extras.
                            int requestCode = IdGenerator.nextId();
                            Playlist playlist = this.playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.privomex.Wisin.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.privomex.Wisin.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.privomex.Wisin.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.privomex.Wisin.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.privomex.Wisin.extra.PLAYLIST_MANAGER_PREFIX", Audio427000_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.privomex.Wisin.extra.TITLE", title);
                            }
                            // The service also receives a pending intent that reloads this
                            // screen's playlist file, together with the playlist id and manager
                            // prefix.
                            Intent loadIntent = Audio427000_PlaylistManager.createLoadIntent(this, "Audio427000_playlist.json");
                            playIntent.putExtra("com.privomex.Wisin.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent starts it with the same URL, auto-play flag and play
                            // intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadAudio(item.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.privomex.Wisin.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.privomex.Wisin.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.privomex.Wisin.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.privomex.Wisin.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Download only: queues the URL without auto-play.
                case 12: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.hasSource() && !item.source.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(item.url);
                            } else {
                                Intent downloadIntent = new Intent("com.privomex.Wisin.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.privomex.Wisin.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.privomex.Wisin.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancel needs the bound cache service; without it the selection does nothing.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                }
                // Play and group 15 both start the row's track.
                case 14:
                case 15: {
                    this.playTrackAt(itemId);
                    break;
                }
                // Pause applies only when this playlist is playing and the row can play.
                case 16: {
                    if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.canPlay(itemId)) {
                        break;
                    }
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    break;
                }
                case 17: {
                    if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.canPlay(itemId)) {
                        break;
                    }
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                // Restart: when this list is playing and the row can play, the service seeks to 0
                // and the stored progress for the URL is reset; otherwise only the stored progress
                // is reset, which needs the cache service. The list is redrawn only if something
                // changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlay(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.urlAt(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.urlAt(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Delete uses the bound service when present, otherwise a DELETE intent for the
                // URL.
                case 19: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.url);
                            } else {
                                Intent deleteIntent = new Intent("com.privomex.Wisin.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.privomex.Wisin.extra.FROM_URI", item.url);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        // Reached only by the handled groups; default and -1 already returned the base class
        // result.
        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, then chooses the playlist source. When
     * the manager is idle, an expandable playlist is loaded from its file and any other playlist
     * is built from resource arrays and shown at once; when the manager is busy, its broadcast
     * will bring the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio427000_activity_title);
        // The controls layout is inflated from a stub before any control is looked up.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            // onToolbarSwatchReady finds it by that id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is wired to onClick; missing buttons are skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view; later code uses it without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means the accent color has not been resolved yet.
        if (this.accentColor == -1) {
            this.accentColor = AppColors.getAccentColor(this);
        }
        boolean trackInfoShowing;
        // Values saved by onSaveInstanceState are restored here; on a fresh start only
        // trackInfoShowing is set, to false.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoShowing;
            this.failedStreamUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                // A fetch that was in progress when the state was saved also counts as showing,
                // which affects the max age below.
                trackInfoShowing = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoShowing = false;
        }
        // The launching intent may request a track to play once the service connects.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Auto-play of track 0 is always off at creation.
        this.autoPlayPending = false;
        // A busy manager means a load or expansion is already running and its broadcast will
        // arrive.
        if (!Audio427000_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio427000_track_types, R.array.Audio427000_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is one day. It is 0 when a track info dialog was showing or being
                // fetched before recreation.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoShowing ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built straight from the resource arrays with the
                // stored modes and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio427000/playlist_856077_756127_427000";
                Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio427000_track_files,
                        R.array.Audio427000_track_titles,
                        R.array.Audio427000_track_descriptions,
                        R.array.Audio427000_track_types);
                resourceBuilder.mode = Playlist.PlaylistMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClass = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // On a fresh start the flags are computed from the arrays; after recreation they came
            // from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = (this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio427000_track_types, R.array.Audio427000_track_files));
            }
            if (Audio427000_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys change music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showInLayout(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation is recorded at creation.
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes the controls take the theme colors until onToolbarSwatchReady supplies real
        // ones.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields, and dialog 3 shows progress while they
     * are fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio427000.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio427000.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                // Indeterminate, since the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so it is
                // rebuilt next time; without a running task the cancel only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio427000.this.metadataTask != null) {
                            Audio427000.this.metadataTask.cancel(true);
                            Audio427000.this.metadataTask = null;
                            Audio427000.this.pendingTrackItem = null;
                            Audio427000.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The refresh item is kept only for expandable playlists, and an animation requested before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is always shown as an action with its icon; otherwise it is removed.
        if (this.shareButtonEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is held only while the refresh action is needed, so the animation
        // methods do nothing otherwise.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimationPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The ad is placed again once the delayed ad load completes.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showInLayout(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the fetch state and the service reference, so nothing
     * uses them after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items not handled here, and the shuffle items, which return false
     * after acting, are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This item only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding so refreshList can restore it when the
            // result arrives.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // With a track in the service, the text uses the service's current title, skipping
                // a no_track title, and adds the URL for remote items.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTitle = this.audioService.getCurrentTitle();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildShareText(this.playlist.getCurrentItem());
                }
                // Example: no service track and no current index leaves shareText empty, so the
                // accent color's name is shared instead.
                String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, AppColors.getColorName(this, this.accentColor)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // These return false after acting, so the base class also receives the item.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves list position and player state each time the screen leaves the foreground, and clears
     * retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 fills one section per field. A section's heading, line and text are hidden
     * (View.GONE) when its value is null or empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // trackInfoScrollY is 0 for fresh results and the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio427000.this.trackInfoScrollY);
                                }
                            });
                        }
                        // Description is the last section, so returning here skips nothing.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem: a live stream fetches listener
            // stats, an asset reads its file from the app assets, and any other item reads from
            // its URL. Each path ends by showing dialog 2.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams take the stats path; their result goes through showTrackInfo and
                // fillTrackInfo.
                if (item.source.isLiveStream()) {
                    // Stats are fetched only when the URL differs from failedStreamUrl. Otherwise
                    // the dialog opens with ListenerStats.empty() and shows only the item's own
                    // title and description.
                    if (this.isNewStreamUrl(item.url)) {
                        this.pendingTrackItem = item;
                        MetadataTask liveTask = new MetadataTask(new MetadataTask.ResultListener() {
                            @Override
                            public void onResult(ListenerStats stats) {
                                Audio427000.this.showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(String streamUrl, int code) {
                                // Only codes -3 and -1 keep the failed URL, so isNewStreamUrl
                                // skips that stream next time. Other codes leave it as it is.
                                if (code == MetadataTask.ERROR_NOT_PARSED || code == MetadataTask.ERROR_NOT_FETCHED) {
                                    Audio427000.this.failedStreamUrl = streamUrl;
                                }
                            }
                        });
                        this.metadataTask = liveTask;
                        liveTask.execute(item.url);
                        return;
                    }
                    this.showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                // Non-live items share one callback that fills the dialog fields straight from the
                // file's tags.
                this.pendingTrackItem = item;
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // The callback removes dialog 3 and fills the fields itself, with an empty
                        // stats text and the item's own title when the tags have none.
                        Audio427000.this.removeDialog(3);
                        Audio427000.this.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                        Audio427000.this.trackInfoArtist = info != null ? info.artist : null;
                        Audio427000.this.trackInfoAlbum = info != null ? info.album : null;
                        Audio427000.this.trackInfoYear = info != null ? info.year : null;
                        Audio427000.this.trackInfoShoutcast = "";
                        Audio427000.this.trackInfoDescription = item.description;
                        Audio427000.this.trackInfoScrollY = 0;
                        Audio427000.this.metadataTask = null;
                        Audio427000.this.pendingTrackItem = null;
                        Audio427000.this.showingTrackInfo = true;
                        Audio427000.this.showDialog(2);
                    }
                };
                // Asset items are opened from the app's assets under the playlist folder.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    this.metadataTask = assetTask;
                    try {
                        String url = item.url;
                        String folder = this.playlist.folder;
                        // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null or
                        // empty folder uses the url alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(this.getAssets().openFd(path));
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio427000.this.removeDialog(3);
                                    Audio427000.this.trackInfoTitle = item.title;
                                    Audio427000.this.trackInfoArtist = "";
                                    Audio427000.this.trackInfoAlbum = "";
                                    Audio427000.this.trackInfoYear = "";
                                    Audio427000.this.trackInfoShoutcast = "";
                                    Audio427000.this.trackInfoDescription = item.description;
                                    Audio427000.this.trackInfoScrollY = 0;
                                    Audio427000.this.showingTrackInfo = true;
                                    Audio427000.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read through its URL.
                StreamInfoTask streamTask = new StreamInfoTask(metadataListener);
                this.metadataTask = streamTask;
                streamTask.execute(item.url);
                return;
            }
            // Without a pending item there is nothing to fetch, and the progress dialog is removed
            // on the handler's next run.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio427000.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the sub-menu entries that match the stored shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF is checked for any mode other than ONE_TRACK and ALL_TRACKS.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from the storage permission request in setRingtoneWithPermission; on grant
     * the stored row gets the matching sound type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after any result, including codes passed to the base
        // class.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For expandable playlists only, ads are refreshed and the manager's status decides the next
     * step: an EXPANDED list is expanded again and a SAVED list is loaded with a one-day maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio427000_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves fetch state, the failed stream URL, dialog contents and the refresh flags under the
     * keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.failedStreamUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while dialog 2 is showing; otherwise the last stored
        // offset is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimationPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the three receivers, then updates the controls. The null
     * and flag checks make a repeated onStart without onStop do nothing twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again each time the screen starts.
        this.playbackType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent uses the START action with PLAYER_TYPE 0.
            Intent intent = new Intent("com.privomex.Wisin.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.privomex.Wisin.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with the same flag. cacheBound is set
        // from the bind request, so onStop unbinds even before the connection has arrived.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through the local broadcast manager, so only broadcasts sent inside this
        // app arrive.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privomex.Wisin.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.privomex.Wisin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.privomex.Wisin.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.privomex.Wisin.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.privomex.Wisin.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privomex.Wisin.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.privomex.Wisin.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privomex.Wisin.Audio427000.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.privomex.Wisin.Audio427000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.privomex.Wisin.Audio427000.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.privomex.Wisin.Audio427000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.privomex.Wisin.Audio427000.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Shows the idle state until the service connects, then onServiceConnected updates again.
        this.updatePlayerUi();
    }

    /**
     * Saves an expandable playlist when the manager is idle, cancels the cache sync, unbinds both
     * services, unregisters the receivers and drops cached views, undoing onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // When the manager is saving or expanding, its own result makes a save here unneeded.
        if (this.playlistExpandable && !Audio427000_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still pending is also unbound, so the connection cannot arrive after the screen
        // stopped.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // These views are looked up again when needed after the screen restarts.
        this.trackTitleView = null;
        this.seekBar = null;
        // The animation flag is cleared as well; onCreate restarts it only after recreation when
        // the manager is expanding.
        this.stopRefreshAnimation();
    }

    /**
     * -1 toolbar color means none was found, and the controls keep their background; the text
     * color becomes the active control tint, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts; onReceive takes no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded list replaces this screen's
     * playlist, a missing file starts expansion, and an expansion error ends the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privomex.Wisin.Audio427000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // handOver is computed before the playlist is replaced: it is true when a service
                // exists and either has no playlist or holds one isSameAs the old screen playlist.
                boolean handOver = !(Audio427000.this.audioService == null
                        || Audio427000.this.audioService.getPlaylist() != null && !Audio427000.this.audioService.getPlaylist().isSameAs(Audio427000.this.playlist));
                Playlist.RepeatMode repeatMode = Audio427000.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio427000.this.getShuffleMode();
                // The manager hands the result over through its static accessor; without one the
                // broadcast only ends here.
                Playlist currentPlaylist = Audio427000_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio427000.this.playlist = currentPlaylist;
                    Audio427000.this.playlist.repeatMode = repeatMode;
                    Audio427000.this.playlist.shuffleMode = shuffleMode;
                    Audio427000.this.syncServicePlaylist(Audio427000.this.playlist);
                    Audio427000.this.refreshList();
                    Audio427000.this.updateModeIndicators();
                    // The loaded list is saved again, which refreshes the stored file.
                    Audio427000.this.savePlaylist();
                    // When the service was following this screen, it now plays the new list
                    // object.
                    if (handOver) {
                        Audio427000.this.audioService.setPlaylist(Audio427000.this.playlist);
                        Audio427000.this.audioService.startIndex = 0;
                    }
                    Audio427000.this.updatePlayerUi();
                    if (Audio427000.this.audioService != null && Audio427000.this.isPlayingCurrentPlaylist()
                            && Audio427000.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio427000.this.startBlink();
                    }
                }
                return;
            }
            // No saved file to load, so the list is built again by expansion.
            if ("com.privomex.Wisin.Audio427000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio427000.this.expandPlaylist();
                return;
            }
            // An expanded list is adopted like a loaded one, without saving or a full controls
            // update, and the refresh animation ends.
            if ("com.privomex.Wisin.Audio427000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handOver = !(Audio427000.this.audioService == null
                        || Audio427000.this.audioService.getPlaylist() != null && !Audio427000.this.audioService.getPlaylist().isSameAs(Audio427000.this.playlist));
                Playlist.RepeatMode repeatMode = Audio427000.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio427000.this.getShuffleMode();
                Playlist currentPlaylist = Audio427000_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio427000.this.playlist = currentPlaylist;
                    Audio427000.this.playlist.repeatMode = repeatMode;
                    Audio427000.this.playlist.shuffleMode = shuffleMode;
                    Audio427000.this.syncServicePlaylist(Audio427000.this.playlist);
                    Audio427000.this.refreshList();
                    Audio427000.this.updateModeIndicators();
                    if (handOver) {
                        Audio427000.this.audioService.setPlaylist(Audio427000.this.playlist);
                        Audio427000.this.audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager supplied no playlist.
                Audio427000.this.stopRefreshAnimation();
                return;
            }
            // Only ERROR is handled here; PLAYLIST_SAVED needs no action.
            if (!"com.privomex.Wisin.Audio427000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.privomex.Wisin.Audio427000.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.privomex.Wisin.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra holds an enum name; only ERROR_EXPANDING has a visible
                    // effect.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio427000.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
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
     * Receives the audio service broadcasts. All of them are ignored unless the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playback must not change these controls.
            if (!Audio427000.this.isPlayingCurrentPlaylist()) {
                return;
            }
            // The state extra holds a player state enum name.
            if ("com.privomex.Wisin.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.privomex.Wisin.extra.STATE");
                switch (AudioService.PlayerState.valueOf(state)) {
                    // While a track prepares, the title comes from the service, pause shows and
                    // the position resets to 0:00.
                    case Preparing:
                        if (Audio427000.this.audioService != null) {
                            Audio427000.this.setTrackTitleText(Audio427000.this.audioService.getCurrentTitle());
                        }
                        Audio427000.this.updatePlayPauseButtons(true);
                        Audio427000.this.stopBlink();
                        if (Audio427000.this.seekBar != null) {
                            Audio427000.this.seekBar.setProgress(0);
                        }
                        Audio427000.this.setCurrentTimeText("0:00");
                        break;
                    // On stop, the title is cleared unless it already shows no_track.
                    case Stopped:
                        Audio427000.this.resetSeekBar();
                        Audio427000.this.updatePlayPauseButtons(false);
                        Audio427000.this.stopBlink();
                        if (Audio427000.this.statusText != null
                                && !Audio427000.this.statusText.equals(Audio427000.this.getString(R.string.no_track))) {
                            Audio427000.this.setTrackTitleText("");
                        }
                        break;
                    // Playing runs the full controls update, which also restarts the position
                    // polling.
                    case Playing:
                        Audio427000.this.updatePlayerUi();
                        Audio427000.this.updatePlayPauseButtons(true);
                        Audio427000.this.stopBlink();
                        break;
                    // Paused shows play and blinks the time label.
                    case Paused:
                        Audio427000.this.updatePlayPauseButtons(false);
                        Audio427000.this.startBlink();
                        break;
                    default:
                        break;
                }
                // Rows show per-track state, so every state change redraws the list.
                RecyclerView.Adapter adapter = Audio427000.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates set the bar and label directly; 0 when the extra is missing.
            if ("com.privomex.Wisin.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio427000.this.seekBar != null) {
                    int position = intent.getIntExtra("com.privomex.Wisin.extra.SEEK_POSITION", 0);
                    Audio427000.this.seekBar.setProgress(position);
                    Audio427000.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // A now-playing text is shown as the title, with two exceptions: while stopped with a
            // real title it becomes empty, and an empty or missing text becomes no_track.
            if ("com.privomex.Wisin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.privomex.Wisin.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio427000.this.audioService != null && Audio427000.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Audio427000.this.statusText != null
                            && !Audio427000.this.statusText.equals(Audio427000.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio427000.this.getString(R.string.no_track);
                }
                Audio427000.this.setTrackTitleText(nowPlayingText);
                return;
            }
            // TRACK_CHANGED has no handling; ERROR puts its message in the title label.
            if (!"com.privomex.Wisin.broadcast.TRACK_CHANGED".equals(action)
                    && "com.privomex.Wisin.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.privomex.Wisin.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio427000.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the playlist, services and recycler view
         * through it.
         */
        Audio427000 activity;

        /**
         * Walks the playlist and returns whether any cache entry was changed. A downloaded entry
         * stays valid only while Wi-Fi is connected and its file exists; with a service present,
         * playing states are also corrected. The loop stops early when the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist or cache service nothing is checked and false is returned.
            if (playlist != null && activity.audioCacheService != null) {
                boolean wifiConnected = ConnectivityUtils.isWifiConnected();
                boolean autoDownloadEnabled = ConnectivityUtils.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameAs = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands for the
                    // current item, so no track here counts as current.
                    AudioItem currentItem = sameAs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // Reads activity fields from the background thread; cancel(true) from onStop
                    // ends the loop between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A cached entry whose file is unusable is marked not downloaded.
                                if (cacheItem.cached) {
                                    if (!(wifiConnected && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries are queued again, except
                                // live streams or items without a source.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.hasSource() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !isCurrent)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; when the service is
                            // neither, the entry is left as it is.
                            if (sameAs && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped service leaves the current entry's state
                                    // untouched.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file checks run.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the UI thread; the list is redrawn only when an entry changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
