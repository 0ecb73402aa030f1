/*
 * Turns milliseconds into minutes and seconds, with negative times shown as 0:00.
 */
package com.Welvotec.myapp;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss" (minutes are not wrapped into hours).
 */
public class TimeFormat {
    public static String format(int millis) {
        // Time is truncated to whole seconds: 125999 ms gives 125 s, which is "2:05". Minutes keep
        // growing past an hour, so 3725000 ms gives "62:05".
        int seconds = Math.max(millis, 0) / 1000;
        // Locale.US keeps ASCII digits whatever the device locale is.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
