/*
 * Both methods have empty bodies, so nothing is ever added to the layout.
 */
package com.welbelio.songs.lasthits;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not bundled: the banner area stays empty.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadBanner(Activity activity, LinearLayout layout) {
    }

    static void reset() {
    }
}
