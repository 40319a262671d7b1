package com.privomex.Wisin;

import android.widget.Toast;

/** A compact audio screen (see CompactAudioActivity) with its own track-info pieces. */
public class Audio427011 extends CompactAudioActivity {

    String infoHeading, infoFirstLine, infoSecondLine, infoThirdLine, infoNote, infoDetails;
    /** The stream URL whose statistics could not be had; it is not fetched again. */
    volatile String metadataError;

    public Audio427011() {
        super("Audio427011/playlist_427011", "Audio427011_playlist.json", Audio427011_PlaylistManager.class,
                Audio427011_PlaylistManager.getActionPrefix(), R.string.Audio427011_activity_title,
                R.layout.audio_list_row_audio427011, new int[] {R.array.Audio427011_track_files, R.array.Audio427011_track_titles,
                        R.array.Audio427011_track_descriptions, R.array.Audio427011_track_types});
    }

    @Override
    Playlist getManagerPlaylist() {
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
        return metadataError;
    }

    @Override
    void setStreamInfo(String title, String statistics, String description) {
        infoHeading = title;
        infoFirstLine = "";
        infoSecondLine = "";
        infoThirdLine = "";
        infoNote = statistics;
        infoDetails = description;
    }

    @Override
    void refreshTrackInfoViews() {
        fillTrackInfoViews(infoHeading, infoFirstLine, infoSecondLine, infoThirdLine, infoNote, infoDetails);
    }

    @Override
    MetadataTask.ResultListener newMetadataCallback(AudioItem audioItem) {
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

        MetadataCallback(Audio427011 this$0, AudioItem audioitem) {
            owner = this$0;
            item = audioitem;
        }

        @Override
        public final void onResult(ListenerStats stats) {
            owner.showTrackInfo(item, stats);
        }

        @Override
        public final void onError(String msg, int id) {
            // Only ids -3 and -1 keep the message, in owner.metadataError. All other ids are ignored.
            switch(id) {
                case -3:
                case -1:
                    owner.metadataError = msg;
                    break;
                default:
                    break;
            }
        }
    }

    static final class InfoCallback implements TrackInfoCallback {
        final AudioItem item;
        final Audio427011 owner;

        InfoCallback(Audio427011 this$0, AudioItem audioitem) {
            owner = this$0;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown with the track details.
            owner.removeDialog(3);
            owner.stopTitleBlink();
            owner.infoHeading = item.title;
            if (trackInfo != null) {
                owner.infoFirstLine = trackInfo.artist;
                owner.infoSecondLine = trackInfo.album;
                owner.infoThirdLine = trackInfo.year;
            } else {
                // With no track info, all three lines are blank, so old text is not shown again.
                owner.infoThirdLine = owner.infoFirstLine = owner.infoSecondLine = "";
            }
            owner.infoNote = "";
            owner.infoDetails = item.description;
            owner.refreshTrackInfoViews();
            // This is set before showDialog(2), so the dialog sees that track info is showing.
            owner.showingTrackInfo = true;
            owner.startRefreshAnimation();
            owner.showDialog(2);
        }
    }

    static final class OpenFailureRunnable implements Runnable {
        final AudioItem item;
        final Audio427011 owner;

        OpenFailureRunnable(Audio427011 this$0, AudioItem audioitem) {
            owner = this$0;
            item = audioitem;
        }

        @Override
        public final void run() {
            // This shows dialog 2 the same way as the track-info callback, but with the three lines
            // left blank.
            owner.removeDialog(3);
            owner.stopTitleBlink();
            owner.startRefreshAnimation();
            owner.infoHeading = item.title;
            owner.infoThirdLine = owner.infoFirstLine = owner.infoSecondLine = "";
            owner.infoNote = "";
            owner.infoDetails = item.description;
            owner.refreshTrackInfoViews();
            // This is set before showDialog(2), so the dialog sees that track info is showing.
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    static final class MissingItemRunnable implements Runnable {
        final Audio427011 owner;

        MissingItemRunnable(Audio427011 this$0) {
            owner = this$0;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
            Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
