/*
 * Models a screen's track list with its current index, shuffle order and repeat mode; next and
 * previous both move through step over playOrder. PlaylistExpander builds instances from parallel
 * string arrays. PlaylistStorage converts them to and from JSON: write serializes the fields, read
 * parses a private file into json, and the storage constructor rebuilds a Playlist from that json.
 * read therefore has to end DONE before that constructor runs.
 */
package com.talvibex.aghani.annasr;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its play position and its shuffle and repeat modes. Two
 * instances with the same id are the same playlist (isSameAs), whichever of them is newer.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** How a playlist gets its tracks: expanded from the screen's resource arrays. */
    public enum ExpandMode {
        AUTOMATIC
    }

    /** Why the player moves on: the listener asked, or the track ended by itself. */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * isSameAs compares this id. The expander sets it to playlistPath when no id was given.
     */
    String id;
    String name;
    /** Where the track list came from: the playlist path it was expanded for. */
    String source;
    /** The asset folder that ASSET tracks are read from. */
    String folder;
    /** The screen that shows this playlist; the now-playing notification opens it. */
    String activityClassName;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    ExpandMode expansion = ExpandMode.AUTOMATIC;
    /** The current track's index, -1 for none. */
    int position = -1;
    /**
     * Filled by the expander or by the storage constructor. position and shuffleOrder hold indexes
     * into this list.
     */
    List<AudioItem> items = new ArrayList<>();
    /** While shuffling, the order the indexes are played in. */
    List<Integer> shuffleOrder;
    /**
     * Starts Stopped and is neither written nor read by PlaylistStorage, so a restored playlist
     * always starts Stopped.
     */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * These four JSON objects are shared by reference from the expander and written as they are. A
     * null one leaves no key, because JSONObject.put with a null value removes the key;
     * optJSONObject then reads it back as null.
     */
    JSONObject attributes;
    JSONObject options;
    JSONObject settings;
    JSONObject metadata;

    /**
     * Package-private so that the expander can create empty playlists and fill in their fields.
     */
    Playlist() {
    }

    /** The playlist that storage has read. */
    public Playlist(PlaylistStorage storage, Context context) throws IOException {
        try {
            // json is set only by a successful read; before that it is null and the first
            // getString throws NullPointerException.
            JSONObject json = storage.json;
            id = json.getString("id");
            // Fields written from null leave no key, so optString falls back to null and these
            // fields stay null across a save and load.
            name = json.optString("name", null);
            source = json.optString("source", null);
            folder = json.optString("folder", null);
            activityClassName = json.optString("activityClassName", null);
            // valueOf throws IllegalArgumentException on an unknown name; the catch below turns
            // that, like a missing required key, into IOException.
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            expansion = ExpandMode.valueOf(json.getString("expansion"));
            position = json.getInt("position");
            attributes = json.optJSONObject("attributes");
            options = json.optJSONObject("options");
            settings = json.optJSONObject("settings");
            metadata = json.optJSONObject("metadata");
            // The key is present only when a shuffle order was saved. Without it the field stays
            // null, and playOrder builds a new order when it is first needed.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.getString("title"), t.getString("uri"),
                        t.getString("description"), AudioItem.Type.valueOf(t.getString("type")));
                // Every track needs all seven keys as strings; one missing key makes the whole
                // playlist unreadable.
                item.artist = t.getString("artist");
                item.album = t.getString("album");
                item.year = t.getString("year");
                items.add(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Both JSON and enum-name failures surface as one IOException type, with the cause
            // attached.
            throw new IOException("Unreadable playlist", e);
        }
    }

    /**
     * The app expands its playlist through the manager and keeps it in a file, which needs its
     * private files folder; without one the screen builds the list directly.
     */
    public static boolean isExpandable(Context context) {
        // The folder has to exist and be writable, not merely be returned.
        File dir = context.getFilesDir();
        return dir != null && dir.isDirectory() && dir.canWrite();
    }

    /**
     * Callers compare playlists field by field right after this; every field is a plain value or
     * a list of them, so there is nothing to bring up to date first.
     */
    static void verify() {
    }

    public boolean isSameAs(Playlist other) {
        // A null id matches nothing, not even another null id, so a playlist built with neither id
        // nor path is never the same as any other.
        return other != null && id != null && id.equals(other.id);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null instead of throwing for any out-of-range index, including the -1 of no
        // current track.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return position;
    }

    public void setCurrentIndex(int index) {
        // The index is stored unchecked. An out-of-range value makes getCurrentItem return null,
        // and step then treats the list as having no current track.
        position = index;
    }

    public boolean isCurrent(int index) {
        return index == position;
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    /** A new random order over the items, kept in shuffleOrder. */
    public void shuffle() {
        // Rebuilt from 0..size-1 each time, so the order holds every index exactly once; the
        // current track is not moved to the front.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /** The indexes in play order: the shuffle order while shuffling, otherwise 0, 1, 2, ... */
    private List<Integer> playOrder() {
        // A fresh list is built on every call, so the sequential order always matches the current
        // item count.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                order.add(i);
            }
            return order;
        }
        // An order whose size no longer matches the items is replaced. One of the right size is
        // reused, so successive next calls follow the same shuffle.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * Moves to the next track in play order and returns true, or returns false and stays where
     * it is. A track that ended by itself under ONE_TRACK is played again; past the last track
     * ALL_TRACKS wraps to the first and otherwise play stops.
     */
    public boolean next(AdvanceReason reason) {
        // An empty list never moves, which also keeps step away from its modulo by zero.
        if (items.isEmpty()) {
            return false;
        }
        // Only a TRACK_ENDED advance repeats, and only with a valid current track: position stays
        // the same and true tells the caller to play it again. A MANUAL next under ONE_TRACK moves
        // on as under OFF.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(position)) {
            return true;
        }
        return step(1);
    }

    /** Moves to the previous track in play order; before the first, ALL_TRACKS wraps to the last. */
    public boolean previous() {
        // There is no ONE_TRACK check here, so previous always moves or wraps.
        return !items.isEmpty() && step(-1);
    }

    private boolean step(int direction) {
        List<Integer> order = playOrder();
        // This is the current index's place in play order. It is -1 when position is -1 or is not
        // in the order.
        int at = order.indexOf(position);
        // With no current track, moving forward starts at the first entry of the order and moving
        // back starts at the last. Example: with order [2,0,1] and position 0, at is 1, so
        // direction 1 gives to 2 and position becomes 1.
        int to = at == -1 ? (direction > 0 ? 0 : order.size() - 1) : at + direction;
        if (to < 0 || to >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps in both directions. With 3 items, to 3 becomes 0 and to -1 becomes (-1+3)%3 =
            // 2; adding the size first keeps the remainder non-negative.
            to = (to + order.size()) % order.size();
        }
        position = order.get(to);
        return true;
    }

    /**
     * Makes a playlist from a screen's track arrays: the screen's builder (its context, then
     * playlistPath, the modes and activityClassName, setTracks, build) and the playlist
     * manager's expander (id and name, expand, toPlaylist) are the same code.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            PENDING,
            RUNNING,
            EXPANDED,
            CANCELLED
        }

        /**
         * volatile so that a cancel from another thread is seen by expand between items and by
         * toPlaylist.
         */
        volatile ExpandState state = ExpandState.PENDING;
        String id;
        String name;
        /**
         * Becomes the id when none was given, and both the source and the folder of the built
         * playlist.
         */
        String playlistPath;
        String activityClassName;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        JSONObject attributes;
        JSONObject options;
        JSONObject settings;
        JSONObject metadata;
        /**
         * Cleared on every expand. toPlaylist copies these references into the playlist's own
         * list, so a later expand does not change a playlist already built.
         */
        private final List<AudioItem> items = new ArrayList<>();

        /** The screen's builder: the playlist takes the screen's title as its name. */
        public PlaylistExpander(Context context) {
            // Only an Activity has a title; with any other context the name stays null.
            if (context instanceof Activity) {
                name = String.valueOf(((Activity) context).getTitle());
            }
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Drops expand's return value; a cancel during it leaves only the items added so far.
            expand(files, titles, descriptions, types);
        }

        /**
         * One item per file, with the title, description and type at the same index; a cancel
         * stops it between items.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // This overwrites a cancel made before the call, so only a cancel that arrives during
            // the loop stops it.
            state = ExpandState.RUNNING;
            items.clear();
            // All four arrays are read at the same index, so the other three must be at least as
            // long as files. An unknown type name makes valueOf throw IllegalArgumentException.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    // Returns with a partial list and state still CANCELLED, which makes
                    // toPlaylist return null.
                    return this;
                }
                items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            state = ExpandState.EXPANDED;
            return this;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        public Playlist build() {
            return toPlaylist();
        }

        /** The playlist's id is its path when none was given; null once cancelled. */
        public Playlist toPlaylist() {
            // A cancel at any time before this call, even after expanding finished, yields null.
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            // Example: with no id and playlistPath "x", the id is "x", so two builds for the same
            // path are isSameAs each other.
            playlist.id = id != null ? id : playlistPath;
            playlist.name = name;
            playlist.source = playlistPath;
            playlist.folder = playlistPath;
            playlist.activityClassName = activityClassName;
            playlist.expansion = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.attributes = attributes;
            playlist.options = options;
            playlist.settings = settings;
            playlist.metadata = metadata;
            // Only the item list is copied; the items themselves and the JSON objects above are
            // shared with the expander.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /** Reads and writes a playlist as JSON with the time it was written. */
    public static class PlaylistStorage {

        public enum StorageState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * volatile so that a cancel set from another thread stops read between buffer reads.
         */
        volatile StorageState state = StorageState.PENDING;
        /** When the playlist was written, in milliseconds since the epoch. */
        long timestamp;
        /**
         * Only the one-argument constructor sets this, so write requires that constructor.
         */
        private Playlist playlist;
        /**
         * Set by a read that parsed the file, even one that then fails on the timestamp. The
         * Playlist storage constructor takes its fields from here.
         */
        JSONObject json;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        /**
         * Reads the app's private file name; a missing file throws FileNotFoundException, an
         * unreadable one ends FAILED.
         */
        public void read(Context context, String name) throws IOException {
            // A storage cancelled before the call reads nothing and leaves json as it was.
            if (isCancelled()) {
                return;
            }
            state = StorageState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput throws FileNotFoundException for a missing file; it propagates and the
            // state stays RUNNING.
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                // Stops early once cancelled; the check below then drops the partial bytes.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                // The whole file is decoded as UTF-8, matching write. A missing or non-numeric
                // timestamp ends FAILED, with json already holding the parsed object.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = StorageState.DONE;
            } catch (JSONException e) {
                state = StorageState.FAILED;
            }
        }

        /** Writes the playlist stamped with the current time. */
        public void write(DataOutputStream os) throws IOException {
            try {
                // The stamp is taken at write time and kept in timestamp, so a caller can compare
                // it with a later read's timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject out = new JSONObject();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("source", playlist.source);
                out.put("folder", playlist.folder);
                out.put("activityClassName", playlist.activityClassName);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("expansion", playlist.expansion.name());
                out.put("position", playlist.position);
                out.put("attributes", playlist.attributes);
                out.put("options", playlist.options);
                out.put("settings", playlist.settings);
                out.put("metadata", playlist.metadata);
                if (playlist.shuffleOrder != null) {
                    // Written only when a shuffle order exists; otherwise the loaded playlist's
                    // shuffleOrder stays null.
                    out.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("uri", item.uri)
                            .put("description", item.description).put("type", item.type.name()));
                }
                out.put("items", tracks);
                // Writes the JSON text's UTF-8 bytes with no length prefix or terminator, so read
                // can parse the file back only if it holds nothing else.
                os.write(out.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Wrapped so that write reports every failure as IOException.
                throw new IOException(e);
            }
        }
    }
}
