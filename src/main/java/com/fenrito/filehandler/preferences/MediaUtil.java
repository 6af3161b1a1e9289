/*
 * Static helpers that convert between a playback percentage and a position in milliseconds and
 * format a duration as text, plus a shared playlist list.
 */
package com.fenrito.filehandler.preferences;

import java.util.ArrayList;
import java.util.HashMap;

public class MediaUtil {

    public static ArrayList<HashMap<String, String>> playlist = new ArrayList<>();

    public static int scaleByPercent(int per, int duration) {
        // Works in whole seconds: 50 percent of 125500 ms gives 125 * 0.5 = 62.5, which is
        // truncated to 62 and returned as 62000 ms.
        return (int) ((duration / 1000) * (per / 100.0)) * 1000;
    }

    public static int percentOf(long val, long total) {
        int valSeconds = (int) (val / 1000);
        int totalSeconds = (int) (total / 1000);
        // Both values drop to whole seconds first, so 30500 of 120900 ms gives 30 / 120 = 25. A
        // total under 1000 ms divides by zero in doubles: NaN then becomes 0, and infinity becomes
        // Integer.MAX_VALUE.
        double per = ((double) valSeconds / (double) totalSeconds) * 100;
        return Double.valueOf(per).intValue();
    }

    // format time for text display
    public static String formatDuration(long milliseconds) {

        int hours = (int) (milliseconds / (60 * 60 * 1000));
        int minutes = (int) (milliseconds % (60 * 60 * 1000)) / (60 * 1000);
        int seconds = (int) ((milliseconds % (60 * 60 * 1000)) % (60 * 1000) / 1000);

        // convert time to string
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours);
            sb.append(":");
        }
        // Minutes are not padded but seconds are: 3725000 ms gives 1:2:05, and 65000 ms gives
        // 1:05.
        sb.append(minutes);
        sb.append(":");
        sb.append(seconds < 10 ? "0" + seconds : seconds);
        return sb.toString();
    }
}
