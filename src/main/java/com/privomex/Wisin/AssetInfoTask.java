/*
 * Reads track tags from an asset on a background thread. doInBackground hands
 * MediaMetadataRetriever the descriptor's file with its start offset and length, since an asset is
 * a slice of a larger file, and builds a TrackInfo. It always releases the retriever and closes
 * the descriptor. onPostExecute then passes the result, or null on failure, to the callback.
 */
package com.privomex.Wisin;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a file bundled in the APK, opened with getAssets().openFd(path). The
 * descriptor is closed when the task is done with it.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used; execute must be given at least one.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the file cannot be read; the callback then gets null.
            return null;
        } finally {
            // Each cleanup step has its own try, so a failing release still lets the descriptor
            // close.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            try {
                descriptor.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // AsyncTask calls this on the main thread; a failed read reaches the callback as null.
        callback.onTrackInfo((TrackInfo) result);
    }
}
