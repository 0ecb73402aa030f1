/*
 * Holds an ordered list of AudioItems with a current index and repeat and shuffle modes, guarded
 * by the Playlist's own lock, and moves the index as tracks are skipped or end. PlaylistBuilder
 * fills a Playlist directly from resource arrays, Expander builds one on a worker thread and
 * replaces each M3U entry with the tracks fetched from it, and Loader writes a Playlist to JSON in
 * app storage and reads it back. The builders and Expander call the package-private add(), and
 * Loader reads the private list under the same lock the synchronized methods use.
 */
package com.Welvotec.myapp;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current index and play modes. Each track comes from four
 * parallel string arrays (files, titles, descriptions, types); the type is "asset" (a file in the
 * playlist's asset folder), "remote" (a file on the web), "stream" (a live stream) or "playlist"
 * (an M3U list on the web, which Expander replaces by its entries).
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadTrigger { AUTOMATIC }

    /** MANUAL: the user skips; AUTOMATIC: the track has ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * Only these two type values change behavior; any other type, "asset" and "remote" included,
     * becomes a FILE item.
     */
    static final String TYPE_STREAM = "stream";
    static final String TYPE_PLAYLIST = "playlist";

    public String id;
    public String name;
    /** The asset folder of the "asset" tracks. */
    public String folder;
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    public String created;
    public String version;
    public String metadata;
    /**
     * volatile so a mode set from another thread is seen by the next advance() or
     * moveToPrevious().
     */
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 until a valid index is set; getCurrentItem() then returns null.
     */
    private int currentIndex = -1;

    /**
     * True when an entry of the given arrays must be expanded, so the playlist comes from the
     * playlist manager rather than straight from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesId);
        String[] files = res.getStringArray(trackFilesId);
        // Only indices present in both arrays are checked, and a "playlist" type with an empty
        // file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen compares its playlist with the service's; there is nothing to bring
     * up to date first.
     */
    public static void checkState() {
    }

    /** The same playlist: the same id, whichever copy. Null-safe. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids are never the same.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** This very object. */
    public boolean matches(Object other) {
        return other == this;
    }

    /** The same tracks in the same order. */
    public boolean containsSameItems(Playlist other) {
        // Sizes are compared first so the loop never indexes past either list; the first differing
        // pair ends it.
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(getItem(i), other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list is ignored. */
    public synchronized void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public synchronized boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public synchronized boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    /** Null for an index outside the list. */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** -1 when the track is not in the list. */
    public synchronized int indexOf(AudioItem item) {
        // Matches by AudioItem.isSameTrack and returns the first hit, so with duplicates the
        // lowest index wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match on the uri, first match wins; a null argument finds nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public synchronized void shuffle() {
        AudioItem current = getCurrentItem();
        // The current item is looked up again after shuffling, e.g. an item at 2 that lands at 5
        // leaves currentIndex 5; with no current item it stays -1.
        Collections.shuffle(items);
        currentIndex = items.indexOf(current);
    }

    /** Steps back; before the first track, ALL_TRACKS goes to the last one. */
    public synchronized void moveToPrevious() {
        if (items.isEmpty()) {
            return;
        }
        // Example: with three tracks at index 0, ALL_TRACKS goes to 2 and the other modes stay at
        // 0; an index of -1 takes the same branch.
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
    }

    /**
     * Moves to the track to play next and tells whether there is one. A track that ends keeps its
     * place under ONE_TRACK; past the last track, OFF stops there, the other modes start again from
     * the first, reshuffled under SHUFFLE.
     */
    public synchronized boolean advance(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        // Only an automatic advance repeats one track; a manual skip under ONE_TRACK moves on and
        // wraps past the end like ALL_TRACKS.
        if ((type == AdvanceType.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) &&
            isValidIndex(currentIndex)) {
            return true;
        }
        // With currentIndex -1 this starts at the first track. Example: three tracks at index 2
        // under OFF return false and stay at 2; under ALL_TRACKS the index becomes 0.
        int next = currentIndex + 1;
        if (next >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Reshuffling at the wrap gives each full pass a new order; the index is then set to
            // 0, so the old current item is not followed.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                Collections.shuffle(items);
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Package-private, so only the builders and the loader fill the list; the item is taken as
     * given, duplicates included.
     */
    synchronized void add(AudioItem item) {
        items.add(item);
    }

    static AudioItem newItem(String file, String title, String description, String type) {
        // Any type other than TYPE_STREAM, null included, becomes FILE.
        return new AudioItem(file, title, description,
            TYPE_STREAM.equals(type) ? PlaybackType.STREAM : PlaybackType.FILE);
    }

    private static String entry(String[] values, int i) {
        // Gives "" for a null or short array, so titles, descriptions or types shorter than files
        // never throw.
        return ((values != null) && (i < values.length)) ? values[i] : "";
    }

    /**
     * Builds a screen's playlist straight from its arrays. Its name is the storage key the screen
     * gives, which is also the playlist's id and asset folder. Without tracks it is the shell that
     * the playlist manager expands.
     */
    public static class PlaylistBuilder {
        public String name;
        public LoadTrigger loadTrigger = LoadTrigger.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder addTracks(Context context, int filesId, int titlesId,
                                         int descriptionsId, int typesId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] types = res.getStringArray(typesId);
            // files decides the track count; extra entries in the other arrays are ignored and
            // missing ones read as "".
            for (int i = 0; i < files.length; i++) {
                tracks.add(newItem(files[i], entry(titles, i), entry(descriptions, i),
                    entry(types, i)));
            }
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = name;
            p.name = name;
            p.folder = name;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            for (AudioItem item : tracks) {
                p.add(item);
            }
            // Runs after all tracks are added; currentIndex is still -1 here, so it stays -1.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }

    /**
     * Builds the full playlist from the arrays on the playlist manager's worker thread: a
     * "playlist" entry is fetched and replaced by the tracks it lists, every other entry is kept.
     * cancel() may be called from another thread.
     */
    public static class Expander {
        public String description;
        public String author;
        public String category;
        public String imageUrl;
        public String created;
        public String version;
        public String metadata;
        private final String id;
        private final String name;
        private String[] files, titles, descriptions, types;
        /**
         * volatile so cancel() from another thread is seen by build(), and the state getters see
         * build()'s progress.
         */
        private volatile boolean started, finished, cancelled;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions,
                                  String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** Null when an entry cannot be fetched or the expansion is cancelled. */
        public Playlist build() {
            // Set before any work, so isPending() turns false and isRunning() stays true for the
            // whole build.
            started = true;
            try {
                Playlist p = new Playlist();
                p.id = id;
                p.name = name;
                p.folder = name;
                p.description = description;
                p.author = author;
                p.category = category;
                p.imageUrl = imageUrl;
                p.created = created;
                p.version = version;
                p.metadata = metadata;
                for (int i = 0; (files != null) && (i < files.length); i++) {
                    // Cancellation is checked before each entry, on every M3U line in addEntries
                    // and once more at the end, so a cancel at any point gives null instead of a
                    // partial playlist.
                    if (cancelled) {
                        return null;
                    }
                    if (TYPE_PLAYLIST.equals(entry(types, i))) {
                        // The entry's description goes to every track of the list; the entry's own
                        // title is not used.
                        addEntries(p, files[i], entry(descriptions, i));
                    } else {
                        p.add(newItem(files[i], entry(titles, i), entry(descriptions, i),
                            entry(types, i)));
                    }
                }
                return cancelled ? null : p;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                finished = true;
            }
        }

        /**
         * Reads an M3U list: "#EXTINF:seconds,title" names the next address, and a length below 0
         * marks a live stream. Addresses are taken relative to the list's own.
         */
        private void addEntries(Playlist p, String listUrl, String description)
            throws IOException {
            // Relative addresses resolve against this URL, so "b.mp3" lands in the list's own
            // folder.
            URL base = new URL(listUrl);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try {
                // Only status 200 is accepted here, unlike FileDownloader, which takes any 2xx.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(listUrl + ": HTTP " + connection.getResponseCode());
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8));
                String line, title = "";
                boolean live = false;
                while (((line = in.readLine()) != null) && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:-1,Radio" gives length "-1", so live, and title
                        // "Radio"; without a comma the whole rest is the length and the title is
                        // empty.
                        String length = line.substring(8, (comma < 0) ? line.length() : comma);
                        live = length.trim().startsWith("-");
                        title = (comma < 0) ? "" : line.substring(comma + 1).trim();
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        // A malformed address throws MalformedURLException, an IOException, which
                        // makes build() return null.
                        p.add(new AudioItem(new URL(base, line).toString(), title, description,
                            live ? PlaybackType.STREAM : PlaybackType.FILE));
                        title = "";
                        live = false;
                    }
                }
            } finally {
                // Disconnects whether the list was read fully, failed or was cancelled.
                connection.disconnect();
            }
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Saves a playlist to an app-private JSON file with the time of saving, and loads it back.
     * stopMode may be set from another thread to cancel.
     */
    public static class Loader {
        public enum StopMode { NONE, CANCEL }

        /**
         * Checked between reads in load() and before writing in save(); the loader itself never
         * resets it.
         */
        public volatile StopMode stopMode = StopMode.NONE;
        /** When the loaded copy was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private volatile boolean loading, saving;
        /**
         * Set only by a JSON error in load(); nothing in the loader clears it.
         */
        private boolean error;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is no playlist sets the error.
         */
        public void load(Context context, String fileName) throws IOException {
            // loading stays true for the whole read and parse, even when it throws.
            loading = true;
            try {
                StringBuilder text = new StringBuilder();
                Reader in = new InputStreamReader(context.openFileInput(fileName),
                    StandardCharsets.UTF_8);
                try {
                    char[] buffer = new char[4096];
                    // A cancel between reads stops reading, and the check below then skips
                    // parsing, so a cancelled load leaves the previous playlist and timestamp as
                    // they were.
                    for (int n; ((n = in.read(buffer)) > 0) && !isCancelled(); ) {
                        text.append(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    fromJson(new JSONObject(text.toString()));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                error = true;
            } finally {
                loading = false;
            }
        }

        /** Writes nothing once cancelled. */
        public void save(Context context, String fileName) throws IOException {
            saving = true;
            try {
                // The JSON is built before the cancel check, so toJson() updates timestamp even
                // for a save that writes nothing.
                String text = toJson().toString();
                if (isCancelled()) {
                    return;
                }
                Writer out = new OutputStreamWriter(
                    context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8);
                try {
                    out.write(text);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException, so callers handle one exception type.
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        /**
         * The playlist given to the constructor or set by the last successful load; null if
         * neither.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        public boolean isCancelled() {
            return stopMode == StopMode.CANCEL;
        }

        public boolean hasError() {
            return error;
        }

        private JSONObject toJson() throws JSONException {
            Playlist p = playlist;
            // The save time is taken here, so timestamp always holds the time of the latest
            // toJson().
            timestamp = System.currentTimeMillis();
            JSONObject o = new JSONObject();
            o.put("timestamp", timestamp);
            // put() with a null value leaves the key out, which is why fromJson reads these fields
            // with optString(..., null).
            o.put("id", p.id).put("name", p.name).put("folder", p.folder);
            o.put("description", p.description).put("author", p.author);
            o.put("category", p.category).put("imageUrl", p.imageUrl);
            o.put("created", p.created).put("version", p.version).put("metadata", p.metadata);
            o.put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name());
            JSONArray tracks = new JSONArray();
            // Locks the playlist so the saved index and items match what its synchronized methods
            // see, with no change between reading the one and the other.
            synchronized (p) {
                o.put("currentIndex", p.currentIndex);
                for (AudioItem item : p.items) {
                    // Artist, album and year are saved too; a null among them drops its key.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description)
                        .put("playbackType", item.playbackType.name())
                        .put("artist", item.artist).put("album", item.album)
                        .put("year", item.year));
                }
            }
            return o.put("tracks", tracks);
        }

        private void fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            // timestamp is required; getLong throws JSONException when it is missing.
            timestamp = o.getLong("timestamp");
            p.id = o.optString("id", null);
            p.name = o.optString("name", null);
            p.folder = o.optString("folder", null);
            p.description = o.optString("description", null);
            p.author = o.optString("author", null);
            p.category = o.optString("category", null);
            p.imageUrl = o.optString("imageUrl", null);
            p.created = o.optString("created", null);
            p.version = o.optString("version", null);
            p.metadata = o.optString("metadata", null);
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            JSONArray tracks = o.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                // Title, description, artist, album and year fall back to "" through optString,
                // unlike the playlist fields, which come back null.
                AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"),
                    t.optString("description"), PlaybackType.valueOf(t.getString("playbackType")));
                item.artist = t.optString("artist");
                item.album = t.optString("album");
                item.year = t.optString("year");
                p.add(item);
            }
            // Set after all tracks are added so the saved index passes the range check; -1 or an
            // index past the list leaves currentIndex at -1.
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            // Assigned last, so a parse error partway leaves the previous playlist in place.
            playlist = p;
        }
    }
}
