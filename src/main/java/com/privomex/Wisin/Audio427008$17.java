package com.privomex.Wisin;

final class Audio427008$17 implements TrackInfoListener
{

	final AudioItem item;

	final Audio427008 owner;

	Audio427008$17(Audio427008 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown. A null info blanks artist, album and year
		// so values from an earlier track are not shown.
		owner.removeDialog(3);
		Audio427008.access$5300(owner);
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio427008.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio427008.access$5500(owner);
		owner.showDialog(2);
	}
}
