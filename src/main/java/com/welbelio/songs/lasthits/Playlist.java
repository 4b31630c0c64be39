/*
 * Keeps one screen's tracks, the current index and the shuffle and repeat modes, and works out
 * playback moves. next and previous walk the list from playOrder, which is natural order or
 * shuffleOrder, and update currentIndex. FileStore converts to and from the file's JSON:
 * FileStore(Playlist) snapshots the fields, write stamps and emits them, load reads them back, and
 * Playlist(FileStore, Context) rebuilds the playlist. Expander and PlaylistExpander assemble new
 * playlists from parallel track arrays through addTracks. Nothing locks, so callers stay on the
 * main thread.
 */
package com.welbelio.songs.lasthits;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the current one, and how playback moves through them. The screen and
 * AudioService share one instance, on the main thread.
 */
public class Playlist {

    public enum Mode { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why playback moves on: the user asked for it, or a track came to its end.
     */
    public enum Advance { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public PlaylistExpander.Source source;
    public String folder;
    public Mode mode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int options;
    public int version;
    public String comment;
    public String genre;
    public String extras;
    public String activityClassName;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Indices into items in shuffled play order; used only in SHUFFLE mode, and rebuilt by
     * playOrder whenever its size differs from items.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track. setCurrentIndex and the file constructor store any value
     * unchecked, so readers go through isValidIndex or getItem.
     */
    private int currentIndex = -1;

    /**
     * Leaves every field at its default for the builders below to fill in.
     */
    Playlist() {
    }

    /**
     * Rebuilds a playlist that the file store has read.
     */
    public Playlist(FileStore store, Context context) throws IOException {
        try {
            JSONObject json = store.json;
            // A null fallback makes absent keys read back as null, which is how FileStore leaves
            // null fields.
            id = json.optString("id", null);
            name = json.optString("name", null);
            // isNull is true for a missing key as well as an explicit null. An unknown enum name
            // throws IllegalArgumentException, which becomes IOException below.
            source = json.isNull("source") ? null : PlaylistExpander.Source.valueOf(json.getString("source"));
            folder = json.optString("folder", null);
            mode = json.isNull("mode") ? null : Mode.valueOf(json.getString("mode"));
            // These four keys are required; a missing one throws JSONException.
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            options = json.getInt("options");
            version = json.getInt("version");
            comment = json.optString("comment", null);
            genre = json.optString("genre", null);
            extras = json.optString("extras", null);
            activityClassName = json.optString("activityClassName", null);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // uri and type are required, title and description are optional, and the tag
                // fields default to null.
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"), AudioItem.Type.valueOf(o.getString("type")));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            array = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < array.length(); i++) {
                // Entries are not compared with items here; playOrder later checks only that the
                // counts match.
                shuffleOrder.add(array.getInt(i));
            }
            currentIndex = json.getInt("currentIndex");
            playerState = AudioService.State.valueOf(json.getString("playerState"));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Damaged playlist file", e);
        }
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Playlists are shared with AudioService without locking, so they are only touched on the
     * main thread.
     */
    public static void verify() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A playlist is used off the main thread");
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // An out-of-range index is never current; with no current track, isCurrent(-1) is false.
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * The key under which the cache map keeps a track's stored progress.
     */
    public String getKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : "";
    }

    /**
     * The same playlist, perhaps another instance of it: the ids match.
     */
    public boolean sameAs(Playlist other) {
        // A null id matches nothing, not even the same instance.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * A new random order of all tracks. The current track comes first, so the rest follow it.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf selects remove(Object), which removes the value currentIndex rather
            // than the element at that position. Example: four tracks, current 2: [3, 2, 0, 1]
            // becomes [3, 0, 1] and then [2, 3, 0, 1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        // The list is replaced, not edited, so a list returned by an earlier playOrder call keeps
        // its old order.
        shuffleOrder = order;
    }

    /**
     * Moves to the track after the current one and returns its index, or -1 when there is none and
     * the current index stays. At a track's end ONE_TRACK plays it again; past the last track only
     * ALL_TRACKS (or, when the user asks, any repeat) starts over.
     */
    public int next(Advance advance) {
        if (items.isEmpty()) {
            return -1;
        }
        // At a track's end, ONE_TRACK returns the same index and nothing moves; a manual next
        // ignores ONE_TRACK and moves on.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when there is no current track, so the move starts at the first entry
        // of the order.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // Past the end, OFF stops in both cases. A manual move wraps under ONE_TRACK or
            // ALL_TRACKS, and an automatic one only under ALL_TRACKS. Example: three tracks in
            // order, current 2, ALL_TRACKS: position 3 is past the end, so it wraps to 0 and 0 is
            // returned.
            if (repeatMode == RepeatMode.OFF || (advance == Advance.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS)) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one, by the same rules as next(MANUAL).
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> order = playOrder();
        // With no current track, indexOf gives -1 and the position becomes -2, which ends below
        // with -1 rather than wrapping.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            // Unlike next, ONE_TRACK counts as a repeat here. Example: three tracks in order,
            // current 0, any mode but OFF: position -1 wraps to 2.
            if (repeatMode == RepeatMode.OFF || !isValidIndex(currentIndex)) {
                return -1;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // Natural order is rebuilt on every call, so it always matches the item count.
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                order.add(i);
            }
            return order;
        }
        // A stale or missing shuffle order is regenerated, which puts the current track first, so
        // next and previous may reshuffle as a side effect.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private static void addTracks(List<AudioItem> items, String[] files, String[] titles, String[] descriptions, String[] types) {
        // files sets the count. Shorter titles or descriptions arrays leave the remaining tracks
        // empty there, and a shorter types array makes them ASSET. Example: three files with two
        // titles give a third track with an empty title.
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
                    i < types.length ? AudioItem.Type.fromName(types[i]) : AudioItem.Type.ASSET));
        }
    }

    /**
     * Reads and writes a playlist as the JSON document of the playlist file.
     */
    public static final class FileStore {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED while load runs and the read
         * loop sees it.
         */
        public volatile State state = State.PENDING;
        /** When the file was written, in milliseconds. */
        public long timestamp;
        /**
         * Null until load succeeds or FileStore(Playlist) builds it; write and the
         * Playlist(FileStore, Context) constructor need it set.
         */
        private JSONObject json;

        public FileStore() {
        }

        public FileStore(Playlist playlist) {
            try {
                // org.json's put removes the key when given null, so null fields are absent from
                // the file and read back as null through optString.
                json = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("source", playlist.source != null ? playlist.source.name() : null)
                        .put("folder", playlist.folder)
                        .put("mode", playlist.mode != null ? playlist.mode.name() : null)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("options", playlist.options)
                        .put("version", playlist.version)
                        .put("comment", playlist.comment)
                        .put("genre", playlist.genre)
                        .put("extras", playlist.extras)
                        .put("activityClassName", playlist.activityClassName)
                        .put("currentIndex", playlist.currentIndex)
                        .put("playerState", playlist.playerState.name());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type.name())
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year));
                }
                json.put("items", items).put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            } catch (JSONException e) {
                // Rethrown unchecked, so the constructor declares no exception.
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the app's private file. FileNotFoundException when there is none, IOException
         * when it can't be read or isn't a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancel is checked between reads, so a large file stops loading within one buffer
                // of the request.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load returns quietly: state stays CANCELLED, json and timestamp are
                // unchanged, and nothing is thrown.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // timestamp is required, so a document not produced by write fails here with
                // IOException and state FAILED.
                timestamp = json.getLong("timestamp");
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Damaged playlist file " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                // The document is stamped in place before writing, so the field and the file carry
                // the same time; each call gives a new stamp.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // The stream is neither flushed nor closed here; the caller owns it.
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Builds a playlist from the track arrays for the playlist manager, which may cancel it.
     */
    public static final class Expander {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        public PlaylistExpander.Source source;
        public String comment;
        public String genre;
        public String extras;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Once cancelled, tracks are ignored, but this is still returned, so chained calls
            // need no checks.
            if (!isCancelled()) {
                state = State.RUNNING;
                Playlist.addTracks(items, files, titles, descriptions, types);
            }
            return this;
        }

        /**
         * The new playlist, or null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // The mode fields keep their defaults: no mode, SEQUENTIAL and OFF.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.source = source;
            playlist.comment = comment;
            playlist.genre = genre;
            playlist.extras = extras;
            // Items are copied into the playlist's own list, so tracks added to the expander later
            // don't reach it, though the AudioItem objects are shared.
            playlist.items.addAll(items);
            state = State.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Builds a screen's playlist: its id, modes, the activity that shows it, and its tracks.
     */
    public static final class PlaylistExpander {
        public enum Source { RESOURCES }

        public String id;
        public Mode mode;
        public Source source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(Context context) {
            this.context = context;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any tracks from an earlier call rather than appending to them.
            items.clear();
            Playlist.addTracks(items, files, titles, descriptions, types);
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = context.getString(R.string.app_name);
            playlist.mode = mode;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // currentIndex is still -1 here, so no track is pinned first and the whole order
                // is random. In SEQUENTIAL mode shuffleOrder stays empty until playOrder first
                // needs it.
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
