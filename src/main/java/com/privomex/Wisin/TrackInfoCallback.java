package com.privomex.Wisin;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoTask, on the main thread.
 */
public interface TrackInfoCallback {
    /**
     * @param info the tags read, or null when the file could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
