/*
 * Robolectric tests of how the playlist screens get their tracks: from resource arrays, by
 * expanding a feed and saving the result as JSON in the files directory, by reloading that saved
 * copy, and by expanding again once the copy's timestamp is old. Screens are started through one
 * Host per test, and open() returns once the list adapter has any rows. rows() reads the list back
 * as title, description pairs, and record() collects the manager's local broadcasts by their last
 * name segment. Other tests drive Playlist and its Builder directly: repeat and shuffle, a cancel
 * during a feed fetch, and a cancel that reaches each manager service before a queued expand.
 */
package com.privomex.Wisin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private Host host;

    @Before
    public void setUp() {
        // A new Host for each test; every screen below is started through it.
        host = new Host();
    }

    /** Title and description of every row of the screen's list. */
    static List<String> rows(Activity activity) {
        // The casts assume the screen's layout holds R.id.recycler with a PlaylistAdapter, so any
        // other layout fails with a ClassCastException.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> rows = new ArrayList<>();
        // Two strings per item, title then description, so a three-track list gives six strings,
        // as in the first test.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(adapter.getItem(i).title);
            rows.add(adapter.getItem(i).description);
        }
        return rows;
    }

    /** Collects the names of the given playlist manager broadcasts as they arrive. */
    static List<String> record(Context context, String prefix, String... names) {
        final List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            // Full action names are prefix + "broadcast." + name, so the manager's prefix must end
            // in a dot.
            filter.addAction(prefix + "broadcast." + name);
        }
        // The filter declares the default category, so broadcasts that carry CATEGORY_DEFAULT
        // still match; intents without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only broadcasts sent after this registration are seen, and the returned list keeps
        // filling as they arrive.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern strips everything up to the last dot, so
                // "...broadcast.PLAYLIST_LOADED" is recorded as "PLAYLIST_LOADED".
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
        return broadcasts;
    }

    <T extends Activity> T open(Class<T> screen) {
        final T activity = host.start(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waiting ends at the first row, not the full list, so expandable screens may still be
        // expanding; their tests wait on the saved status as well.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return activity;
    }

    @Test
    public void resourcePlaylistIsBuiltFromTheArrays() {
        Audio427000 activity = open(Audio427000.class);
        assertEquals(Arrays.asList("Morning Bell", "A bell bundled with the app", "Evening Chime",
                "A remote track from the stand-in server", "Wisin Radio", "The live stream"), rows(activity));
        // The resource-only screen ends with three rows and a manager status of UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio427000_PlaylistManager.getStatus(activity));
    }

    @Test
    public void expandablePlaylistIsExpandedSavedThenLoadedFresh() {
        Audio427005 activity = open(Audio427005.class);
        // Eight strings below means four tracks: the two feed episodes, then the bundled and live
        // tracks.
        host.await(() -> Audio427005_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
        assertEquals(Arrays.asList("First Light", "The first episode of the harbour podcast.", "Second Wind",
                "The second episode of the harbour podcast.", "Harbour Horn", "A horn bundled with the app",
                "Wisin Radio", "The live stream"), rows(activity));
        assertTrue(new File(activity.getFilesDir(), "Audio427005_playlist.json").exists());

        // Recording starts before the second open so that its broadcasts are caught; only
        // PLAYLIST_LOADED may arrive, which shows the saved file was read instead of the feed
        // being expanded again.
        final List<String> broadcasts = record(activity, Audio427005_PlaylistManager.getActionPrefix(), "PLAYLIST_LOADED", "PLAYLIST_EXPANDED");
        Audio427005 again = open(Audio427005.class);
        host.await(() -> !broadcasts.isEmpty());
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);
        assertEquals(rows(activity), rows(again));
    }

    @Test
    public void staleCopyIsExpandedAgain() throws Exception {
        Audio465336 activity = open(Audio465336.class);
        host.await(() -> Audio465336_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
        File file = new File(activity.getFilesDir(), "Audio465336_playlist.json");
        // The saved copy is read and written back through a loader, so the file holds the loader's
        // own format before its timestamp is edited.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(activity, file.getName());
        Playlist saved = loader.read(activity);
        loader = new Playlist.PlaylistLoader(saved);
        loader.save(activity, file.getName());
        // Two days old.
        String json = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        long old = System.currentTimeMillis() - 2 * 86400000L;
        // Only the first "timestamp" field is rewritten, to now minus 2 × 86400000 ms; the
        // reopened screen must expand again and end with four tracks, eight strings.
        java.nio.file.Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + old).getBytes("UTF-8"));

        Audio465336 again = open(Audio465336.class);
        host.await(() -> Audio465336_PlaylistManager.getStatus(again) == PlaylistStatus.SAVED);
        assertEquals(8, rows(again).size());
    }

    @Test
    public void builderCancelledDuringItsFetchBuildsNothing() throws Exception {
        // Port 0 takes any free port; a backlog of 1 on loopback is enough for the single builder
        // connection.
        try (ServerSocket feed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final Playlist.Builder builder = new Playlist.Builder("Audio427005/x", "x");
            final String url = "http://127.0.0.1:" + feed.getLocalPort() + "/feed.xml";
            // The build runs on its own thread because addTracks blocks on the feed fetch until
            // this server answers.
            FutureTask<Playlist> build = new FutureTask<>(() -> builder.addTracks(new String[] {url},
                    new String[] {"t"}, new String[] {"d"}, new String[] {"podcast"}).build());
            new Thread(build).start();
            // accept() returns only once the builder has connected, so the cancel below lands
            // while its fetch is in progress.
            try (Socket client = feed.accept()) {
                // The manager cancels from the main thread while its worker is fetching the feed.
                builder.cancel();
                // An HTTP/1.0 header with no length, then the feed file; closing the socket at the
                // end of this block ends the body.
                client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes("UTF-8"));
                client.getOutputStream().write(Files.readAllBytes(new File("stubs/feeds/Audio427005.xml").toPath()));
            }
            // get() waits for the build thread; a cancelled builder must return null even though
            // the whole feed was sent.
            assertNull(build.get());
            assertTrue(builder.isCancelled());
        }
    }

    @Test
    public void repeatAndShuffleDecideTheNextTrack() {
        // The same arrays as Audio427000 give three tracks, indexes 0 to 2.
        Playlist playlist = new Playlist.Builder(RuntimeEnvironment.getApplication()).withResources(RuntimeEnvironment.getApplication(),
                R.array.Audio427000_track_files, R.array.Audio427000_track_titles,
                R.array.Audio427000_track_descriptions, R.array.Audio427000_track_types).build();
        // Starting at the last index, 2, shows the end-of-list behaviour in each repeat mode.
        playlist.setCurrentIndex(2);
        // With no repeat mode, completing the last track does not advance.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 2; ALL_TRACKS below wraps 2 to 0, and previous() from 0 wraps back
        // to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        AudioItem current = playlist.getCurrentItem();
        // Shuffling keeps the current item current.
        playlist.shuffle();
        assertEquals(current, playlist.getCurrentItem());
        // Index 3 is past the end of a three-track list and gives null.
        assertNull(playlist.getItem(3));
        // The ternary turns "indexOfUrl found the chime URL" into 1, so any index of 0 or more
        // passes.
        assertEquals(1, playlist.indexOfUrl("http://127.0.0.1:8765/audio/chime.mp3") >= 0 ? 1 : 0);
    }

    @Test
    public void cancelBeforeAQueuedExpandIsReportedOnceAsCancelled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each pair is a manager's class-name number and the name of its static playlist field,
        // which is filled by reflection before the service starts.
        String[][] managers = {{"427000", "currentPlaylist"}, {"427005", "lastPlaylist"}, {"427008", "loadedPlaylist"},
                {"427011", "currentPlaylist"}, {"465336", "currentPlaylist"}};
        for (String[] manager : managers) {
            Class<? extends IntentService> type = Class.forName("com.privomex.Wisin.Audio" + manager[0] + "_PlaylistManager").asSubclass(IntentService.class);
            ReflectionHelpers.setStaticField(type, manager[1], new Playlist.Builder(app).withResources(app, R.array.Audio427000_track_files,
                    R.array.Audio427000_track_titles, R.array.Audio427000_track_descriptions, R.array.Audio427000_track_types).build());
            String prefix = "com.privomex.Wisin.Audio" + manager[0] + ".PlaylistManager.";
            List<String> broadcasts = record(app, prefix, "ERROR", "PLAYLIST_EXPANDED");
            // create() runs the service's onCreate, but no intent is delivered until the calls
            // below.
            IntentService service = Robolectric.buildService(type).create().get();
            // The cancel reaches onStartCommand while the expand still waits in the worker's queue.
            service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, new Intent(prefix + "action.EXPAND")));
            // Idling the main looper delivers any pending local broadcasts before the check.
            shadowOf(Looper.getMainLooper()).idle();
            // The manager number is the assertion message; the expected result is a single ERROR
            // and no PLAYLIST_EXPANDED.
            assertEquals(manager[0], Arrays.asList("ERROR"), broadcasts);
            // The status lives in shared preferences named after the prefix without its trailing
            // dot, under the key STATUS.
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));
        }
    }
}
