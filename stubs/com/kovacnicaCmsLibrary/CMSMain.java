package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.view.ViewGroup;

import com.kovacnicaCmsLibrary.models.ads.CMSAd;

/**
 * Stand-in for the ad and cross-promotion service. It talks to no server and serves no banner,
 * native ad or interstitial unless a test or a try has handed one in through the fields below.
 */
public class CMSMain {

    public static ViewGroup banner;
    public static CMSAd nativeAd;
    public static boolean exitInterstitial, removeNativeAd;

    public static void startCMS(boolean fromServer, boolean crossPromotion) {
    }

    public static void loadingStarted() {
    }

    public static void loadingHidden() {
    }

    public static ViewGroup bannerViewForActionID(Activity activity, String actionID) {
        return banner;
    }

    public static CMSAd getNativeAdForActionID(Activity activity, String actionID) {
        return nativeAd;
    }

    public static void nativeAdUsed(Activity activity, String adID) {
    }

    public static boolean shouldRemoveNativeAd() {
        return removeNativeAd;
    }

    public static void showStartInterstitialForActionID(Activity activity, String actionID) {
    }

    public static void showInterstitialForActionID(Activity activity, String actionID) {
    }

    public static boolean showExitInterstitialForActionID(Activity activity, String actionID) {
        return exitInterstitial;
    }
}
