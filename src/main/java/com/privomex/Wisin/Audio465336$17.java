package com.privomex.Wisin;

/**
 * Fills the track-info fields for one item and replaces dialog 3 with dialog 2.
 */
final class Audio465336$17 implements TrackInfoCallback {

    final Audio465336 activity;
    final AudioItem item;

    Audio465336$17(final Audio465336 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audio465336.access$5300( activity );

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

        Audio465336.access$5100( activity );

        // Set before showDialog so the dialog is built in track-info mode.
        activity.showingTrackInfo = true;

        Audio465336.access$5500( activity );

        activity.showDialog( 2 );
    }
}
