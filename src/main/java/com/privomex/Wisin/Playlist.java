/*
 * Keeps an ordered list of AudioItems and one selected index, which advance, previous and shuffle
 * move under the repeat mode. Builder assembles a playlist, either from resource arrays or by
 * fetching RSS feeds for "podcast" entries. It keeps a volatile load state so that another thread
 * can cancel, and build copies its fields and items into a new Playlist. PlaylistLoader turns a
 * playlist into a timestamped JSON file and back, and has its own cancellable state. CANCELLED is
 * final in both state machines, and in Builder FAILED is final too.
 */
package com.privomex.Wisin;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the selected track and the shuffle and repeat modes.
 * Screens build it with a Builder; the playlist managers expand it with a Builder and load and
 * save it with a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** The screens cycle OFF, ONE_TRACK, ALL_TRACKS. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: the player moves on by itself when a track ends. */
    public enum PlaylistMode { AUTOMATIC }

    /** Why the selection moves on: the user asked for the next track, or a track has ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * The id drives isSameAs and folder. Two playlists with null ids are never the same.
     */
    public String id, name;
    /** Asset folder: the id's part before its first '/'. Bundled files are folder + "/" + url. */
    public String folder;
    /** Carried over when the managers expand the playlist. */
    public String description, metadata, options, extras;
    public String ownerClass;
    public PlaylistMode mode = PlaylistMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * It starts as Stopped and is saved neither by toJson nor by fromJson.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Items are added only while a Builder or a PlaylistLoader is creating the playlist, and
     * shuffle reorders them.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * It is either -1 or an index into items. Every method that sets it keeps it in range.
     */
    private int currentIndex = -1;

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        // A limit of 2 keeps only the part before the first '/': "music/rock" gives "music", and
        // an id without '/' is its own folder. A null id gives "".
        folder = id != null ? id.split("/", 2)[0] : "";
    }

    /**
     * True when the screen's arrays name an entry that expansion replaces with its episodes
     * (type "podcast"). Such a playlist is loaded or expanded by the manager.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(trackFilesRes);
        // Stops at the end of the shorter array, so a type without a matching file is ignored. An
        // empty file name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("podcast".equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screens before they compare the service's playlist with theirs. matches reads
     * only identity and isSameAs only ids, so there is nothing to prepare.
     */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when no track is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range clears the selection (-1). */
    public void setCurrentIndex(int index) {
        // For example, 5 on a three-track list gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 if absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem.isSameAs. When the list holds duplicates, the first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 if absent. */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches. The comparison is exact and case-sensitive.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** The index holds a track with something to play. */
    public boolean canPlay(int index) {
        AudioItem item = getItem(index);
        return item != null && item.url != null && item.url.length() > 0;
    }

    /**
     * Selects the track before the current one. Before the first track ALL_TRACKS wraps to the
     * last; otherwise the first track stays selected. Returns whether there is a track to play.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With three tracks under ALL_TRACKS, index 0 becomes 2. Under OFF or ONE_TRACK it stays
        // 0. With no selection (-1), the else branch selects 0.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (currentIndex == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
        // Always true for a non-empty list, even when the selection did not move.
        return true;
    }

    /**
     * Selects the track to play next and returns whether there is one. With no selection it is
     * the first track. When a track has ended (COMPLETED), ONE_TRACK keeps the same track. After
     * the last track ALL_TRACKS wraps to the first; otherwise false is returned and the last track
     * stays selected.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex < 0) {
            currentIndex = 0;
        } else if (reason != AdvanceReason.COMPLETED || repeatMode != RepeatMode.ONE_TRACK) {
            // With three tracks at index 2: ALL_TRACKS gives 0. OFF returns false and keeps 2, and
            // so does ONE_TRACK on a MANUAL advance.
            if (currentIndex + 1 < items.size()) {
                currentIndex++;
            } else if (repeatMode == RepeatMode.ALL_TRACKS) {
                currentIndex = 0;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the tracks in a random order. The selected track stays selected at its new position.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // Only the order changes; shuffleMode is left as it is.
        Collections.shuffle(items);
        // The selected track is looked up again because its position changed. indexOf finds the
        // first element equal to it.
        currentIndex = current != null ? items.indexOf(current) : -1;
    }

    /** Same tracks in the same order. */
    public boolean hasSameOrderAs(Playlist other) {
        if (other == this) {
            return true;
        }
        // Lists of different sizes differ at once. Otherwise the tracks are compared pair by pair
        // with isSameAs.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist (same id), whatever its tracks. The argument may be null. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Only the same list object; a refreshed copy with the same id and tracks does not match. */
    public boolean matches(Object other) {
        return other == this;
    }

    /**
     * Builds a playlist: from a screen's resource arrays (withResources), or by expanding arrays
     * whose "podcast" entries are fetched and replaced by their episodes (addTracks, on a worker
     * thread). cancel() may be called from another thread while addTracks or build runs.
     */
    public static class Builder {
        /** Becomes the playlist id. */
        String key, name;
        /**
         * These fields are package-visible, so code in the package sets them directly before
         * build. build copies each one into the playlist.
         */
        String description, metadata, options, extras, ownerClass;
        PlaylistMode mode = PlaylistMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, so that a cancel from another thread is seen by the loops in addTracks and
         * addEpisodes. They check it before each entry and before each XML event.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /** For a screen; ownerClass starts as the context's class. */
        public Builder(Context context) {
            // key and name stay null, so the built playlist has a null id and the folder "".
            ownerClass = context.getClass().getName();
        }

        public Builder(String id, String name) {
            key = id;
            this.name = name;
        }

        /** Adds the arrays' entries as they are, without fetching anything. */
        public Builder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The files array sets the count. Shorter titles, descriptions or types arrays give ""
            // for their missing entries.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            return this;
        }

        /**
         * Adds the entries, each "podcast" entry replaced by the episodes of its feed as "remote"
         * tracks. A feed that cannot be read fails the build.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Does nothing if the builder is already cancelled or failed. From any other state,
            // DONE included, it runs again and appends more tracks.
            if (moveTo(PlaylistLoader.LoadState.RUNNING)) {
                try {
                    // A cancel stops the loop before the next entry. Entries already added stay in
                    // the builder.
                    for (int i = 0; i < files.length && !isCancelled(); i++) {
                        // The type is read through at, so a short types array makes the remaining
                        // entries plain tracks.
                        if ("podcast".equals(at(trackTypes, i))) {
                            addEpisodes(files[i]);
                        } else {
                            items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
                        }
                    }
                } catch (IOException | XmlPullParserException e) {
                    // A failed feed ends the loop at that entry, so the later entries are not
                    // added and build returns null.
                    e.printStackTrace();
                    // moveTo leaves a builder that was cancelled first as cancelled, not failed.
                    moveTo(PlaylistLoader.LoadState.FAILED);
                }
            }
            return this;
        }

        /** Null when cancelled or when addTracks failed. */
        public Playlist build() {
            // A cancel that arrives after this check is caught by moveTo(DONE) below, which then
            // returns null.
            if (state == PlaylistLoader.LoadState.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(key, name);
            playlist.description = description;
            playlist.metadata = metadata;
            playlist.options = options;
            playlist.extras = extras;
            playlist.ownerClass = ownerClass;
            playlist.mode = mode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The items go into the playlist's own list, so later additions to the builder do not
            // reach a playlist already built.
            playlist.items.addAll(items);
            return moveTo(PlaylistLoader.LoadState.DONE) ? playlist : null;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isDone() {
            return state == PlaylistLoader.LoadState.DONE;
        }

        /** A cancelled or failed builder keeps that state. */
        private boolean moveTo(PlaylistLoader.LoadState next) {
            // Any other state, DONE included, can move to next.
            if (state == PlaylistLoader.LoadState.CANCELLED || state == PlaylistLoader.LoadState.FAILED) {
                return false;
            }
            state = next;
            return true;
        }

        private static String at(String[] values, int index) {
            // Missing or short arrays give "" instead of throwing: at({"a"}, 3) is "".
            return values != null && index < values.length ? values[index] : "";
        }

        /** Reads an RSS feed: each item with an enclosure becomes a track. */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding makes the parser work out the encoding from the document itself.
                parser.setInput(in, null);
                boolean inItem = false;
                String url = null, title = null, description = null;
                // Stops at the end of the document or on a cancel, which is checked before each
                // event. A cancel drops the rest of the feed, but items already added stay.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    // getName is null for text events, so those events match no branch.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            inItem = true;
                            // Each new item clears the three values, so an item without an
                            // enclosure does not take the URL of the one before it.
                            url = title = description = null;
                        } else if (inItem && "enclosure".equals(tag)) {
                            // The last enclosure in an item wins. Titles and descriptions outside
                            // an item, such as the channel's, are ignored because inItem is false.
                            url = parser.getAttributeValue(null, "url");
                        } else if (inItem && "title".equals(tag)) {
                            // nextText leaves the parser on the title's END_TAG, so the loop's
                            // next() carries on after it.
                            title = parser.nextText().trim();
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText().trim();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        if (url != null && url.length() > 0) {
                            items.add(new AudioItem(url, title, description, "remote"));
                        }
                    }
                }
            } finally {
                // Runs even when reading or parsing throws. The exception still reaches addTracks.
                connection.disconnect();
            }
        }
    }

    /**
     * Reads (PlaylistLoader()) or writes (PlaylistLoader(playlist)) a playlist file, a JSON
     * document in the app's private files. One instance serves one operation.
     */
    public static class PlaylistLoader {

        /**
         * Builder uses these states as well.
         */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set by the worker; another thread stops a load by setting CANCELLED. */
        volatile LoadState state = LoadState.PENDING;
        /** When the file read by load was saved (ms). */
        long timestamp;
        /**
         * Set by the constructor for a save, or by a load whose parse succeeds.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that is not a playlist
         * fails the load without throwing (hasFailed).
         */
        public void load(Context context, String filename) throws IOException {
            // Returns quietly when already cancelled, and leaves playlist and timestamp as they
            // were.
            if (!moveTo(LoadState.RUNNING)) {
                return;
            }
            StringBuilder text = new StringBuilder();
            try {
                // openFileInput throws FileNotFoundException, an IOException, when the file is
                // absent. The catch below marks the load FAILED and rethrows, unless it was
                // cancelled.
                Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    // The cancel check comes before each read, so a cancel stops reading at the
                    // next buffer.
                    for (int n; !isCancelled() && (n = reader.read(buffer)) != -1; ) {
                        text.append(buffer, 0, n);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            }
            // A cancel during reading skips parsing. The state stays CANCELLED and playlist keeps
            // its earlier value.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // A missing timestamp throws JSONException and fails the load. timestamp is set
                // before fromJson, so a failure inside fromJson leaves timestamp set but playlist
                // unchanged.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                // If a cancel arrived while parsing, playlist is already set but the state stays
                // CANCELLED.
                moveTo(LoadState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                moveTo(LoadState.FAILED);
            }
        }

        /** The playlist load has read, or null. */
        public Playlist read(Context context) {
            // Null before a load and after a load that did not parse. For a loader built with a
            // playlist, it is that playlist.
            return playlist;
        }

        /** Writes the playlist with the time of saving. A save is not stopped by a cancel. */
        public void save(Context context, String filename) throws IOException {
            // The result is ignored, so a cancelled loader still writes the file, and its state
            // then stays CANCELLED throughout.
            moveTo(LoadState.RUNNING);
            try {
                // The whole document is built and encoded before the file is opened, so a
                // JSONException leaves any existing file as it was.
                byte[] bytes = toJson(playlist, System.currentTimeMillis()).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                moveTo(LoadState.DONE);
            } catch (JSONException e) {
                moveTo(LoadState.FAILED);
                // Wrapped so that callers handle only IOException.
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        /** A cancelled loader stays cancelled. */
        private boolean moveTo(LoadState next) {
            // Unlike the Builder's moveTo, this one does not keep FAILED: a failed loader can be
            // run again.
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json drops a key whose value is put as null, so null fields are left out of the
            // file and come back as null through optString.
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("metadata", playlist.metadata);
            json.put("options", playlist.options);
            json.put("extras", playlist.extras);
            json.put("ownerClass", playlist.ownerClass);
            json.put("mode", playlist.mode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // Saved as it is. fromJson checks it against the loaded items.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("url", item.url);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                // Enums are stored by name, so renaming a constant makes files written before the
                // rename fail to load.
                track.put("source", item.source.name());
                items.put(track);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // Absent keys become null. The constructor derives folder from id, and the saved
            // folder replaces it when present.
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null));
            playlist.folder = json.optString("folder", playlist.folder);
            playlist.description = json.optString("description", null);
            playlist.metadata = json.optString("metadata", null);
            playlist.options = json.optString("options", null);
            playlist.extras = json.optString("extras", null);
            playlist.ownerClass = json.optString("ownerClass", null);
            // These keys are required: getString throws JSONException when one is absent, which
            // fails the load.
            playlist.mode = PlaylistMode.valueOf(json.getString("mode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject track = items.getJSONObject(i);
                // Each track needs a url, and a missing one throws JSONException. The type is
                // passed as null, and the source is read from the file below.
                AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
                        track.optString("description", null), null);
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                item.source = AudioItem.Source.valueOf(track.getString("source"));
                playlist.items.add(item);
            }
            // Goes through setCurrentIndex, so an index beyond the loaded items becomes -1: a
            // saved 4 with three items gives no selection.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
