/*
 * Runs the same three scenarios on both compact screens, Audio427008 and Audio427011. The first is
 * an open that expands and saves the playlist, then a second open that only loads the saved copy.
 * The second is playback of the tapped bundled track with its seek and pause. The third is the
 * track info dialogs. Every test opens screens through a fresh Host, which delivers service
 * intents and runs the looper. It reads rows, broadcasts and playback state through the static
 * helpers of PlaylistTest and PlaybackTest.
 */
package com.privomex.Wisin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompactScreenTest {
    /**
     * SCREENS, PREFIXES and BUNDLED share one index, with 0 for Audio427008 and 1 for Audio427011,
     * and every test loops over both.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio427008.class, Audio427011.class);
    private static final String[] PREFIXES = {Audio427008_PlaylistManager.getActionPrefix(), Audio427011_PlaylistManager.getActionPrefix()};
    /** Each screen's bundled track (row 2, after the feed's two episodes) and its tags. */
    private static final String[][] BUNDLED = {{"Meadow Lark", "Field Notes", "Open Country", "2021"},
            {"River Stones", "Wet Rock Trio", "Currents", "2017"}};
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    /**
     * Starts the screen and waits until its list has at least one row, because the rows arrive
     * after background loading; it can return while the playlist is still being saved.
     */
    Activity open(Class<? extends Activity> screen) {
        Activity activity = host.start(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        host.await(() -> list.getAdapter().getItemCount() > 0);
        return activity;
    }

    /**
     * The two managers expose the saved state under different method names, so the screen index
     * picks which one to call.
     */
    boolean saved(int screen, Activity activity) {
        return (screen == 0 ? Audio427008_PlaylistManager.readStatus(activity)
                : Audio427011_PlaylistManager.getStatus(activity)) == PlaylistStatus.SAVED;
    }

    @Test
    public void expandsOnFirstOpenThenLoadsTheSavedCopy() {
        for (int i = 0; i < 2; i++) {
            final int screen = i;
            final Activity activity = open(SCREENS.get(i));
            host.await(() -> saved(screen, activity));
            // PlaylistTest.rows gives two texts per row with the title first, so indexes 0, 2, 4
            // and 6 are the titles of rows 0 to 3.
            List<String> rows = PlaylistTest.rows(activity);
            assertEquals(Arrays.asList("First Light", "Second Wind", BUNDLED[i][0], "Wisin Radio"),
                    Arrays.asList(rows.get(0), rows.get(2), rows.get(4), rows.get(6)));

            // The recorder is registered before the second open so that none of its broadcasts is
            // missed; a lone PLAYLIST_LOADED with no PLAYLIST_EXPANDED shows the saved copy was
            // read rather than expanded again.
            final List<String> broadcasts = PlaylistTest.record(activity, PREFIXES[i], "PLAYLIST_LOADED", "PLAYLIST_EXPANDED");
            Activity again = open(SCREENS.get(i));
            host.await(() -> !broadcasts.isEmpty());
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);
            assertEquals(rows, PlaylistTest.rows(again));
        }
    }

    @Test
    public void tappedTrackPlaysWithItsTimesSeekAndBlink() {
        for (int i = 0; i < 2; i++) {
            Activity activity = open(SCREENS.get(i));
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            list.findViewHolderForAdapterPosition(2).itemView.performClick();
            final AudioService service = host.service(AudioService.class.getName());
            host.await(() -> service.isPlaying());
            assertEquals(BUNDLED[i][0], service.getCurrentTitle());
            assertEquals(BUNDLED[i][0], ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            assertTrue(!PlaybackTest.shown(activity, R.id.indicator_shuffle) && !PlaybackTest.shown(activity, R.id.indicator_repeat));
            // 0:30 is Host.DURATION of 30000 ms, which the shadow player reports for every source.
            assertEquals("0:30", PlaybackTest.text(activity, R.id.time_total));
            host.play(2500);
            // After 2500 ms the screen, which reads the position once a second, shows about 2000
            // ms, which is past the 1000 required.
            PlaybackTest.elapsedPast(activity, service, 1000);
            SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
            // The listener is called directly with fromUser set to true, as for a user drag.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
            host.pump();
            assertEquals(20000, service.getPosition());
            host.play(1500);
            PlaybackTest.elapsedPast(activity, service, 20000);

            activity.findViewById(R.id.pause).performClick();
            host.pump();
            String elapsed = PlaybackTest.text(activity, R.id.time_current);
            int position = service.getPosition();
            // While paused the elapsed time blinks: its visibility differs between two checks 500
            // ms apart, while its text stays at the paused value.
            host.play(500);
            boolean first = PlaybackTest.shown(activity, R.id.time_current);
            host.play(500);
            assertNotEquals(first, PlaybackTest.shown(activity, R.id.time_current));
            assertEquals(elapsed, PlaybackTest.text(activity, R.id.time_current));
            activity.findViewById(R.id.play).performClick();
            host.play(1500);
            assertTrue(service.isPlaying() && PlaybackTest.shown(activity, R.id.time_current));
            PlaybackTest.elapsedPast(activity, service, position);
        }
    }

    /** Long press, "Track info" on a row, then the texts of the info dialog once it shows. */
    List<String> trackInfo(Activity activity, int position) {
        // The context menu is driven with a hand-built item whose id is the row position, without
        // an actual long press.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // The previous info dialog was dismissed, so isShowing rules it out and only the new
        // dialog ends the wait.
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = Host.texts(dialog.findViewById(R.id.title_text).getRootView());
        dialog.dismiss();
        return texts;
    }

    @Test
    public void trackInfoShowsTagsOfTheBundledFileAndTheStreamsStatistics() {
        for (int i = 0; i < 2; i++) {
            Activity activity = open(SCREENS.get(i));
            List<String> texts = trackInfo(activity, 2);
            for (String tag : BUNDLED[i]) {
                assertTrue(texts + " shows " + tag, texts.contains(tag));
            }
            // Row 3 is the stream, whose info starts with its title and goes on with its
            // statistics lines.
            String stats = String.join("\n", trackInfo(activity, 3));
            assertTrue(stats, stats.startsWith("Wisin Radio"));
            for (String line : new String[] {"The stream is online.", "Maximum listeners: 32", "Bitrate: 32 kbit/s"}) {
                assertTrue(stats, stats.contains(line));
            }
        }
    }
}
