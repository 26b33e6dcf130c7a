package com.teltano.randc.utilities;

/**
 * Whether a third person may see the images and hear the voice messages of a live chat: only once admitted.
 */
public class PreventImageAndSoundLeak {
    public static boolean canSee = false;
}
