/*
 * Robolectric tests of what the three playlist screens show and do: toolbar title, rows, ad area,
 * the go-to-current-track entry, sharing from a row and from the toolbar, and the repeat and
 * shuffle indicators. open() waits for the full row count, 3 for Audio427000 and 4 for the
 * expanding screens, so every test sees all tracks. Row sharing is long-press group 4 through
 * RingtoneTest.longPress, read back as the last ACTION_SEND text. tag() edits the saved playlist
 * JSON so that a screen opened afterwards reads artist, album and year back, and look() reduces an
 * indicator to its icon resource and colour filter for equality checks.
 */
package com.privomex.Wisin;

import static com.privomex.Wisin.RingtoneTest.longPress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private static final String CHIME = Host.SERVER + "/audio/chime.mp3";
    private static final String EPISODE1 = Host.SERVER + "/audio/episode1.mp3";
    /**
     * Control ids of the repeat and shuffle indicators.
     */
    private static final int REPEAT = R.id.indicator_repeat, SHUFFLE = R.id.indicator_shuffle;
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    /** Opens the screen and waits for all its tracks (expanded, where it expands). */
    <T extends Activity> T open(Class<T> screen) {
        T activity = host.start(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Four rows on the expanding screens means their two feed episodes have arrived.
        int rows = screen == Audio427000.class ? 3 : 4;
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        return activity;
    }

    static AudioItem item(Activity activity, int position) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    static AudioItem tap(Activity activity, int position) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performClick();
        return item(activity, position);
    }

    /** The text of the ACTION_SEND the screen started last. */
    static String sent(Activity activity) {
        // Takes the next started activity off the queue, so each call checks one share.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Clicks the control and returns the toast it showed, or null. */
    static String click(Activity activity, int id) {
        // Clearing earlier toasts makes a click that shows none return null.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** What an indicator shows: its icon and its colour filter. */
    static List<Object> look(Activity activity, int id) {
        ImageView view = (ImageView) activity.findViewById(id);
        // The icon's source resource id and the colour filter object, compared by equals between
        // calls.
        return Arrays.asList(shadowOf(view.getDrawable()).getCreatedFromResId(), view.getColorFilter());
    }

    /** Writes tags into one track of the screen's saved playlist file. */
    static void tag(Activity activity, int index, String artist, String album, String year) throws Exception {
        // The file is named after the screen class, for example Audio427005_playlist.json, the
        // same name PlaylistTest checks.
        File path = new File(activity.getFilesDir(), activity.getClass().getSimpleName() + "_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path.toPath()), "UTF-8"));
        // In org.json, put with a null value removes the key, so tag(harbour, 0, null, "Docks",
        // null) leaves only the album set.
        json.getJSONArray("items").getJSONObject(index).put("artist", artist).put("album", album).put("year", year);
        Files.write(path.toPath(), json.toString().getBytes("UTF-8"));
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void eachScreenShowsItsTitleTracksAdAreaAndGoToAnswer() {
        Object[][] screens = {{Audio427000.class, "Bells and Chimes"}, {Audio427005.class, "Harbour Sounds"},
                {Audio465336.class, "Lantern Tunes"}};
        for (Object[] screen : screens) {
            Activity activity = open((Class<? extends Activity>) screen[0]);
            assertEquals(screen[1], ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
            List<String> shown = Host.texts(activity.findViewById(R.id.recycler));
            // Only the first three or four rows are checked, one per track.
            for (int i = 0; i < (screen[0] == Audio427000.class ? 3 : 4); i++) {
                assertTrue(shown.contains(item(activity, i).title));
            }
            assertTrue(((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount() > 0);
            ShadowToast.reset();
            // With nothing playing, the go-to-current-track entry only shows a toast.
            shadowOf(activity).clickMenuItem(R.id.goto_current_track);
            assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void rowShareSendsTitleTagsAndUrlOfARemoteTrack() throws Exception {
        Audio427000 bells = open(Audio427000.class);
        // Row 0 is bundled and its share carries no URL; row 1 is remote, so the chime URL is
        // appended after the title.
        longPress(bells, 4, 0);
        assertEquals("Listening to Morning Bell", sent(bells));
        longPress(bells, 4, 1);
        assertEquals("Listening to Evening Chime " + CHIME, sent(bells));

        // Tags come with a saved playlist; each screen reads them back when opened again.
        Audio427005 harbour = open(Audio427005.class);
        host.await(() -> Audio427005_PlaylistManager.readStatus(harbour) == PlaylistStatus.SAVED);
        tag(harbour, 2, "Ann", "Docks", "2001");
        tag(harbour, 0, null, "Docks", null);
        Audio427005 again = open(Audio427005.class);
        // The reopened screen has read the tags once row 2 has a year.
        host.await(() -> item(again, 2).year != null);
        longPress(again, 4, 2);
        // Tags go in parentheses joined by ", ", and missing ones are left out: (Ann, Docks,
        // 2001), then just (Docks) followed by the episode URL.
        assertEquals("Listening to Harbour Horn (Ann, Docks, 2001)", sent(again));
        longPress(again, 4, 0);
        assertEquals("Listening to First Light (Docks) " + EPISODE1, sent(again));

        Audio465336 lantern = open(Audio465336.class);
        host.await(() -> Audio465336_PlaylistManager.getStatus(lantern) == PlaylistStatus.SAVED);
        tag(lantern, 2, "Ann", null, "2001");
        tag(lantern, 0, null, null, "1999");
        Audio465336 lanternAgain = open(Audio465336.class);
        host.await(() -> item(lanternAgain, 2).year != null);
        longPress(lanternAgain, 4, 2);
        // With the album missing, only (Ann, 2001) is shown, and row 0 gets (1999) plus its URL.
        assertEquals("Listening to Paper Lantern (Ann, 2001)", sent(lanternAgain));
        longPress(lanternAgain, 4, 0);
        assertEquals("Listening to First Light (1999) " + EPISODE1, sent(lanternAgain));
    }

    @Test
    public void toolbarShareSendsWhatIsPlaying() {
        // The one AudioService playing for all three screens.
        AudioService service = host.service(AudioService.class.getName());
        Object[][] screens = {{Audio427000.class, 1, "Listening to Evening Chime " + CHIME},
                {Audio427005.class, 2, "Listening to Harbour Horn"},
                {Audio465336.class, 0, "Listening to First Light " + EPISODE1}};
        for (Object[] screen : screens) {
            Activity activity = open((Class<? extends Activity>) screen[0]);
            AudioItem tapped = tap(activity, (Integer) screen[1]);
            // Sharing waits until the service is playing the tapped item, since the toolbar share
            // sends what is playing.
            host.await(() -> service.isPlaying() && tapped.isSameAs(service.getCurrentItem()));
            shadowOf(activity).clickMenuItem(R.id.share);
            assertEquals(screen[2], sent(activity));
        }
    }

    @Test
    public void shuffleAndRepeatButtonsCycleWithToastsAndAreRemembered() {
        for (Class<? extends Activity> screen : Arrays.asList(Audio427000.class, Audio427005.class, Audio465336.class)) {
            Activity activity = open(screen);
            List<Object> off = look(activity, REPEAT);
            List<Object> sequential = look(activity, SHUFFLE);
            // Repeat cycles off, then one track, then all tracks, then off again, with one toast
            // per step.
            assertEquals("Repeating the current song", click(activity, REPEAT));
            List<Object> one = look(activity, REPEAT);
            assertEquals(R.drawable.ic_repeat_one_black_24dp, one.get(0));
            assertNotEquals(off.get(1), one.get(1));
            assertEquals("Repeating all songs", click(activity, REPEAT));
            // Repeat-all shares its colour filter with repeat-one but has its own icon.
            assertEquals(Arrays.asList(R.drawable.ic_repeat_black_24dp, one.get(1)), look(activity, REPEAT));
            assertEquals("Repeat is off", click(activity, REPEAT));
            assertEquals(off, look(activity, REPEAT));
            assertEquals("Shuffle is on", click(activity, SHUFFLE));
            List<Object> shuffled = look(activity, SHUFFLE);
            assertNotEquals(sequential, shuffled);
            // Leaves repeat on one track so the reopened screen can show both remembered modes.
            click(activity, REPEAT);

            Activity again = open(screen);
            assertEquals(one, look(again, REPEAT));
            assertEquals(shuffled, look(again, SHUFFLE));
            assertEquals("Shuffle is off", click(again, SHUFFLE));
            assertEquals(sequential, look(again, SHUFFLE));
            // Two clicks take repeat from one track through all tracks to off, since the next
            // screen's first click expects to go from off to one.
            click(again, REPEAT);
            click(again, REPEAT);
        }
    }

    @Test
    public void menuEntriesSetTheModesWithoutToasts() {
        Audio427000 activity = open(Audio427000.class);
        // Menu entries set a mode directly: here repeat goes to all tracks.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, look(activity, REPEAT).get(0));
        // The button goes on from the menu's mode.
        assertEquals("Repeat is off", click(activity, REPEAT));
        List<Object> sequential = look(activity, SHUFFLE);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertNotEquals(sequential, look(activity, SHUFFLE));
        // Only the button click at the repeat check showed a toast; the menu entries show none.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
