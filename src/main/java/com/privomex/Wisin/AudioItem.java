/*
 * Holds one playlist track's URL, texts and source kind, and carries it between components as a
 * Parcelable. The Source enum turns the type strings from the resource arrays into ASSET, STREAM
 * or REMOTE. The predicates isAsset, isRemote and hasSource decide how a track can be played,
 * shared or downloaded. Identity checks go through areSame and isSameAs, which compare the fields
 * that identify a track and ignore artist, album and year; empty() supplies one shared sentinel to
 * compare against.
 */
package com.privomex.Wisin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable only (not Serializable), so Intent.putExtra(String, item)
 * resolves to the Parcelable overload.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track comes from, read from the track-type strings of the resource arrays:
     * "asset" (bundled under the playlist's folder), "stream" (a live stream), anything else
     * ("remote", an episode of a "podcast") a remote file.
     */
    public enum Source {
        ASSET, REMOTE, STREAM;

        /**
         * Null or any unknown string falls to REMOTE: "podcast" gives REMOTE, "stream" gives
         * STREAM and only the exact "asset" gives ASSET.
         */
        static Source fromType(String type) {
            if ("asset".equals(type)) {
                return ASSET;
            }
            return "stream".equals(type) ? STREAM : REMOTE;
        }

        /**
         * A live stream cannot be cached or set as a ringtone, and shows listener statistics
         * instead of tags.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * With its empty URL, both hasSource and isRemote are false for the sentinel.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", "remote");

    public String title, artist, album, year, description;
    /** Stream or file URL, or for an asset its file name relative to Playlist.folder. */
    public String url;
    public Source source;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = Source.fromType(type);
    }

    /**
     * The sentinel that matches no track of a playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Either argument may be null; two nulls count as the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // The a == b test covers two nulls; a null a with a non-null b gives false, and a non-null
        // a with a null b is left to isSameAs, which returns false.
        return a == b || (a != null && a.isSameAs(b));
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Same URL, source, title and description. A playlist re-read from its feed may change a
     * title or description; Playlist.indexOfUrl then still finds the track by its URL.
     */
    public boolean isSameAs(AudioItem other) {
        // Artist, album and year are not compared, so tags filled in later do not break a match.
        return other == this || (other != null && source == other.source && same(url, other.url)
                && same(title, other.title) && same(description, other.description));
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * The URL is a web URL, so it is worth showing (share text).
     */
    public boolean isRemote() {
        return url != null && (url.regionMatches(true, 0, "http://", 0, 7)
                || url.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * The track has a source outside the app that can be downloaded and kept offline.
     */
    public boolean hasSource() {
        // For example, a STREAM or REMOTE item with a non-empty URL qualifies; an asset never
        // does, whatever its URL.
        return source != Source.ASSET && url != null && url.length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR: url, title, description, artist,
        // album, year, then the source name.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null, which gives REMOTE for the moment; the real source is
            // read last and replaces it by name through valueOf.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
