package com.teltano.randc.utilities;

/**
 * Whether a voice message is being recorded (1) or not (0).
 */
public class VoiceMessageUtility {
    public static int recording = 0;
}
