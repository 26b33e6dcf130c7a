/*
 * Turns a timestamp into a coarse English phrase, going up in minute, hour and day steps, and
 * returns null for times in the future or not above zero.
 */
package com.teltano.randc;

import android.content.Context;

/**
 * The "time ago" text of a feed story, from its time in milliseconds (or seconds) since the epoch.
 */
public class GetTimeAgo {

    private static final long SECOND = 1000, MINUTE = 60 * SECOND, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    public String getTimeAgo(long time, Context context) {
        // Values below 10^12 are taken as seconds: 1 600 000 000 becomes 1 600 000 000 000 ms.
        if (time < 1000000000000L) {
            time *= 1000;
        }
        long now = System.currentTimeMillis();
        if (time > now || time <= 0) {
            return null;
        }
        long diff = now - time;
        if (diff < MINUTE) {
            return "just now";
        } else if (diff < 2 * MINUTE) {
            return "a minute ago";
        } else if (diff < HOUR) {
            // Integer division rounds down: a diff of 150 000 ms gives "2 minutes ago".
            return diff / MINUTE + " minutes ago";
        } else if (diff < 2 * HOUR) {
            return "an hour ago";
        } else if (diff < DAY) {
            return diff / HOUR + " hours ago";
        } else if (diff < 2 * DAY) {
            return "yesterday";
        } else {
            return diff / DAY + " days ago";
        }
    }
}
