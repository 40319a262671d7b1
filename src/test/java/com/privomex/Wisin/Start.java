/*
 * Loads the screen by its simple class name in com.privomex.Wisin, so an unknown -Dscreen value
 * fails at Class.forName and a class that is not an Activity fails at asSubclass. The wait ends at
 * the first row, so an expanding screen may be printed before all its tracks arrive.
 */
package com.privomex.Wisin;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the screen named by -Dscreen (default Audio427000) with Robolectric as its
 * host, waits for its playlist, prints what the screen shows and writes target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio427000");
        Class<? extends Activity> type = Class.forName("com.privomex.Wisin." + screen).asSubclass(Activity.class);
        Host host = new Host();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        final Activity activity = host.start(type, intent).get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        System.out.println("== " + screen + " ==");
        // Every text in the window, in the order Host.texts returns them.
        for (String text : Host.texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        // The path printed is whatever Host.png returns after writing the image.
        System.out.println("screen written to " + Host.png(activity, screen));
    }
}
