/*
 * Null-aware equality: two nulls match, a null never matches a non-null, and otherwise a.equals(b)
 * decides.
 */
package com.welbelio.songs.lasthits;

final class ObjectUtils {
    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
