/*
 * Loads a saved cache index off the main thread and hands it to AudioCacheService. onHandleIntent
 * parses the file through read, registers the map under its filename, and then sends one local
 * broadcast whose action names the outcome. Registration comes before the broadcast, so a LOADED
 * receiver can fetch the map. onDestroy sets stopped, and the worker checks it after parsing: a
 * map loaded after the service stopped is neither registered nor reported as loaded.
 */
package com.privomex.Wisin;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (FILENAME, in the app's private files) into a new AudioCacheMap, registers
 * the map under that filename and then broadcasts LOADED. A missing file gives FILE_NOT_FOUND, an
 * unreadable one ERROR, and a load whose service was stopped meanwhile CANCELLED. Every result
 * echoes FILENAME and MERGE_AND_DELETE. Requests run one at a time, in the order they came.
 *
 * <p>The file format, written by AudioCacheSaver, is UTF-8 JSON:
 * {"version":1,"items":[{"key":URL,"state":CacheState name,"cached":boolean,"path":String,
 * "progress":int}, ...]}
 */
public class AudioCacheLoader extends IntentService {
    /**
     * volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * @throws FileNotFoundException when the file does not exist
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // AtomicFile restores a leftover backup before reading, so a save that was interrupted is
        // not parsed half-written.
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        // A missing file surfaces here as FileNotFoundException. The "version" field is not read.
        JSONObject root = new JSONObject(new String(file.readFully(), "UTF-8"));
        JSONArray items = root.getJSONArray("items");

        // Loading never sets a callback, so the setState calls below notify nobody.
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // key and state are required and throw JSONException when absent; path, progress and
            // cached fall back to "", 0 and false.
            String key = item.getString("key");

            // A key that appears twice updates one entry. Its second path replaces the first, and
            // setPath deletes the first file if it exists, with no listener to tell.
            map.setPath(key, item.optString("path", ""));
            map.setProgress(key, item.optInt("progress", 0));
            map.setDownloaded(key, item.optBoolean("cached", false));
            // An unknown state name makes valueOf throw IllegalArgumentException, which turns the
            // whole load into ERROR.
            map.setState(key, CacheItem.CacheState.valueOf(item.getString("state")));
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.privomex.Wisin.extra.FILENAME");
        // Defaults to false when the extra is absent, and is only echoed back.
        boolean mergeAndDelete = intent.getBooleanExtra("com.privomex.Wisin.extra.MERGE_AND_DELETE", false);

        String result;
        try {
            AudioCacheMap map = read(this, filename);

            // Checked only after the whole read, so a stop during parsing still costs the full
            // parse, but the map is then dropped.
            if (stopped) {
                result = "com.privomex.Wisin.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                // AudioCacheService looks the map up by filename when LOADED arrives.
                AudioCacheService.registerCacheMap(filename, map);
                result = "com.privomex.Wisin.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "com.privomex.Wisin.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "com.privomex.Wisin.AudioCacheLoader.broadcast.ERROR";
        }

        Intent broadcast = new Intent(result);
        // Receivers must list CATEGORY_DEFAULT in their filter as well as the action, or they will
        // not match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.privomex.Wisin.extra.FILENAME", filename);
        broadcast.putExtra("com.privomex.Wisin.extra.MERGE_AND_DELETE", mergeAndDelete);
        // A local broadcast is delivered only within this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
