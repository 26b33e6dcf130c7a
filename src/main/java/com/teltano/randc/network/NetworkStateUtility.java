package com.teltano.randc.network;

/**
 * Connectivity as the screens see it: 1 only after CheckInternetAsyncTask has reached the
 * internet, 0 while offline or before any check has answered.
 */
public class NetworkStateUtility {
    public static int networkState = 0;
}
