package com.teltano.randc.utilities;

/**
 * Counts taps on WriteStory's Post button, so a story is posted once.
 */
public class ButtonClickUtility {
    public static int WS_Post_Button = 0;
}
