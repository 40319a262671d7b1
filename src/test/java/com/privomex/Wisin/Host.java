/*
 * Stands in for the parts of Android that Robolectric leaves out for this app, one instance per
 * test. The constructor clears static state left by earlier tests and registers durations, asset
 * names and ID3 tags with the shadow media classes. It also creates the bound services up front.
 * Tests then call start, pump, await and play, and each of these pumps. A pump hands queued start
 * and stop intents to the service instances kept in the services map, destroys services that
 * stopped themselves, and idles the main looper until a round finds nothing left to do. texts, png
 * and ManagedDialogs serve screens and dialogs.
 */
package com.privomex.Wisin;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part of Android, for the app under Robolectric: the intents the app starts go to the
 * app's own services (one instance per class, created on first use), binds get those instances'
 * binders, the shadow MediaPlayer has a duration for any data source, and the metadata retriever
 * finds the ID3 tags of the bundled and served audio files.
 */
public final class Host {
    /** Duration the shadow player gives every data source, in ms. */
    public static final int DURATION = 30000;
    /**
     * Base of the stub server; its files are tagged under this prefix followed by /audio/ and the
     * file name.
     */
    static final String SERVER = "http://127.0.0.1:8765";

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Live service instances by class name; an entry is removed when its service is destroyed, so
     * the next lookup builds a new instance.
     */
    final Map<String, Service> services = new HashMap<>();
    /** Robolectric also lists binds as started services; these intents are only ever bound. */
    final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    /**
     * The start id of each service's latest onStartCommand, which stopSelf ids are compared
     * against.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * Services created by bindable; pump never destroys these for stopping themselves.
     */
    private final List<Service> bound = new ArrayList<>();
    /**
     * Start ids rise across all services, each delivered intent taking the next one.
     */
    private int startId;

    public Host() {
        // The app's classes keep their statics from one test to the next in the same sandbox;
        // a new process starts without them.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(Audio427000_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(Audio427005_PlaylistManager.class, "lastPlaylist", null);
        ReflectionHelpers.setStaticField(Audio427008_PlaylistManager.class, "loadedPlaylist", null);
        ReflectionHelpers.setStaticField(Audio427011_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(Audio465336_PlaylistManager.class, "currentPlaylist", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(AudioService.class, "loadedPlaylists")).clear();
        // Else the last test's screens, still registered there, answer this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every data source gets the same duration, so tests can predict total times and when a
        // track ends.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        final Map<Long, String> assetsByOffset = new HashMap<>();
        // Sources set from a file descriptor are keyed by what this transform returns. Mapping
        // each asset's start offset to asset:path gives the bundled files the same key their tags
        // are stored under, and other descriptors get descriptor@offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> assetsByOffset.getOrDefault(offset, fd + "@" + offset));
        try {
            List<String> paths = new ArrayList<>();
            // Walks the assets one level deep: an entry with no children is taken as a file,
            // otherwise each of its children is.
            for (String entry : app.getAssets().list("")) {
                String[] names = app.getAssets().list(entry);
                if (names == null || names.length == 0) paths.add(entry);
                else for (String name : names) paths.add(entry + "/" + name);
            }
            for (String path : paths) {
                if (!path.endsWith(".mp3")) continue;
                // The asset is opened only to learn its start offset, so the descriptor is closed
                // right away.
                AssetFileDescriptor fd = app.getAssets().openFd(path);
                assetsByOffset.put(fd.getStartOffset(), "asset:" + path);
                fd.close();
                // The tags are read from the source tree, relative to the working directory,
                // because RandomAccessFile needs a plain file.
                addTags("asset:" + path, new File("src/main/assets/" + path));
            }
            for (File file : new File("stubs/audio").listFiles()) {
                addTags(SERVER + "/audio/" + file.getName(), file);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Both services are created here and their binders registered for the listed actions, so a
        // bind succeeds before anything has started them.
        bindable(AudioService.class, "com.privomex.Wisin.audio.action.START", "com.privomex.Wisin.audio.action.PLAY");
        bindable(AudioCacheService.class, null, "com.privomex.Wisin.AudioCache.action.START");
        // These are the bound intents that Robolectric also queues as starts, and pump skips them.
        // Other intents to these services, such as the PLAY action, are still delivered as starts.
        bindOnly.add(new Intent.FilterComparison(new Intent("com.privomex.Wisin.audio.action.START", null, app, AudioService.class)));
        bindOnly.add(new Intent.FilterComparison(new Intent(null, null, app, AudioCacheService.class)));
        bindOnly.add(new Intent.FilterComparison(new Intent("com.privomex.Wisin.AudioCache.action.START", null, app, AudioCacheService.class)));
    }

    /** Reads an ID3v1 tag (the last 128 bytes) into the shadow retriever under the given source. */
    static void addTags(String source, File file) throws IOException {
        byte[] tag = new byte[128];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(in.length() - 128);
            in.readFully(tag);
        }
        // An ID3v1 tag fills the last 128 bytes: TAG, then title, artist and album of 30 bytes
        // each at offsets 3, 33 and 63, and a 4-byte year at 93; a file without TAG there gets no
        // metadata.
        if (!new String(tag, 0, 3, "ISO-8859-1").equals("TAG")) return;
        int[][] fields = {{3, 30, MediaMetadataRetriever.METADATA_KEY_TITLE}, {33, 30, MediaMetadataRetriever.METADATA_KEY_ARTIST},
                {63, 30, MediaMetadataRetriever.METADATA_KEY_ALBUM}, {93, 4, MediaMetadataRetriever.METADATA_KEY_YEAR}};
        for (int[] field : fields) {
            // NUL padding and surrounding spaces are dropped, so a 30-byte field holding a
            // 10-letter title yields just those 10 letters.
            String value = new String(tag, field[0], field[1], "ISO-8859-1").replace("\0", "").trim();
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), field[2], value);
        }
    }

    /** Binds of the service class, with any of the given actions, get that service's binder. */
    void bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type.getName());
        bound.add(service);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            // onBind runs once per action here, and the binder it returns is what every later bind
            // with an equal intent receives.
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    /** Delivers started and stopped services and runs the main looper until nothing is pending. */
    public void pump() {
        // Rounds repeat until one does nothing, because each step can cause more work: a looper
        // task may start or stop a service, and onStartCommand may post to the looper.
        boolean worked = true;
        while (worked) {
            worked = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                if (bindOnly.contains(new Intent.FilterComparison(intent))) continue;
                Service service = service(intent.getComponent().getClassName());
                ShadowService shadow = shadowOf(service);
                // The shadow's stop record is cleared before each start, so the check below only
                // sees a stopSelf made since this latest start.
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                ReflectionHelpers.setField(shadow, "stopSelfId", -1);
                ReflectionHelpers.setField(shadow, "stopSelfResultId", -1);
                lastStartIds.put(service, ++startId);
                service.onStartCommand(intent, 0, startId);
                worked = true;
            }
            // As Android does, a service that stopped itself (with no id or its latest id) is
            // destroyed unless it is bound; the next intent for it creates a new instance.
            for (Service service : new ArrayList<>(services.values())) {
                ShadowService shadow = shadowOf(service);
                if (!shadow.isStoppedBySelf() || bound.contains(service)) continue;
                // For example, a service started with ids 4 and 5 that calls stopSelf(4) is kept
                // and its flag cleared. stopSelf(5), or stopSelf() with no id, destroys it.
                int last = lastStartIds.getOrDefault(service, 0);
                if (shadow.getStopSelfId() == -1 && shadow.getStopSelfResultId() == -1
                        || shadow.getStopSelfId() == last || shadow.getStopSelfResultId() == last) {
                    services.values().remove(service);
                    service.onDestroy();
                    worked = true;
                } else {
                    // Clearing the flag keeps an outdated stop from being examined again in later
                    // rounds.
                    ReflectionHelpers.setField(shadow, "selfStopped", false);
                }
            }
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                // A stopService intent destroys the instance regardless of the bound list and
                // drops it from the map.
                Service service = services.remove(intent.getComponent().getClassName());
                if (service != null) service.onDestroy();
                worked = true;
            }
            // idle runs only the tasks due now; delayed ones wait for play to move the clock.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                worked = true;
            }
        }
    }

    /** Pumps until the condition holds, for background threads (network, files) to finish. */
    public void await(Callable<Boolean> condition) {
        // The 20 s timeout is on the wall clock because background threads run in real time, and
        // the 20 ms sleep gives them that time between pumps.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
                pump();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // AssertionError, including the timeout, is an Error and passes through untouched;
            // checked exceptions from the condition are wrapped.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
        // A last pump delivers whatever the step that met the condition queued.
        pump();
    }

    /** Lets playback time pass on the shadow clock. */
    public void play(long millis) {
        // idleFor moves the shadow clock ahead and runs the tasks that come due, such as the
        // screens' once-a-second position reads; the pump then delivers what those tasks started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    public <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start and resume; the pump then delivers the
        // service starts queued meanwhile.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        pump();
        return controller;
    }

    /** The texts a user sees, top to bottom. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // An invisible view hides its whole subtree, so nothing below it is listed. Buttons are
        // TextViews and count too, and empty texts are skipped.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    public static File png(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A window that has not been laid out has zero size, so 480 by 800 is used instead; the
        // bitmap then takes the size set by layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() > 0 ? root.getWidth() : 480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight() > 0 ? root.getHeight() : 800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file goes under target in the working directory, which must already exist for the
        // stream to open.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The screens' managed dialogs as Android keeps them (prepared on every show, dismissed when removed or
     * destroyed, kept across a rotation), not in Robolectric's own map, which does none of this.
     * Set for every test in robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Calls go straight to Activity's own methods through the direct reflector, bypassing
         * ShadowActivity's versions.
         */
        @Implementation protected boolean showDialog(int id, Bundle args) { return android().showDialog(id, args); }
        @Implementation protected void removeDialog(int id) { android().removeDialog(id); }
        Framework android() { return reflector(Framework.class, realActivity); }

        @ForType(value = Activity.class, direct = true)
        interface Framework {
            boolean showDialog(int id, Bundle args);
            void removeDialog(int id);
        }
    }
}
