/*
 * Carries four tags as public mutable strings. from makes one extractMetadata call per tag, so it
 * must run while the retriever is open, before release; StreamInfoTask calls it on a background
 * thread and passes the result to TrackInfoCallback.
 */
package com.privomex.Wisin;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags. A tag the file does not have is null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags from a retriever whose data source is already set.
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
