/*
 * Repeats an action every 500 ms on the looper of the thread that built it: task runs the action,
 * then posts itself again while running is true.
 */
package com.welbelio.songs.lasthits;

import android.os.Handler;

/**
 * Runs an action every interval while running is set. The owner starts it by posting task and
 * stops it by removing task from the handler.
 */
final class BlinkRunnable {
    final Handler handler = new Handler();
    final long interval = 500L;
    final Runnable task;
    boolean running;

    BlinkRunnable(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Checked after the action, so an action that clears running ends the chain
                // itself.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
