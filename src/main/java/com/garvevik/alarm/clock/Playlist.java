/*
 * Models a screen's list of audio items, with a cursor and play modes, and two helpers around it.
 * PlaylistExpander builds a Playlist from parallel string arrays and can be cancelled from another
 * thread between items. PlaylistStore writes a Playlist as JSON into the app's private files and
 * reads it back, and the Playlist(PlaylistStore, Context) constructor rebuilds the live object
 * from a loaded store. Both helpers keep a volatile state that their loops check before each item,
 * so a cancel leaves a partial result that the caller must detect.
 */
package com.garvevik.alarm.clock;

import android.content.Context;
import android.support.v4.util.ObjectsCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The sounds of a screen, with the current position and the play modes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum SourceType { MANUAL }

    public enum ChangeReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String title;
    public String description;
    public String folder;
    public String ownerClassName;
    public SourceType sourceType = SourceType.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistExpander.ExpandState expandState = PlaylistExpander.ExpandState.EXPANDABLE;
    public List<AudioItem> items = new ArrayList<>();
    public int queueState;
    public int flags;
    public Map<String, String> metadata;
    public Map<String, String> attributes;
    public Map<String, String> settings;
    /**
     * A value of -1 means nothing is selected, so next() from here goes to 0 and previous() goes
     * to the last item. The index is not kept in range when items is replaced or changed.
     */
    private int currentIndex = -1;

    /**
     * Leaves every field at its default; PlaylistExpander.build uses it and then fills the fields
     * in.
     */
    Playlist() {
    }

    /**
     * Rebuilds a saved playlist with its items, ids, position and modes.
     */
    public Playlist(PlaylistStore store, Context context) {
        id = store.id;
        name = store.name;
        title = store.title;
        description = store.description;
        folder = store.folder;
        ownerClassName = store.ownerClassName;
        sourceType = store.sourceType;
        shuffleMode = store.shuffleMode;
        repeatMode = store.repeatMode;
        expandState = store.expandState;
        // This is a new list, so later changes to the store's items do not reach this playlist,
        // though the AudioItem objects themselves are shared.
        items = new ArrayList<>(store.items);
        // The index is taken as saved, with no range check, so getCurrentItem() gives null for an
        // index that no longer fits.
        currentIndex = store.currentIndex;
    }

    /**
     * Whether the screen's playlist is expanded by the playlist manager (the playlist_expandable
     * setting) rather than built straight from the track arrays.
     */
    public static boolean isExpandable(Context context) {
        // Reads a boolean resource, so the answer can vary with resource qualifiers.
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Playlists share no state that needs setting up before they are compared.
     */
    public static void prepare() {
    }

    /**
     * Marks an expanded playlist as finished and returns it.
     */
    public Playlist complete() {
        // Only the flag changes; the items, the index and the modes stay as they were.
        expandState = PlaylistExpander.ExpandState.EXPANDED;
        return this;
    }

    public int size() {
        return items.size();
    }

    /**
     * The same playlist, perhaps another copy of it: same id, source and owner.
     */
    public boolean isSameAs(Playlist other) {
        // Items, name and title are not compared, and two null ids count as equal.
        return other != null && ObjectsCompat.equals(id, other.id)
                && ObjectsCompat.equals(sourceType, other.sourceType)
                && ObjectsCompat.equals(ownerClassName, other.ownerClassName);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex == index;
    }

    public AudioItem getItem(int index) {
        // An index out of range, including the starting -1, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next item. Past the last one it wraps to the first when the user asked for it
     * or all tracks repeat; otherwise it stays and returns false.
     */
    public boolean next(ChangeReason reason) {
        // An empty list never moves, so currentIndex keeps its old value, which may be -1.
        if (items.isEmpty()) {
            return false;
        }
        // With three items, index 1 goes to 2. At 2, a COMPLETED change with repeat OFF or
        // ONE_TRACK returns false and stays at 2, while a MANUAL change, or repeat ALL_TRACKS,
        // wraps to 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (reason == ChangeReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous item, wrapping from the first to the last.
     */
    public void previous() {
        if (!items.isEmpty()) {
            // With three items, 2 goes to 1, and 0 or -1 goes to 2; the repeat mode is not
            // consulted.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /**
     * Builds playlists; expand fills one from the track resource arrays and can be cancelled
     * from another thread.
     */
    public static class PlaylistExpander {

        public enum ExpandState { NOT_EXPANDABLE, EXPANDABLE, PENDING, RUNNING, EXPANDED, CANCELLED }

        public String id;
        public String name;
        public String ownerClassName;
        public SourceType sourceType = SourceType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Copied into the built playlist as its expandState; unlike state, nothing in this class
         * changes it during a run.
         */
        public ExpandState expandState = ExpandState.EXPANDABLE;
        public int flags;
        public Map<String, String> metadata;
        public Map<String, String> attributes;
        public Map<String, String> settings;
        /**
         * Volatile so that a cancel() on one thread is seen by the build loop on another. It
         * starts PENDING, then moves to RUNNING and then to EXPANDED or CANCELLED.
         */
        volatile ExpandState state = ExpandState.PENDING;
        /**
         * Parallel arrays in which entry i of each describes one track, so titles, descriptions
         * and types must be at least as long as files.
         */
        private String[] files, titles, descriptions, types;

        public PlaylistExpander(Context context) {
            // Only the owner is set, taken from the context's runtime class; id and name stay
            // null.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Keeps the array references without copying them, so later changes to the arrays show up
         * in the next build.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandState = expandState;
            playlist.flags = flags;
            // The maps are shared rather than copied, so a change to them through the playlist
            // also shows here.
            playlist.metadata = metadata;
            playlist.attributes = attributes;
            playlist.settings = settings;
            // Without tracks the playlist gets no items but still keeps every other field.
            if (files != null) {
                // The cancel check runs before each item, so a cancel partway through returns the
                // items added so far. A type string that is not an enum name makes valueOf throw
                // IllegalArgumentException.
                for (int i = 0; i < files.length && state != ExpandState.CANCELLED; i++) {
                    playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i],
                            AudioItem.TrackType.valueOf(types[i])));
                }
            }
            return playlist;
        }

        /**
         * Builds the playlist with one item for each entry of the arrays, which run in step. A
         * cancel stops it between items.
         */
        public Playlist expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before building, so a cancel() that came before this call is overwritten and has
            // no effect on this run.
            state = ExpandState.RUNNING;
            setTracks(files, titles, descriptions, types);
            Playlist playlist = build();
            // A cancel during build leaves state at CANCELLED and still returns the partial
            // playlist, so callers must check isCancelled().
            if (state == ExpandState.RUNNING) {
                state = ExpandState.EXPANDED;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * A playlist as saved in a JSON file of the app's files, with the time it was saved.
     */
    public static class PlaylistStore {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that package code can set CANCELLED from another thread while load() loops;
         * load() and save() set RUNNING first and then DONE or FAILED.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * Milliseconds since the epoch at the last save, written by save() and read back by
         * load().
         */
        long timestamp;
        String id, name, title, description, folder, ownerClassName;
        SourceType sourceType;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        PlaylistExpander.ExpandState expandState;
        List<AudioItem> items = new ArrayList<>();
        /**
         * Stays 0 with the no-argument constructor, just as the mode fields stay null until load()
         * fills them.
         */
        int currentIndex;

        public PlaylistStore() {
        }

        /**
         * Copies the item list itself, so later additions to the playlist leave the store
         * unchanged, though both hold the same AudioItem objects.
         */
        public PlaylistStore(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            title = playlist.title;
            description = playlist.description;
            folder = playlist.folder;
            ownerClassName = playlist.ownerClassName;
            sourceType = playlist.sourceType;
            shuffleMode = playlist.shuffleMode;
            repeatMode = playlist.repeatMode;
            expandState = playlist.expandState;
            items.addAll(playlist.items);
            currentIndex = playlist.currentIndex;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file does not exist, and IOException when it
         * cannot be read as a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // Fields are overwritten one at a time, so a failure partway through leaves the store
            // with a mix of old and new values.
            state = LoadState.RUNNING;
            String text;
            // openFileInput reads from the app's private files directory and throws
            // FileNotFoundException when the name is missing.
            try (InputStream in = context.openFileInput(filename)) {
                text = Streams.readText(in);
            }
            try {
                JSONObject json = new JSONObject(text);
                // Required keys use the get methods, which throw JSONException when a key is
                // absent. Optional text uses optString with a null fallback, which matches save(),
                // where putting null removes the key.
                timestamp = json.getLong("timestamp");
                id = json.optString("id", null);
                name = json.optString("name", null);
                title = json.optString("title", null);
                description = json.optString("description", null);
                folder = json.optString("folder", null);
                ownerClassName = json.optString("ownerClassName", null);
                sourceType = SourceType.valueOf(json.getString("sourceType"));
                shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // An enum name that no longer exists throws IllegalArgumentException, which is
                // caught below just like a JSON error.
                expandState = PlaylistExpander.ExpandState.valueOf(json.getString("expandState"));
                currentIndex = json.getInt("currentIndex");
                JSONArray array = json.getJSONArray("items");
                // Cleared first so that a reload replaces the items rather than appending to them.
                items.clear();
                // A cancel leaves the items read so far in place and state at CANCELLED.
                for (int i = 0; i < array.length() && state != LoadState.CANCELLED; i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("trackType")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            }
            // Only RUNNING becomes DONE, so a cancel during the loop still reaches the caller.
            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }

        /**
         * Writes the playlist, stamped with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // Set in memory before the JSON is built; load() reads it back as the save time.
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            try {
                json.put("timestamp", timestamp);
                json.put("id", id);
                json.put("name", name);
                json.put("title", title);
                json.put("description", description);
                json.put("folder", folder);
                json.put("ownerClassName", ownerClassName);
                // name() needs the three modes and expandState to be set; a store made with the
                // no-argument constructor has them null and throws NullPointerException here.
                json.put("sourceType", sourceType.name());
                json.put("shuffleMode", shuffleMode.name());
                json.put("repeatMode", repeatMode.name());
                json.put("expandState", expandState.name());
                json.put("currentIndex", currentIndex);
                JSONArray array = new JSONArray();
                // Each item becomes an object with the keys that load() reads; a null album,
                // artist or year is left out by put and comes back as null.
                for (AudioItem item : items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("trackType", item.trackType.name());
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    array.put(o);
                }
                json.put("items", array);
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of the same name, and try-with-resources
            // closes the writer even when the write fails.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE),
                    StandardCharsets.UTF_8)) {
                writer.write(json.toString());
            }
            // Unlike load(), there is no cancel check, so a save that starts always runs to the
            // end.
            state = LoadState.DONE;
        }
    }
}
