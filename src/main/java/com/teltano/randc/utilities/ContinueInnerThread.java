package com.teltano.randc.utilities;

/**
 * Keeps the stranger search loop going; cleared when the search screen ends.
 */
public class ContinueInnerThread {
    public static volatile boolean Continue = true;
}
