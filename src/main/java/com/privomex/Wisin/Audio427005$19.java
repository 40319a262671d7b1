package com.privomex.Wisin;

import android.widget.Toast;

final class Audio427005$19 implements Runnable {
    final Audio427005 owner;
/**
 * Constructor.
 */
Audio427005$19(Audio427005 owner) {
    this.owner = owner;
}

@Override
public final void run()
    {
        // Dismisses dialog 3 and reports the failure by toast alone.
        owner.removeDialog(3);
         Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
         
    }
}
