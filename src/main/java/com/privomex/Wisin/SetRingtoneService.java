/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and type extras, then steps through copyTrack, addToMediaStore, setting the system
 * default and reading it back, stopping at the first failure. The order is required: the media
 * store entry points at the copied file's path, and the system default is set to that entry's
 * content URI. Each request that carries an intent gets exactly one broadcast: ERROR from
 * whichever step failed, or RINGTONE_SET after every step passed.
 */
package com.privomex.Wisin;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track is copied into the
 * shared folder for that kind of sound, registered with the media store and made the default.
 * Answers with a local RINGTONE_SET broadcast, or ERROR with ERROR_MESSAGE when a step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.privomex.Wisin.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
     */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means TYPE_RINGTONE; any value other than the three listed ones
        // still lands in the Ringtones folder, but addToMediaStore then sets none of the three
        // sound flags.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.url == null) {
            sendError("No track to set");
            return;
        }
        File file;
        try {
            // Failing to create the folder, open the asset or cached file, get a 200 response, or
            // write the copy all arrive here as IOException.
            file = copyTrack(item, folder, type);
        } catch (IOException e) {
            sendError("Unable to copy " + item.url + ": " + e.getMessage());
            return;
        }
        Uri uri;
        try {
            uri = addToMediaStore(file, item, type);
        } catch (RuntimeException e) {
            sendError("Unable to add " + file.getPath() + " to the media store: " + e.getMessage());
            return;
        }
        // insert can report a failure by returning null instead of throwing, so that case is
        // handled apart from the exception above.
        if (uri == null) {
            sendError("Unable to add " + file.getPath() + " to the media store");
            return;
        }
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (RuntimeException e) {
            // Without the write-settings permission the system throws a SecurityException.
            sendError("Unable to set " + uri + ": " + e.getMessage());
            return;
        }
        // The system skips, without an exception, a URI whose type it cannot read as audio.
        if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
            sendError("Unable to set " + uri);
            return;
        }
        broadcast(new Intent(ACTION_RINGTONE_SET));
    }

    /**
     * A bundled track is read from the APK (folder "tracks" and URL "a.mp3" give "tracks/a.mp3"),
     * a remote one from its offline copy when the shared cache holds one, else from the network.
     * Example: "http://host/audio/a.mp3" set as an alarm becomes Alarms/a.mp3 on shared storage.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION picks the shared Notifications folder, TYPE_ALARM the Alarms folder,
        // and any other value the Ringtones folder.
        File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM
                ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        // mkdirs returns false for a folder that already exists, so the existence check comes
        // first; only a folder still missing after mkdirs fails the copy.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory.getPath());
        }
        String name = Uri.parse(item.url).getLastPathSegment();
        // A URL with no last path segment is saved as ringtone.mp3, and an existing file of the
        // same name in that folder is overwritten.
        File file = new File(directory, name != null && name.length() > 0 ? name : "ringtone.mp3");
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        } else {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
            // With no cache map loaded, or no copy of this URL in it, the track is fetched from
            // its URL instead.
            if (cacheMap != null && cacheMap.isCached(item.url)) {
                in = new FileInputStream(cacheMap.getFilePath(item.url));
            } else {
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                // getResponseCode sends the request; only 200 is accepted, so any other status,
                // including other 2xx codes, disconnects and fails the copy.
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + responseCode);
                }
                in = connection.getInputStream();
            }
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * An earlier entry for the same file is removed first, so setting a track again does not add
     * a second entry.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        // The MIME type comes from the file name's extension, e.g. "a.mp3" gives "mp3" and then
        // audio/mpeg; an unknown extension also falls back to audio/mpeg.
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0
                ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For the three listed types exactly one flag is true, and IS_MUSIC is always false, so
        // the entry is marked as a sound rather than music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // getContentUriForPath picks the internal or external audio table by the path's storage;
        // the delete and the insert both use that table, so they address the same rows.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        return getContentResolver().insert(contentUri, values);
    }

    private void sendError(String message) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // IntentFilter matching requires every category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
