/*
 * One counter shared by the whole process, starting at 1; getAndIncrement is atomic, so concurrent
 * callers get distinct codes until the int overflows.
 */
package com.welbelio.songs.lasthits;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique while the process lives, so PendingIntents that differ
 * only in extras are never matched to one another.
 */
final class IdGenerator {
    private static final AtomicInteger sNext = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return sNext.getAndIncrement();
    }
}
