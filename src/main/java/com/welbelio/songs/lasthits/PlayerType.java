/*
 * Enum naming the kind of player, with STREAM as its only value.
 */
package com.welbelio.songs.lasthits;

enum PlayerType {
    STREAM
}
