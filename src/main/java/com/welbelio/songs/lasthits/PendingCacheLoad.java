package com.welbelio.songs.lasthits;

/**
 * A track-info load that waits for the cache service. The playlist screen drops its reference when
 * the cache service disconnects.
 */
final class PendingCacheLoad {
}
