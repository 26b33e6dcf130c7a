package com.teltano.randc.utilities;

/**
 * State of the live feed shared by its fragment, adapter and KeepLiveFeedSynchronized.
 */
public class LiveFeedMadeUtility {
    /** How many times the feed fragment has been created; listeners attach on the first. */
    public static int made = 0;
    /** Calls of the feed listeners: changed (FCC), removed (FCR), and the second listener's added. */
    public static int FCC = 0, FCR = 0, SecondCalled = 0;
    /** False while an older page loads: changes are queued instead of written by index. */
    public static boolean canModify = true;
    /** True once the oldest story has been loaded. */
    public static boolean flag_reached_end = false;
    /** Time of the newest story appended, and how many stories the first listener appended. */
    public static long previous_time_stamp = 0;
    public static int tep_listener_loop_count = 0;
}
