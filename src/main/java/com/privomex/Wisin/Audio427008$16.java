package com.privomex.Wisin;

final class Audio427008$16 implements PageFetcher.Callback
{

	final AudioItem item;

	final Audio427008 owner;

	Audio427008$16(Audio427008 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(FetchedPage page)
	{
		Audio427008.access$3300(owner, item, page);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep the failing HTML on the owner. Other codes are ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			owner.lastFailedHtml = html;
		}
	}
}
