/*
 * Robolectric tests of setting a playlist track as the ringtone, notification or alarm sound from
 * a row's long-press menu. setUp mounts external storage, registers MediaStoreProvider under the
 * media store authority, and grants both the write-settings app op and the storage permission;
 * single tests take these away again. longPress builds a menu item whose group picks the sound
 * type and whose id picks the row. defaultSound maps the system default URI for a type back
 * through the provider's rows to a file, and setsEachSound checks that each type in turn gets a
 * byte-identical copy of the asset in its public folder.
 */
package com.privomex.Wisin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /** Long-press groups 1, 2 and 3 with the sound type, folder and setting each one sets. */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private MediaStoreProvider media;

    /** The device's media store, as far as the app uses it: rows of values by id. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Written by insert and delete while the test reads it inside host.await conditions; a
         * copy-on-write list lets those reads run without a ConcurrentModificationException.
         */
        final List<ContentValues> rows = new CopyOnWriteArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // The values are copied, so later changes by the caller do not reach the stored row.
            rows.add(new ContentValues(values));
            // The id is the new size, so the first row gets id 1 and id n lives at rows.get(n -
            // 1), as defaultSound reads it.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * Only args[0] is matched, against the DATA column; the where clause is ignored, and null
         * or empty args throw.
         */
        @Override public int delete(Uri uri, String where, String[] args) {
            int count = 0;
            for (int i = 0; i < rows.size(); i++) {
                if (args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
                    // A matching row is emptied rather than removed, so the ids of later rows
                    // still equal their position plus one; an emptied row has size 0.
                    rows.set(i, new ContentValues());
                    count++;
                }
            }
            return count;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Queries, types and updates are not used here: null, null and 0.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        canWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
    }

    /** What the system's write-settings screen changes for the app. */
    void canWriteSettings(boolean allowed) {
        // ERRORED rather than ALLOWED is how the app's uid and package lose the write-settings app
        // op.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    <T extends Activity> T open(Class<T> screen, int rows) {
        T activity = host.start(screen, new Intent(app, screen)).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waits for the exact row count given, not just the first row.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        return activity;
    }

    /** The user's long-press entry: group 1 ringtone, 2 notification, 3 alarm; the item id is the list position. */
    static void longPress(Activity activity, int group, int position) {
        // The item id is the row position and the group is the sound type, 1 to 3, as noted above;
        // group 4 is used by ScreenTest for sharing.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        // The screen's context-menu handler is called directly, as if the entry had been chosen.
        activity.onContextItemSelected(item);
    }

    /** The file the media store row behind the default sound of this type points at, or null. */
    File defaultSound(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // No default is set for the type.
        if (uri == null) return null;
        // Id n maps to rows.get(n - 1); an emptied row has no DATA and gives null.
        String path = media.rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA);
        return path == null ? null : new File(path);
    }

    static File copy(String folder, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(folder), name);
    }

    /** Each of the three entries on the bundled track makes its sound a copy of that track. */
    void setsEachSound(Activity activity, int position, String asset) throws Exception {
        // The expected bytes come from the project's own assets folder, relative to the working
        // directory.
        byte[] bytes = Files.readAllBytes(new File("src/main/assets/" + asset).toPath());
        for (int i = 0; i < 3; i++) {
            final int type = TYPES[i];
            // The copy keeps the asset's file name, so "Audio427000/bell.mp3" becomes bell.mp3 in
            // the Ringtones, Notifications or Alarms folder.
            File copy = copy(FOLDERS[i], new File(asset).getName());
            longPress(activity, i + 1, position);
            // Waits until the default for this type points at a media store row for that exact
            // file.
            host.await(() -> copy.equals(defaultSound(type)));
            assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void bundledTrackBecomesRingtoneNotificationAndAlarm() throws Exception {
        Audio427000 activity = open(Audio427000.class, 3);
        setsEachSound(activity, 0, "Audio427000/bell.mp3");
        // Setting it again replaces its media store entry.
        longPress(activity, 1, 0);
        File copy = copy(Environment.DIRECTORY_RINGTONES, "bell.mp3");
        // Row 0 is the first ringtone insert; setting the same file again empties it through
        // delete and points the default at a new row.
        host.await(() -> media.rows.get(0).size() == 0 && copy.equals(defaultSound(RingtoneManager.TYPE_RINGTONE)));
        // Three earlier inserts plus this one; emptied rows stay in the list, so the size is 4.
        assertEquals(4, media.rows.size());
    }

    @Test
    public void liveStreamAndRefusedStorageSetNothing() {
        Audio427000 activity = open(Audio427000.class, 3);
        // Position 2 is the live stream: no service starts and only a toast explains why.
        longPress(activity, 2, 2);
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions(STORAGE);
        longPress(activity, 1, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code is the long-press group here, 1 for the ringtone, as it is 3 for the
        // alarm in the next test.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        // A denied result must not start the service or set any default.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** The visible confirm dialog's message, after which its positive button is pressed. */
    static String confirm() {
        // The latest dialog is read and then confirmed, so each call handles one dialog in the
        // order they appear.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> texts = Host.texts(dialog.getWindow().getDecorView());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first text in the dialog's views is taken as its message.
        return texts.get(0);
    }

    @Test
    public void permissionDialogsLeadToTheSettingsScreenAndBack() {
        Audio427000 activity = open(Audio427000.class, 3);
        // The write-settings op is denied and a storage rationale is due, so both confirm dialogs
        // appear in turn, write settings first.
        canWriteSettings(false);
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        longPress(activity, 3, 0);
        host.pump();
        assertEquals(app.getString(R.string.write_settings_permission_request), confirm());
        host.pump();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The write-settings screen is started for result with request code 50 and this package's
        // URI.
        assertEquals(50, settings.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());

        canWriteSettings(true);
        // Returning RESULT_OK after the op is allowed moves on to the storage dialog.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.pump();
        assertEquals(app.getString(R.string.file_save_permission_request), confirm());
        host.pump();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Group 3, the alarm, gives request code 3.
        assertEquals(3, request.requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.await(() -> copy(Environment.DIRECTORY_ALARMS, "bell.mp3").equals(defaultSound(RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void podcastScreensSetTheirBundledTrack() throws Exception {
        // On both four-row screens the bundled track sits at position 2, after the two feed
        // episodes.
        setsEachSound(open(Audio427005.class, 4), 2, "Audio427005/harbour.mp3");
        setsEachSound(open(Audio465336.class, 4), 2, "Audio465336/lantern.mp3");
    }
}
