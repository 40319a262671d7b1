package com.privomex.Wisin;

/**
 * On load, replaces every track-info field, then shows dialog 2 in place of dialog 3.
 */
final class Audio427005$17 implements TrackInfoListener {
final Audio427005 owner;
final AudioItem item;

/**
 * Constructor.
 */
Audio427005$17(Audio427005 owner, AudioItem item) {
    this.owner = owner; this.item = item;
}

@Override
public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
         owner.stopBlinking();
         owner.trackInfoTitle = item.title;
         // A null result blanks artist, album and year, so values from an earlier item are not
         // shown.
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
         // Always cleared, whatever the result.
         owner.trackInfoShoutcast = "";
         owner.trackInfoDescription = item.description;

         owner.refreshTrackInfoViews();

         owner.showingTrackInfo = true;
        owner.startRefreshSpinner();

        owner.showDialog(2);
     }

}
