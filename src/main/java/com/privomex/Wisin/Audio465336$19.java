package com.privomex.Wisin;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure by toast instead of showing the info dialog.
 */
final class Audio465336$19 implements Runnable {
	final Audio465336 activity;
	
    Audio465336$19( final Audio465336 activity )
    {
		this.activity = activity;
	}

    @Override
	public final void run()
    {
    	activity.removeDialog(3);
    	
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
// final class Audio465336$19
