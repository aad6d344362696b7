/*
 * format clamps negatives to zero and floors to whole seconds. For example, 3723000 gives
 * "1:02:03", 59999 gives "0:59" and -5 gives "0:00".
 */
package com.mivorio.dev781143.app1025426;

import java.util.Locale;

/**
 * A time in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
