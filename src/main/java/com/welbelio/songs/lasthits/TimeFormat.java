/*
 * Formats playback positions for display using Locale.US, so the digits stay ASCII in every
 * locale.
 */
package com.welbelio.songs.lasthits;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on. A negative time shows as 0:00.
     */
    static String format(int millis) {
        // Example: 3725000 ms is 3725 s, shown as 1:02:05; 65000 ms shows as 1:05.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
