/*
 * Drives AudioService through the three full screens, Audio427000, Audio427005 and Audio465336, as
 * a user would. Tests tap rows, press play, pause, next, previous, repeat and shuffle, move the
 * seek bar and use the options menu, then check both the screen and the service. Each test loops
 * over the screens with one service instance, so every pass must leave the service in a state the
 * next screen's pass can start from. The static helpers title, text, shown and elapsedPast are
 * also used by CompactScreenTest.
 */
package com.privomex.Wisin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback through AudioService as each full screen's user drives it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio427000.class, Audio427005.class, Audio465336.class);
    /** Each screen's row count and bundled track's row. */
    private static final int[] ROWS = {3, 4, 4}, ASSET = {0, 2, 2};

    private Host host;
    private AudioService service;

    @Before
    public void setUp() {
        host = new Host();
        // This is the instance Host created and bound in its constructor; being bound it is never
        // destroyed for stopping itself, so the field stays the service the screens use.
        service = host.service(AudioService.class.getName());
    }

    Activity open(int screen, int autoPlayTrack) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SCREENS.get(screen));
        // A negative value opens the screen without the AutoPlayTrack extra.
        if (autoPlayTrack >= 0) intent.putExtra("AutoPlayTrack", autoPlayTrack);
        Activity activity = host.start(SCREENS.get(screen), intent).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waits for the exact row count, so that the whole playlist is listed and not only part of
        // it.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == ROWS[screen]);
        return activity;
    }

    /** The user taps the row; the screen shows its title as now playing. */
    void tap(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // RecyclerView keeps view holders only for rows that are laid out, so the row is scrolled
        // into view and the layout pumped before the holder is looked up.
        list.scrollToPosition(position);
        host.pump();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.pump();
        assertEquals(title(activity, position), text(activity, R.id.track_title));
    }

    void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    static String title(Activity activity, int position) {
        // Rows carry two texts each with the title first, so row 1's title is text 2.
        return PlaylistTest.rows(activity).get(2 * position);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The seek bar has moved past the given position, not beyond the player's, and the elapsed
     * time shows it as m:ss. The screen reads the position once a second, so it lags by up to 1 s.
     */
    static void elapsedPast(Activity activity, AudioService service, int millis) {
        // For example, after a tap and play(2500) the player is near 2500 ms while the bar last
        // moved at about 2000, which passes a check of 1000 and shows 0:02.
        int shown = ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress();
        assertTrue(shown + " after " + millis, shown > millis && shown <= service.getPosition());
        // Minutes and zero-padded seconds from milliseconds: 83000 gives 1:23.
        assertEquals(String.format("%d:%02d", shown / 60000, shown / 1000 % 60), text(activity, R.id.time_current));
    }

    @Test
    public void tappedRowPlaysWithItsTitleAndTimes() {
        for (int s = 0; s < SCREENS.size(); s++) {
            Activity activity = open(s, -1);
            tap(activity, 1);
            // Row 1 is a stream on all three screens.
            assertTrue(service.isPlaying() && service.isStreaming());
            assertEquals("0:30", text(activity, R.id.time_total));
            assertTrue(shown(activity, R.id.pause) && !shown(activity, R.id.play));
            assertEquals(Host.DURATION, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
            host.play(2500);
            elapsedPast(activity, service, 1000);
        }
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        for (int s = 0; s < SCREENS.size(); s++) {
            Activity activity = open(s, -1);
            tap(activity, 1);
            host.play(3500);
            click(activity, R.id.pause);
            assertTrue(service.isPaused() && shown(activity, R.id.play) && !shown(activity, R.id.pause));
            String elapsed = text(activity, R.id.time_current);
            int position = service.getPosition();
            host.play(500);
            // Paused, the elapsed time blinks: its visibility flips between two checks 500 ms
            // apart, while its text and the player position stay put.
            boolean first = shown(activity, R.id.time_current);
            host.play(500);
            assertNotEquals(first, shown(activity, R.id.time_current));
            assertEquals(elapsed, text(activity, R.id.time_current));
            assertEquals(position, service.getPosition());

            click(activity, R.id.play);
            assertTrue(service.isPlaying() && shown(activity, R.id.pause) && shown(activity, R.id.time_current));
            assertEquals(title(activity, 1), text(activity, R.id.track_title));
            host.play(1500);
            elapsedPast(activity, service, position);
        }
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        for (int s = 0; s < SCREENS.size(); s++) {
            Activity activity = open(s, -1);
            tap(activity, ASSET[s]);
            // The bundled track plays from the asset rather than a stream, and the row after it is
            // a stream.
            assertTrue(service.isPlaying() && !service.isStreaming());
            click(activity, R.id.next);
            assertEquals(title(activity, ASSET[s] + 1), text(activity, R.id.track_title));
            assertTrue(service.isPlaying() && service.isStreaming());
            click(activity, R.id.prev);
            assertEquals(title(activity, ASSET[s]), text(activity, R.id.track_title));
            assertTrue(service.isPlaying() && !service.isStreaming());
        }
    }

    @Test
    public void seekBarMovesThePosition() {
        for (int s = 0; s < SCREENS.size(); s++) {
            Activity activity = open(s, -1);
            tap(activity, 1);
            SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
            // The listener is called with fromUser true, as for a drag; both the position and the
            // 0:20 text must follow after one pump, without waiting for the once-a-second read.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
            host.pump();
            assertEquals(20000, service.getPosition());
            assertEquals("0:20", text(activity, R.id.time_current));
            host.play(1500);
            elapsedPast(activity, service, 20000);
        }
    }

    @Test
    public void stopFromTheOptionsMenu() {
        for (int s = 0; s < SCREENS.size(); s++) {
            Activity activity = open(s, -1);
            tap(activity, 1);
            host.play(2000);
            shadowOf(activity).clickMenuItem(R.id.stop);
            host.pump();
            assertTrue(service.isStopped() && shown(activity, R.id.play) && !shown(activity, R.id.pause));
            assertEquals("", text(activity, R.id.track_title));
            host.play(2000);
            // After a stop, passing time leaves the elapsed time at 0:00.
            assertEquals("0:00", text(activity, R.id.time_current));
        }
    }

    /** The repeat button cycles off, one track, all tracks; the mode decides what follows a track's end. */
    @Test
    public void trackEndFollowsTheRepeatMode() {
        for (int s = 0; s < SCREENS.size(); s++) {
            Activity activity = open(s, -1);
            int last = ROWS[s] - 1;
            // One click sets repeat to one track, so the last row restarts at its end; DURATION
            // plus 1000 ms later it is within its first 1500 ms again.
            click(activity, R.id.indicator_repeat);
            tap(activity, last);
            host.play(Host.DURATION + 1000);
            assertTrue(service.isPlaying());
            assertEquals(title(activity, last), text(activity, R.id.track_title));
            assertTrue(service.getPosition() < 1500);

            // A second click sets repeat all: the restarted track ends within DURATION, and
            // playback wraps from the last row to row 0.
            click(activity, R.id.indicator_repeat);
            host.play(Host.DURATION);
            assertTrue(service.isPlaying());
            assertEquals(title(activity, 0), text(activity, R.id.track_title));

            // The third click turns repeat off, so playing past the last row's end stops the
            // service and clears the title.
            click(activity, R.id.indicator_repeat);
            tap(activity, last);
            host.play(Host.DURATION + 1000);
            assertTrue(service.isStopped() && shown(activity, R.id.play));
            assertEquals("", text(activity, R.id.track_title));
        }
    }

    /** The titles of the player's playlist, in its order. */
    List<String> order() {
        List<String> titles = new ArrayList<>();
        // getItem returns null past the end of the list, which ends the walk.
        for (int i = 0; service.getPlaylist().getItem(i) != null; i++) titles.add(service.getPlaylist().getItem(i).title);
        return titles;
    }

    @Test
    public void shuffleReordersThePlayersListAndKeepsTheTrack() {
        for (int s = 0; s < SCREENS.size(); s++) {
            Activity activity = open(s, -1);
            tap(activity, ASSET[s]);
            List<String> sequential = order();
            String playing = service.getCurrentTitle();
            // A shuffle can give the same order by chance; each time shuffle is set on it shuffles again.
            click(activity, R.id.indicator_shuffle);
            // Toggling off and on reshuffles; if all 20 tries still give the sequential order, the
            // assertion below fails.
            for (int i = 0; i < 20 && order().equals(sequential); i++) {
                click(activity, R.id.indicator_shuffle);
                click(activity, R.id.indicator_shuffle);
            }
            assertNotEquals(sequential, order());
            assertTrue(service.isPlaying());
            assertEquals(playing, service.getCurrentTitle());
            // The current index points into the shuffled order, at the track that kept playing.
            assertEquals(playing, order().get(service.getPlaylist().getCurrentIndex()));
            // Shuffle is turned off again so that the next screen's pass starts from the
            // sequential order.
            click(activity, R.id.indicator_shuffle);
        }
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnceBound() {
        for (int s = 0; s < SCREENS.size(); s++) {
            Activity activity = open(s, 1);
            host.await(() -> service.isPlaying());
            assertEquals(title(activity, 1), text(activity, R.id.track_title));
            assertEquals(title(activity, 1), service.getCurrentTitle());
            // Stopping here keeps this screen's playback from running on into the next screen's
            // pass.
            shadowOf(activity).clickMenuItem(R.id.stop);
            host.pump();
        }
    }

    @Test
    public void nextAfterARefreshWhilePlayingPlaysTheFollowingTrack() {
        // Screen 1 is Audio427005, opened with row 1 auto-playing; the refresh waits until the
        // playlist has been saved once.
        Activity activity = open(1, 1);
        host.await(() -> service.isPlaying() && Audio427005_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
        // The recorder is registered after the first save, so a PLAYLIST_EXPANDED seen now comes
        // from the refresh; the wait also needs the refreshed list saved.
        List<String> broadcasts = PlaylistTest.record(activity, Audio427005_PlaylistManager.getActionPrefix(), "PLAYLIST_EXPANDED");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.await(() -> !broadcasts.isEmpty() && Audio427005_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
        assertEquals(title(activity, 1), service.getCurrentTitle());
        click(activity, R.id.next);
        // Next must follow the current track within the refreshed list, which lands on row 2.
        assertEquals(title(activity, 2), service.getCurrentTitle());
    }
}
