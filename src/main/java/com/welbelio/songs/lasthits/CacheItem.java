/*
 * Mutable record of one track's cache entry; a new one is not cached, has an empty file name,
 * State.NONE and progress 0.
 */
package com.welbelio.songs.lasthits;

/**
 * What the cache knows of one track: whether its file is there, the file's name in the cache
 * folder, its state, and the stored playback progress.
 */
public class CacheItem {
    public enum State { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Its fields stay public, so writing to it would change what every caller of empty() sees.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public String fileName = "";
    public State state = State.NONE;
    public int progress;

    /**
     * The shared answer for a key the cache does not hold; it is never changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
