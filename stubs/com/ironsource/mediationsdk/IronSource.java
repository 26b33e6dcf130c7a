/*
 * Stand-in for the IronSource ads SDK: there is no ad network here, so a banner load reports
 * failure to its BannerListener, an interstitial load reports failure to the InterstitialListener,
 * and no interstitial is ever ready.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public class IronSource {

    public enum AD_UNIT { BANNER, INTERSTITIAL }

    private static final int NO_AD_NETWORK = 509;
    private static InterstitialListener interstitialListener;

    /**
     * An empty body: the real SDK starts up here for the given app key and ad units, while this
     * stub needs no set-up before its load calls report failure.
     */
    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
        if (banner.listener != null) banner.listener.onBannerAdLoadFailed(new IronSourceError(NO_AD_NETWORK, "No ad network"));
    }

    public static void loadBanner(IronSourceBannerLayout banner, String placement) {
        loadBanner(banner);
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        if (banner != null) banner.listener = null;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadInterstitial() {
        if (interstitialListener != null) interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(NO_AD_NETWORK, "No ad network"));
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    public static void showInterstitial() {
        if (interstitialListener != null) interstitialListener.onInterstitialAdShowFailed(new IronSourceError(NO_AD_NETWORK, "No ad network"));
    }
}
