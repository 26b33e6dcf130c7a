package com.teltano.randc.utilities;

/**
 * How the stranger search picks: 0 counts the waiting users, any other value is the upper bound of a random pick.
 * Set from Apps/RandomChat/MetaData/StrangerFinder.
 */
public class StrangerFinder {
    public static int loopRound = 0;
}
