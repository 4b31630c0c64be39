/*
 * Ends the track-info wait on Audio573892 by removing its progress dialog and showing a long
 * toast; run it on the main thread, since both calls touch the UI.
 */
package com.welbelio.songs.lasthits;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio573892 activity;

    TrackInfoFailedRunnable(Audio573892 audio573892) {
        this.activity = audio573892;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio573892.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
