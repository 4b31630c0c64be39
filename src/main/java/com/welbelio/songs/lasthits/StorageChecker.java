/*
 * Compares the external storage state with MEDIA_MOUNTED; any other state, read-only included,
 * gives false.
 */
package com.welbelio.songs.lasthits;

import android.os.Environment;

final class StorageChecker {
    private StorageChecker() {
    }

    /**
     * True when shared storage is mounted for writing, where the cache keeps its files.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
