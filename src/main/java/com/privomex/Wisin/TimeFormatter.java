/*
 * Turns milliseconds into minutes:seconds text; integer division drops partial seconds, so 1999
 * gives "0:01", and minutes are never split into hours.
 */
package com.privomex.Wisin;

/**
 * Formats a time in milliseconds as minutes and two-digit seconds: 0 gives "0:00", 75000 gives
 * "1:15", 3723000 gives "62:03". Negative times give "0:00".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        int totalSeconds = millis > 0 ? millis / 1000 : 0;
        int seconds = totalSeconds % 60;
        return (totalSeconds / 60) + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
