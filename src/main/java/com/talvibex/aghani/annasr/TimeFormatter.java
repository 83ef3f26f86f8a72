/*
 * Turns a play position in milliseconds into clock text.
 */
package com.talvibex.aghani.annasr;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on; a negative time reads "0:00".
     */
    public static String format(int millis) {
        // For example, 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s and gives "1:02:05",
        // while 65000 gives "1:05".
        long seconds = Math.max(0, millis) / 1000L;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
