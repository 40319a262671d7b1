package com.privomex.Wisin;

import android.widget.Toast;

final class Audio427008$19 implements Runnable
{

	final Audio427008 owner;

	Audio427008$19(Audio427008 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
