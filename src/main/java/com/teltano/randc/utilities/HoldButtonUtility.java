package com.teltano.randc.utilities;

/**
 * Whether the microphone button is still held when the start sound ends (1) or not (0).
 */
public class HoldButtonUtility {
    public static int Hold = 0;
}
