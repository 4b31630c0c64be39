/*
 * Lookups never return null: a key with no item gets CacheItem.empty(). Each setter creates the
 * item on first use, changes one field, then reports the key with its current state to
 * statusCallback. A listener therefore hears of every field change, not only state changes. Items
 * sit in a ConcurrentHashMap, so the map can be read and changed from more than one thread without
 * locking. The file holds a version, a count, then per item the key, file name, cached flag, state
 * name and progress.
 */
package com.welbelio.songs.lasthits;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by key (a track's uri). Every change is reported to statusCallback with the
 * item's state. The map is kept in a cache file by AudioCacheSaver and read back by
 * AudioCacheLoader in the form of write and read.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String key, String filename, boolean success);
    }

    /** Stands for "no map"; the service replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * read rejects any file whose first int differs from this value.
     */
    private static final int FILE_VERSION = 1;

    public volatile AudioCache.StatusListener statusCallback;
    public volatile DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.State state) {
        item(key).state = state;
        changed(key);
    }

    public void setAvailable(String key, boolean available) {
        item(key).cached = available;
        changed(key);
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
        changed(key);
    }

    /**
     * Keeps the file's name; the file itself is looked for in the cache folder.
     */
    public void setPath(String key, String path) {
        // For example "/sdcard/x/abc.mp3" keeps "abc.mp3"; getFilePath later joins it to
        // getDirectory().
        item(key).fileName = new File(path).getName();
        changed(key);
    }

    /**
     * The full path of the item's file, or "" when it has none.
     */
    public String getFilePath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.welbelio.songs.lasthits/files/audio_cache").getPath();
    }

    /**
     * A path in the cache folder for the key: its hash, so equal file names from different hosts
     * don't meet, then the uri's file name.
     */
    public String generatePath(String key) {
        // For example, a key whose hashCode is 255 and which ends in "/a.mp3?x=1" gives
        // "<directory>/000000ff_a.mp3"; a negative hash prints as its eight-digit two's
        // complement.
        return new File(getDirectory(), String.format(Locale.US, "%08x_%s", key.hashCode(), AudioItem.getFileName(key))).getPath();
    }

    /**
     * Takes in the other map's items that this one lacks, and a cached file where this map has
     * none for the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            // A key only this map has stays as it is. A key in both is taken over only when the
            // other map's copy is cached and this one's is not. The other map's CacheItem objects
            // are stored as they are, not copied.
            if (mine == null || (!mine.cached && entry.getValue().cached)) {
                items.put(entry.getKey(), entry.getValue());
                changed(entry.getKey());
            }
        }
    }

    /**
     * The field order here must match read exactly; writeUTF limits each string to 65535 encoded
     * bytes.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    public static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        // The map read back has no delete or status callback.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                // An unknown state name makes valueOf throw IllegalArgumentException, rethrown
                // below as a damaged file; running out of bytes throws EOFException, an
                // IOException, directly.
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Damaged cache file", e);
        }
        return map;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        // The first change to a key creates and stores its item, so setters never act on the
        // shared empty item.
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        // Read once into a local, so the listener cannot turn null between the check and the call.
        AudioCache.StatusListener listener = statusCallback;
        if (listener != null) {
            listener.onStatusChanged(key, getItem(key).state);
        }
    }
}
