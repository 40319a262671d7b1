package com.privomex.Wisin;

import android.widget.Toast;

final class Audio427011$19 implements Runnable {
    final Audio427011 owner;

    Audio427011$19(Audio427011 this$0) {
        owner = this$0;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
