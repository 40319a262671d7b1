/*
 * Reads a stream's tags off the main thread. doInBackground opens a MediaMetadataRetriever on the
 * first URL only, turns it into a TrackInfo and releases the retriever on every path.
 * onPostExecute then hands the result, or null on failure, to the callback.
 */
package com.privomex.Wisin;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that takes an http URL rather than a file path.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the URL cannot be read; the callback then gets null.
            return null;
        } finally {
            try {
                // Release errors are swallowed because an exception thrown from this finally block
                // would replace the result already being returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
