package com.mivorio.dev535138.app541766;

import java.util.Locale;

/**
 * Formats play positions for the time text.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param milliseconds Position in milliseconds.
     * @return "m:ss", or "h:mm:ss" from an hour on; 0:00 for a negative position.
     */
    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
