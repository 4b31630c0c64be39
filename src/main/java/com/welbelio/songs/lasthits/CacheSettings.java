/*
 * Holder of one fixed switch for resuming queued downloads, read through isEnabled(); the class
 * cannot be instantiated.
 */
package com.welbelio.songs.lasthits;

final class CacheSettings {
    /**
     * Whether queued downloads are resumed. Caching is part of the app, so it is on.
     */
    private static final boolean ENABLED = true;

    private CacheSettings() {
    }

    static boolean isEnabled() {
        return ENABLED;
    }
}
