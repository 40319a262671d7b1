/*
 * Robolectric tests that open each of three audio screens, long-press a row to bring up its track
 * info dialog, and compare what the dialog shows with an expected string. open starts a screen
 * through the per-test Host and waits for its list to fill, info and shown wait for the dialog,
 * and shows flattens the dialog into one pipe-joined string so each expectation is a single
 * literal. gate occupies AsyncTask's serial executor so a test can keep a lookup pending while it
 * cancels or recreates the screen, and it must be released in a finally block or later tasks never
 * run. The last test drives MetadataTask directly against a local HttpServer.
 */
package com.privomex.Wisin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Index i here matches index i of every per-screen array below: screen 0 lists 3 rows (bundled
     * at 0, remote at 1, stream at 2), while screens 1 and 2 list 4 rows with the stream at row 3.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio427000.class, Audio427005.class, Audio465336.class);
    /** Per screen: rows once expanded; rows of the bundled file, the remote file, the live stream. */
    private static final int[] ROWS = {3, 4, 4}, BUNDLED = {0, 2, 2}, REMOTE = {1, 0, 1}, STREAM = {2, 3, 3};
    /** The dialog's texts (tags, then the item's description) and which of its five lines show. */
    private static final String[] BUNDLED_INFO = {
            "Morning Bell|Artist|Wisin Ensemble|Album|Bundled Sounds|Year|2019|Description|A bell bundled with the app|xxx-x",
            "Harbour Horn|Artist|Port Players|Album|Coastal Signals|Year|2020|Description|A horn bundled with the app|xxx-x",
            "Paper Lantern|Artist|Night Market|Album|Lights|Year|2018|Description|A tune bundled with the app|xxx-x"};
    /**
     * Each expectation is the title, then label and value pairs, then five flags; "xxx-x" means
     * the artist, album, year and description lines show and the stream line is hidden.
     */
    private static final String[] REMOTE_INFO = {
            "Evening Chime|Artist|Tower Bells|Album|Remote Sounds|Year|2022|Description|A remote track from the stand-in server|xxx-x",
            "First Light|Artist|Wisin Podcast|Album|Episodes|Year|2023|Description|The first episode of the harbour podcast.|xxx-x",
            "Second Wind|Artist|Wisin Podcast|Album|Episodes|Year|2024|Description|The second episode of the lantern podcast.|xxx-x"};
    /**
     * A new Host is built for every test in setUp, and all waiting and pumping goes through it.
     */
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    /**
     * Waits until the adapter exists and reports ROWS[screen] items, so later long-presses hit
     * bound rows; the controller is returned so callers can recreate the activity.
     */
    ActivityController<? extends Activity> open(int screen) {
        Class<? extends Activity> type = SCREENS.get(screen);
        ActivityController<? extends Activity> controller = host.start(type, new Intent(RuntimeEnvironment.getApplication(), type));
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // The null test comes first so the condition cannot throw while no adapter is set.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == ROWS[screen]);
        return controller;
    }

    /** Long-presses "Track info" on the row and waits for the info dialog. */
    Dialog info(Activity activity, int position) {
        RingtoneTest.longPress(activity, 6, position);
        return shown();
    }

    /**
     * The title_text check makes the wait skip any showing dialog that lacks that view, so it ends
     * only once the info dialog itself is up.
     */
    Dialog shown() {
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog's texts, then x or - for the artist, album, year, stream and description lines. */
    static String shows(Dialog dialog) {
        // One flag per line in this fixed order; for example, visible artist, album and year, a
        // hidden stream line and a visible description give "xxx-x".
        String lines = "";
        for (int id : new int[] {R.id.artist_line, R.id.album_line, R.id.year_line, R.id.shoutcast_line, R.id.description_line}) {
            lines += dialog.findViewById(id).getVisibility() == View.VISIBLE ? "x" : "-";
        }
        return String.join("|", Host.texts(dialog.findViewById(R.id.scrollview))) + "|" + lines;
    }

    /** A task on AsyncTask's serial executor: the lookups queued after it wait until the latch opens. */
    static AsyncTask<Void, Void, Void> gate(CountDownLatch latch) {
        // execute() queues on the serial executor, which runs one task at a time, so every task
        // executed after this one waits until the latch reaches zero; an interrupt just ends the
        // wait early.
        return new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... none) {
                try {
                    latch.await();
                } catch (InterruptedException ignored) {
                }
                return null;
            }
        }.execute();
    }

    @Test
    public void filesShowTheirTags() {
        // The bundled dialog is cancelled before the next long-press; left showing, it would
        // satisfy shown() at once and the remote row would be checked against the old dialog.
        for (int i = 0; i < SCREENS.size(); i++) {
            Activity activity = open(i).get();
            Dialog dialog = info(activity, BUNDLED[i]);
            assertEquals(BUNDLED_INFO[i], shows(dialog));
            dialog.cancel();
            assertEquals(REMOTE_INFO[i], shows(info(activity, REMOTE[i])));
        }
    }

    /** The dialog for the server's statistics page: the song under the title, then the statistics. */
    static String stats() {
        // The "\\A" delimiter makes next() return the whole response, and ISO-8859-1 maps each
        // byte to exactly one character.
        String page;
        try (Scanner in = new Scanner(new URL(Host.SERVER + "/7.html").openStream(), "ISO-8859-1")) {
            page = in.useDelimiter("\\A").next();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // For a body "5,1,9,100,4,128,Song" this gives song "Song" under the title, "The stream is
        // online.", "Listeners: 5 (4 unique)", peak 9, maximum 100, "Bitrate: 128 kbit/s", and
        // flags "---xx" for only the stream and description lines; a second number of 0 reads
        // offline.
        Matcher m = Pattern.compile("<body>(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.+)</body>").matcher(page);
        assertTrue(page, m.find());
        return String.format("Wisin Radio\n\n%7$s|Stream|The stream is %2$s.\nListeners: %1$s (%5$s unique)\nPeak listeners: %3$s\n"
                + "Maximum listeners: %4$s\nBitrate: %6$s kbit/s|Description|The live stream|---xx", m.group(1),
                m.group(2).equals("0") ? "offline" : "online", m.group(3), m.group(4), m.group(5), m.group(6), m.group(7));
    }

    @Test
    public void liveStreamShowsTheServersStatistics() throws Exception {
        for (int i = 0; i < SCREENS.size(); i++) {
            Activity activity = open(i).get();
            // The server's song and listeners change as it runs: the dialog shows one of the
            // pages the server gave while the lookup ran.
            Set<String> pages = ConcurrentHashMap.newKeySet();
            pages.add(stats());
            // Polls the page every 20 ms while the lookup runs; join after interrupt makes sure
            // the last fetch has landed in the set before the assertion reads it.
            Thread reader = new Thread(() -> {
                while (!Thread.interrupted()) {
                    pages.add(stats());
                    LockSupport.parkNanos(20000000);
                }
            });
            reader.start();
            Dialog dialog = info(activity, STREAM[i]);
            reader.interrupt();
            reader.join();
            assertTrue(shows(dialog) + " is one of " + pages, pages.contains(shows(dialog)));
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        for (int i = 0; i < SCREENS.size(); i++) {
            Activity activity = open(i).get();
            // With the gate holding the executor, the long-press leaves the lookup queued behind
            // it, so the latest dialog is still the ProgressDialog when it is cancelled; the
            // finally block frees the executor even when an assertion fails.
            CountDownLatch slowNetwork = new CountDownLatch(1);
            gate(slowNetwork);
            try {
                RingtoneTest.longPress(activity, 6, STREAM[i]);
                assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
                ShadowDialog.getLatestDialog().cancel();
                host.pump();
            } finally {
                slowNetwork.countDown();
            }
            // This one runs after the lookup.
            AsyncTask<Void, Void, Void> after = gate(new CountDownLatch(0));
            host.await(() -> after.getStatus() == AsyncTask.Status.FINISHED);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void assetThatCannotBeOpenedShowsTheItemsOwnText() throws Exception {
        // Starts at 1 because only the screens with a playlist manager are checked; waiting for
        // SAVED ensures the playlist file exists before it is read.
        for (int i = 1; i < SCREENS.size(); i++) {
            Activity first = open(i).get();
            host.await(() -> (first instanceof Audio427005 ? Audio427005_PlaylistManager.readStatus(first)
                    : Audio465336_PlaylistManager.getStatus(first)) == PlaylistStatus.SAVED);
            // The saved playlist names a file the app no longer bundles.
            File file = new File(first.getFilesDir(), SCREENS.get(i).getSimpleName() + "_playlist.json");
            String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            // Every quoted name of lowercase letters ending in .mp3 becomes "gone.mp3"; names with
            // digits or capitals are not matched.
            Files.write(file.toPath(), json.replaceAll("\"[a-z]+\\.mp3\"", "\"gone.mp3\"").getBytes("UTF-8"));

            // Opening the screen again makes it load the edited file, and the wait ends once the
            // bundled row carries the new name.
            Activity activity = open(i).get();
            PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            int row = BUNDLED[i];
            host.await(() -> "gone.mp3".equals(adapter.getItem(row).url));
            String[] info = BUNDLED_INFO[i].split("\\|");
            // Field 0 is the title and field 8 the description; for screen 1 this expects "Harbour
            // Horn|Description|A horn bundled with the app|----x".
            assertEquals(info[0] + "|Description|" + info[8] + "|----x", shows(info(activity, row)));
        }
    }

    @Test
    public void dialogKeepsItsContentAcrossRotation() {
        for (int i = 0; i < SCREENS.size(); i++) {
            ActivityController<? extends Activity> controller = open(i);
            // Turned while the lookup runs: the new screen looks the track up again.
            CountDownLatch slowNetwork = new CountDownLatch(1);
            gate(slowNetwork);
            Dialog progress;
            try {
                RingtoneTest.longPress(controller.get(), 6, BUNDLED[i]);
                progress = ShadowDialog.getLatestDialog();
                controller.recreate();
                host.pump();
            } finally {
                slowNetwork.countDown();
            }
            assertFalse(progress.isShowing());
            Dialog dialog = shown();
            assertEquals(BUNDLED_INFO[i], shows(dialog));
            // Turned while the dialog shows.
            controller.recreate();
            host.pump();
            assertFalse(dialog.isShowing());
            // Arguments are evaluated left to right, so the old dialog is captured before the
            // variable takes the new one; the assertion proves the recreated screen built a fresh
            // dialog.
            assertNotSame(dialog, dialog = shown());
            assertEquals(BUNDLED_INFO[i], shows(dialog));
        }
    }

    @Test
    public void metadataTaskReportsPagesItCannotUse() throws Exception {
        // A server whose /7.html is some other page, then the same address with no server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>Not a statistics page</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            assertEquals(Arrays.asList(url + " -3", "empty"), lookup(url));
        } finally {
            server.stop(0);
        }
        assertEquals(Arrays.asList(url + " -1", "empty"), lookup(url));
    }

    /** What a MetadataTask reports for the stream URL, in order. */
    List<String> lookup(String url) {
        // Records the callbacks in arrival order; stats are compared by identity with
        // ListenerStats.empty(), and the wait ends only after exactly two calls.
        List<String> calls = new ArrayList<>();
        new MetadataTask(new MetadataTask.ResultListener() {
            @Override public void onResult(ListenerStats stats) { calls.add(stats == ListenerStats.empty() ? "empty" : "stats"); }
            @Override public void onError(String html, int code) { calls.add(html + " " + code); }
        }).execute(url);
        host.await(() -> calls.size() == 2);
        return calls;
    }
}
