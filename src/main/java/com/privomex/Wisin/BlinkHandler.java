/*
 * Repeats a Runnable on the main looper every half second by reposting one loop Runnable after
 * each tick. Both start and the loop check the running flag.
 */
package com.privomex.Wisin;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread from start() until stop(). A second start() while
 * running does not add a second chain.
 */
public class BlinkHandler extends Handler {
    private static final long INTERVAL_MILLIS = 500L;

    private final Runnable tick;
    private boolean running = false;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                // Reposting only after a tick keeps exactly one chain alive, and the first tick
                // comes a full interval after start.
                postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkHandler(Runnable tick) {
        super(Looper.getMainLooper());
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Clearing running also stops a loop that has already been dequeued, while removeCallbacks
        // drops the post still pending.
        removeCallbacks(loop);
    }
}
