/*
 * Robolectric tests of the audio download cache as used from the three screens. Each test opens a
 * screen through Host and starts cache actions, either from a row's long-press menu or directly on
 * AudioCacheService. It then waits on Host until the cache state, the copy on disk and the
 * download notification settle. setUp runs before each test and is called again inside one test to
 * mimic a new app start; it reports a connected Wi-Fi network, which the failure test removes to
 * show that downloads are then refused. SCREENS, REMOTE and FILES are indexed together by screen
 * number.
 */
package com.privomex.Wisin;

import static com.privomex.Wisin.CacheItem.CacheState.*;
import static com.privomex.Wisin.RingtoneTest.longPress;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /** The three full screens, the list position of a remote track on each, and that track's file on the server. */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio427000.class, Audio427005.class, Audio465336.class);
    /**
     * Screen 0 has its remote track at row 1, screens 1 and 2 at rows 0 and 1 respectively;
     * Audio427000 has 3 rows and the others 4, the counts open waits for.
     */
    private static final int[] REMOTE = {1, 0, 1};
    private static final String[] FILES = {"chime.mp3", "episode1.mp3", "episode2.mp3"};
    /**
     * Equals url(0), the remote track of Audio427000, for tests that open only that screen.
     */
    private static final String CHIME = Host.SERVER + "/audio/chime.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() {
        // A fresh Host per call means no screen or service carries over from an earlier test or
        // from before the simulated restart.
        host = new Host();
        cache = host.service(AudioCacheService.class.getName());
        // The screens' sync task keeps a downloaded mark only while on Wi-Fi.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    /** Opens the screen and waits for its whole list and its cache sync. */
    Activity open(Class<? extends Activity> type) {
        screen = host.start(type, new Intent(app, type));
        Activity activity = screen.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        host.await(() -> {
            // The sync task is read by its field name, so renaming cacheSyncTask breaks this wait;
            // a null field counts as done.
            AsyncTask<?, ?, ?> sync = ReflectionHelpers.getField(activity, "cacheSyncTask");
            return list.getAdapter() != null && list.getAdapter().getItemCount() == (type == Audio427000.class ? 3 : 4)
                    && (sync == null || sync.getStatus() == AsyncTask.Status.FINISHED);
        });
        return activity;
    }

    static String url(int screen) {
        return Host.SERVER + "/audio/" + FILES[screen];
    }

    CacheItem.CacheState state(String url) {
        return cache.getCacheItem(url).state;
    }

    Notification notification() {
        // Null when no notification with that id is posted; the tests read null as no download
        // being shown.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    }

    /** The cache groups (11 to 19) of the row's long-press menu, as the row builds it. */
    static List<Integer> cacheGroups(Activity activity, int position) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // RecyclerView creates view holders only after measure and layout; without them,
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // ContextMenuBuilder is a hidden platform class, so it is built by reflection;
        // createContextMenu then runs the context-menu listeners registered on the row.
        Menu menu = ReflectionHelpers.callConstructor(Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .asSubclass(Menu.class), ClassParameter.from(Context.class, activity));
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu((ContextMenu) menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() > 10) groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void downloadKeepsACopyAndDeleteRemovesItOnEachScreen() throws Exception {
        for (int i = 0; i < 3; i++) {
            String url = url(i);
            Activity activity = open(SCREENS.get(i));
            longPress(activity, 12, REMOTE[i]);
            // The notification must be posted as soon as the request is made and gone once the
            // copy is DOWNLOADED.
            assertNotNull(notification());
            host.await(() -> state(url) == DOWNLOADED);
            assertTrue(cache.hasCachedFile(url));
            File copy = new File(cache.getFilePath(url));
            // The copy must match the served stub file in stubs/audio byte for byte.
            assertArrayEquals(Files.readAllBytes(new File("stubs/audio", FILES[i]).toPath()), Files.readAllBytes(copy.toPath()));
            assertNull(notification());
            // A second download finds the copy and fetches nothing.
            longPress(activity, 12, REMOTE[i]);
            assertNull(notification());

            longPress(activity, 19, REMOTE[i]);
            // The map changes once the background delete reports back.
            host.await(() -> !cache.hasCachedFile(url));
            assertFalse(copy.exists());
            // After the delete, the entry stays in the map and returns to READY instead of being
            // removed.
            assertEquals(READY, state(url));
        }
    }

    @Test
    public void downloadAndPlayPlaysTheCopyOnEachScreen() {
        AudioService player = host.service(AudioService.class.getName());
        for (int i = 0; i < 3; i++) {
            String url = url(i);
            longPress(open(SCREENS.get(i)), 11, REMOTE[i]);
            // Group 11 must end with AudioService playing this url; isStreaming being false and
            // the existing copy show that it plays the cached file.
            host.await(() -> player.isPlaying() && url.equals(player.getCurrentItem().url));
            assertFalse(player.isStreaming());
            assertTrue(new File(cache.getFilePath(url)).exists());
            assertNull(notification());
        }
    }

    @Test
    public void cancelStopsTheDownloadsAndLeavesNoFile() {
        Activity activity = open(Audio427000.class);
        // The downloader takes one request at a time: the endless live stream holds it, the chime waits.
        String stream = Host.SERVER + "/stream";
        cache.queueDownload(stream);
        // The partial download sits beside the final copy with a .part suffix; waiting for bytes
        // in it proves the stream holds the downloader before the chime is queued.
        File part = new File(cache.getFilePath(stream) + ".part");
        host.await(() -> part.length() > 0);
        longPress(activity, 12, 1);
        assertEquals(QUEUED, state(CHIME));
        // Group 13 on the chime's row and cancelDownload on the stream must both end in CANCELLED.
        longPress(activity, 13, 1);
        cache.cancelDownload(stream);
        host.await(() -> state(stream) == CANCELLED && state(CHIME) == CANCELLED);
        assertEquals(0, part.getParentFile().list().length);
        assertNull(notification());
    }

    @Test
    public void restartPutsTheTrackBackToItsStartOnEachScreen() {
        AudioService player = host.service(AudioService.class.getName());
        for (int i = 0; i < 3; i++) {
            String url = url(i);
            Activity activity = open(SCREENS.get(i));
            longPress(activity, 14, REMOTE[i]);
            host.await(() -> player.isPlaying() && url.equals(player.getCurrentItem().url));
            host.play(5000);
            // After host.play(5000) the position is at least 5000 ms, and group 18 must bring it
            // below 1000 ms without stopping playback.
            assertTrue(player.getPosition() >= 5000);
            longPress(activity, 18, REMOTE[i]);
            host.pump();
            assertTrue(player.getPosition() < 1000);
            assertTrue(player.isPlaying());
        }
    }

    /** Writes a screen's old per-screen cache file holding one entry. */
    void writeOldCache(File file, String key) throws Exception {
        // The single entry is CANCELLED with no cached file, so a merged entry shows up only as
        // that state in the new map.
        Files.write(file.toPath(), ("{\"version\":1,\"items\":[{\"key\":\"" + key
                + "\",\"state\":\"CANCELLED\",\"cached\":false,\"path\":\"\",\"progress\":0}]}").getBytes("UTF-8"));
    }

    @Test
    public void cacheSurvivesAStartAgainAndTheOldFileIsMergedOnce() throws Exception {
        File old = app.getFileStreamPath("Audio427000_cache.dat");
        String merged = Host.SERVER + "/audio/old.mp3";
        writeOldCache(old, merged);
        Activity activity = open(Audio427000.class);
        host.await(() -> !old.exists());
        assertEquals(CANCELLED, state(merged));

        longPress(activity, 12, 1);
        // The map is saved once the last download ends.
        host.await(() -> state(CHIME) == DOWNLOADED);
        host.await(() -> !host.services.containsKey(AudioCacheSaver.class.getName()));

        // The app ends and starts again; an old per-screen file that shows up again is not merged.
        screen.pause().stop().destroy();
        // Every service's onDestroy is called directly, so each ends as on a real stop before the
        // new Host starts.
        for (Service service : host.services.values()) service.onDestroy();
        writeOldCache(old, Host.SERVER + "/audio/again.mp3");
        setUp();
        open(Audio427000.class);
        // The wait covers the new service loading the saved map: the copy is found again, and
        // AudioCacheLoader has left host.services.
        host.await(() -> cache.hasCachedFile(CHIME) && !host.services.containsKey(AudioCacheLoader.class.getName()));
        assertEquals(DOWNLOADED, state(CHIME));
        assertEquals(CANCELLED, state(merged));
        assertFalse(cache.containsItem(Host.SERVER + "/audio/again.mp3"));
        // The old file is neither merged nor deleted, which shows that the merge ran only on the
        // first start.
        assertTrue(old.exists());
    }

    @Test
    public void cacheEntriesOnlyForRemoteTracksThatAreNotLive() throws Exception {
        for (int i = 0; i < 3; i++) {
            Activity activity = open(SCREENS.get(i));
            for (int position = 0; position < (i == 0 ? 3 : 4); position++) {
                List<Integer> groups = cacheGroups(activity, position);
                // Remote rows are row 1 on screen 0 and rows 0 and 1 on the others; every other
                // row must get none of the cache groups.
                boolean remote = i == 0 ? position == 1 : position < 2;
                // A remote row must offer all six groups 11, 12, 13, 14, 18 and 19, and a
                // non-remote row no group above 10.
                assertEquals(activity.getLocalClassName() + " row " + position, remote, groups.containsAll(Arrays.asList(11, 12, 13, 14, 18, 19)));
                assertEquals(remote, !groups.isEmpty());
            }
        }
    }

    @Test
    public void failedDownloadsReportErrorAndLeaveNoFile() {
        open(Audio427000.class);
        String missing = Host.SERVER + "/audio/missing.mp3";
        // The statistics page is text/html, which the cache refuses.
        String page = Host.SERVER + "/7.html";
        // queueDownload returns true when the request is accepted; both requests then fail on the
        // server's answer, one a missing file and one a refused type.
        assertTrue(cache.queueDownload(missing));
        assertTrue(cache.queueDownload(page));
        host.await(() -> state(missing) == ERROR && state(page) == ERROR);
        assertFalse(cache.hasCachedFile(missing) || cache.hasCachedFile(page));
        assertEquals(0, new File(cache.getFilePath(missing)).getParentFile().list().length);
        assertNull(notification());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network the request is refused at once, so it returns false and no
        // notification is posted.
        assertFalse(cache.queueDownload(CHIME));
        assertNull(notification());
    }

    @Test
    public void deleteThatEndsAfterTheServiceStillMarksTheCopyGone() {
        Activity activity = open(Audio427000.class);
        longPress(activity, 12, 1);
        host.await(() -> state(CHIME) == DOWNLOADED);
        // The map is held before onDestroy so the test can read it after the service is gone.
        AudioCacheMap map = cache.cacheMap;
        assertTrue(cache.deleteCachedFile(CHIME));
        cache.onDestroy();
        // The delete started before onDestroy still updates that map afterwards, marking the copy
        // gone and the entry READY.
        host.await(() -> !map.isCached(CHIME));
        assertEquals(READY, map.getState(CHIME));
    }
}
