/*
 * Keyed by track uri, it lets clients read and change an item's state, availability and play
 * progress, find its file, and start a download or delete an item; StatusListener hears of state
 * changes by key.
 */
package com.welbelio.songs.lasthits;

import android.app.PendingIntent;

/**
 * The track cache as its clients use it.
 */
public interface AudioCache {
    interface StatusListener {
        void onStatusChanged(String item, CacheItem.State status);
    }

    CacheItem getItem(String key);

    void setItemStatus(String key, CacheItem.State status);

    void setItemAvailable(String key, boolean available);

    void setProgress(String key, int progress);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean downloadWithoutOverwrite(String key);

    boolean deleteItem(String key);
}
