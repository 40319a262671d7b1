/*
 * Configures one compact audio screen for the Audio427008 playlist. The constructor passes the
 * superclass the two playlist strings, the manager class and its action prefix, the title, the row
 * layout and four parallel track arrays; the overrides route the playlist through
 * Audio427008_PlaylistManager. The six trackInfo strings are shared state: the metadata, tag and
 * failure callbacks write them, and refreshTrackInfoViews copies them into the views before
 * TRACK_INFO_DIALOG_ID is shown. Each callback keeps the screen and the item it was made for, so a
 * late result still shows that item's title and description.
 */
package com.privomex.Wisin;

import android.widget.Toast;

/** A compact audio screen (see CompactAudioActivity) with its own track-info callbacks. */
public class Audio427008 extends CompactAudioActivity {

    /**
     * Missing fields are held as empty strings, not null; each path through the callbacks blanks
     * whatever it cannot fill.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /** The stream URL whose statistics could not be had; it is not fetched again. */
    volatile String failedStreamUrl;

    public Audio427008() {
        super("Audio427008/playlist_427008", "Audio427008_playlist.json", Audio427008_PlaylistManager.class,
                Audio427008_PlaylistManager.getActionPrefix(), R.string.Audio427008_activity_title,
                R.layout.audio_list_row_audio427008, new int[] {R.array.Audio427008_track_files, R.array.Audio427008_track_titles,
                        R.array.Audio427008_track_descriptions, R.array.Audio427008_track_types});
    }

    @Override
    Playlist getManagerPlaylist() {
        // The playlist is kept by Audio427008_PlaylistManager and reached through its static
        // accessors, not held by the screen.
        return Audio427008_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio427008_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio427008_PlaylistManager.isExpanding(this);
    }

    @Override
    String getFailedStreamUrl() {
        return failedStreamUrl;
    }

    @Override
    void setStreamInfo(String title, String statistics, String description) {
        // Used for streams: artist, album and year are blanked, and the statistics line carries
        // the stream's details instead.
        trackInfoTitle = title;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = statistics;
        trackInfoDescription = description;
    }

    @Override
    void refreshTrackInfoViews() {
        // The argument order must match fillTrackInfoViews: title, artist, album, year,
        // statistics, description.
        fillTrackInfoViews(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    @Override
    MetadataTask.ResultListener newMetadataCallback(AudioItem audioItem) {
        // The superclass gets its callbacks through these factories, so each callback can write
        // this class's own fields.
        return new MetadataCallback(this, audioItem);
    }

    @Override
    TrackInfoCallback newInfoCallback(AudioItem audioItem) {
        return new InfoCallback(this, audioItem);
    }

    @Override
    Runnable newOpenFailureRunnable(AudioItem audioItem) {
        return new OpenFailureRunnable(this, audioItem);
    }

    @Override
    Runnable newMissingItemRunnable() {
        return new MissingItemRunnable(this);
    }

    static final class MetadataCallback implements MetadataTask.ResultListener {
        final AudioItem item;
        final Audio427008 owner;

        MetadataCallback(Audio427008 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onResult(ListenerStats stats) {
            // The statistics go to the superclass's showTrackInfo, together with the item the
            // request was made for.
            owner.showTrackInfo(item, stats);
        }

        @Override
        public final void onError(String streamUrl, int errorCode) {
            // Only error codes -3 and -1 keep the stream URL on the owner. Other codes are ignored.
            if (errorCode == MetadataTask.ERROR_NOT_PARSED || errorCode == MetadataTask.ERROR_NOT_FETCHED) {
                // Only the latest failing URL is kept; a later failure overwrites it.
                owner.failedStreamUrl = streamUrl;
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
            owner.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            owner.stopBlink();
            // The title always comes from the AudioItem, never from the file's tags.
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
            // Tag results carry no stream statistics, so that line is cleared.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfoViews();
            // Set before showDialog, so building the dialog already sees track info as showing.
            owner.showingTrackInfo = true;
            owner.startRefreshAnimation();
            owner.showDialog(TRACK_INFO_DIALOG_ID);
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
            // Gives the same result as InfoCallback with a null TrackInfo, except that
            // startRefreshAnimation runs before the fields are filled rather than after.
            owner.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            owner.stopBlink();
            owner.startRefreshAnimation();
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

    static final class MissingItemRunnable implements Runnable {
        final Audio427008 owner;

        MissingItemRunnable(Audio427008 activity) {
            owner = activity;
        }

        @Override
        public final void run() {
            owner.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            // Dialog 3 is dismissed first.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
