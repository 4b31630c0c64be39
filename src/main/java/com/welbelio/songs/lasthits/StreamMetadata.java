/*
 * Carries listener counts, a bitrate and a title from a track-info task to its callback; tasks set
 * the package-private streamTitle directly.
 */
package com.welbelio.songs.lasthits;

/**
 * What a track-info task found: a station's status, or a file's tags as the stream title.
 */
public class StreamMetadata {
    /**
     * This instance is shared and mutable, so never write to the fields of the object empty()
     * returns.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    /**
     * The one instance that stands for "nothing found"; callers compare it by identity.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
