package com.welbelio.songs.lasthits;

import android.widget.Toast;

final class Audio573892$19 implements Runnable {
    final Audio573892 activity;

    Audio573892$19(Audio573892 audio573892) {
        this.activity = audio573892;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
