package com.teltano.randc.utilities;

/**
 * Set when Apps/RandomChat/MetaData names a newer version than this one.
 */
public class LatestUpdateUtility {
    public static boolean NewUpdateAvailable = false;
}
