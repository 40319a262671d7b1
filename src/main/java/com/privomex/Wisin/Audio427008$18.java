package com.privomex.Wisin;

final class Audio427008$18
	implements Runnable
{

	final AudioItem item;

	final Audio427008 owner;

	Audio427008$18(Audio427008 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio427008.access$5300(owner);
		Audio427008.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio427008.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
