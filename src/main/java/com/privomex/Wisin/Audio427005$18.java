package com.privomex.Wisin;

/**
 * Shows dialog 2 with only the item's own title and description, blanking every other field.
 */
final class Audio427005$18 implements Runnable {
final Audio427005 owner;
final AudioItem item;
/**
 * Constructor.
 */
Audio427005$18(Audio427005 owner, AudioItem item) {
    this.owner = owner; this.item = item;
}

@Override
public final void run()
    {
         owner.removeDialog(3);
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
         owner.showDialog(2);
    }
}
