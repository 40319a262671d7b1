/*
 * Wires a compact audio screen to the Audio427011 playlist. The constructor gives the superclass
 * the playlist strings, the manager class and action prefix, the title, the row layout and four
 * parallel arrays of files, titles, descriptions and types. The playlist itself is read and stored
 * through Audio427011_PlaylistManager's current-playlist accessors. Tag, metadata and open-failure
 * callbacks write the six trackInfo strings, and refreshTrackInfoViews copies them to the views
 * just before the track-info dialog opens. Because each callback holds both the screen and its
 * AudioItem, a result that arrives late still fills in the item it was requested for.
 */
package com.privomex.Wisin;

import android.widget.Toast;

/** A compact audio screen (see CompactAudioActivity) with its own track-info callbacks. */
public class Audio427011 extends CompactAudioActivity {

    /**
     * The six lines of the track-info dialog; an empty string means the line is blank.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /** The stream URL whose statistics could not be had; it is not fetched again. */
    volatile String failedStreamUrl;

    public Audio427011() {
        super("Audio427011/playlist_427011", "Audio427011_playlist.json", Audio427011_PlaylistManager.class,
                Audio427011_PlaylistManager.getActionPrefix(), R.string.Audio427011_activity_title,
                R.layout.audio_list_row_audio427011, new int[] {R.array.Audio427011_track_files, R.array.Audio427011_track_titles,
                        R.array.Audio427011_track_descriptions, R.array.Audio427011_track_types});
    }

    @Override
    Playlist getManagerPlaylist() {
        // getCurrentPlaylist and setCurrentPlaylist must work on the same manager state, so a
        // stored playlist is read back.
        return Audio427011_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio427011_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio427011_PlaylistManager.isExpanding(this);
    }

    @Override
    String getFailedStreamUrl() {
        return failedStreamUrl;
    }

    @Override
    void setStreamInfo(String title, String statistics, String description) {
        // For streams, the three tag lines are blank and statistics fill the Shoutcast line.
        trackInfoTitle = title;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = statistics;
        trackInfoDescription = description;
    }

    @Override
    void refreshTrackInfoViews() {
        // The order must follow fillTrackInfoViews: title, artist, album, year, statistics,
        // description.
        fillTrackInfoViews(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    @Override
    MetadataTask.ResultListener newMetadataCallback(AudioItem audioItem) {
        // Factories let the superclass start requests whose results land in this class's fields.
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
        final Audio427011 owner;

        MetadataCallback(Audio427011 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onResult(ListenerStats stats) {
            // The item captured at creation is passed on, not whatever item is current when the
            // result arrives.
            owner.showTrackInfo(item, stats);
        }

        @Override
        public final void onError(String streamUrl, int code) {
            // Only codes -3 and -1 keep the stream URL, in owner.failedStreamUrl. All other codes are ignored.
            switch(code) {
                // Both codes fall through to one store; adding a case here makes that code mark
                // the URL as well.
                case MetadataTask.ERROR_NOT_PARSED:
                case MetadataTask.ERROR_NOT_FETCHED:
                    owner.failedStreamUrl = streamUrl;
                    break;
                default:
                    break;
            }
        }
    }

    static final class InfoCallback implements TrackInfoCallback {
        final AudioItem item;
        final Audio427011 owner;

        InfoCallback(Audio427011 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown with the track details.
            owner.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            owner.stopBlink();
            // The title and description always come from the AudioItem, even when tags were read.
            owner.trackInfoTitle = item.title;
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                // With no track info, all three lines are blank, so old text is not shown again.
                owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
            }
            // Tags carry no stream statistics, so the Shoutcast line is cleared.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfoViews();
            // This is set before the track-info dialog is shown, so the dialog sees that track info is showing.
            owner.showingTrackInfo = true;
            owner.startRefreshAnimation();
            owner.showDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    static final class OpenFailureRunnable implements Runnable {
        final AudioItem item;
        final Audio427011 owner;

        OpenFailureRunnable(Audio427011 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            // This shows dialog 2 the same way as the track-info callback, but with the three lines
            // left blank.
            owner.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            owner.stopBlink();
            // Here the animation starts before the fields are filled; in InfoCallback it starts
            // after the refresh.
            owner.startRefreshAnimation();
            owner.trackInfoTitle = item.title;
            // The chained assignment gives all three fields the same empty string.
            owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfoViews();
            // This is set before the track-info dialog is shown, so the dialog sees that track info is showing.
            owner.showingTrackInfo = true;
            owner.showDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    static final class MissingItemRunnable implements Runnable {
        final Audio427011 owner;

        MissingItemRunnable(Audio427011 activity) {
            owner = activity;
        }

        @Override
        public final void run() {
            owner.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            // Dialog 3 is removed first.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
