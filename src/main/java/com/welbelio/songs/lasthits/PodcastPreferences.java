/*
 * Reads the player type from the default shared preferences, where it is stored as a PlayerType
 * constant's name; an unset value means STREAM.
 */
package com.welbelio.songs.lasthits;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
