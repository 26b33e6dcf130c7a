package com.teltano.randc.utilities;

/**
 * Seconds a chat screen must stay open before leaving it may show an interstitial.
 * Set from Apps/RandomChat/MetaData/TimeoutAd.
 */
public class InterstitialAdLoaderTerm {
    public static int TimeOut = 1800;
}
