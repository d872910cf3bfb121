package com.kovacnicaCmsLibrary;

import android.app.Activity;

/**
 * Stand-in for the ad and cross-promotion service's base activity. The real service calls these
 * back from its own server traffic; this one never does, so every callback is a plain no-op that
 * the screens override.
 */
public class CMSActivity extends Activity {

    public void cmsStarted() {
    }

    public void bannerAvaiableForActionID(String actionID) {
    }

    public void nativeAvaiableForActionID(String actionID) {
    }

    public void nativeDidClick(String adID) {
    }

    public void startInterstitialAvaiableForActionID(String actionID) {
    }

    public void startInterstitialUnavaiableForActionID(String actionID) {
    }

    public void takeoverADhiddenForActionID(String actionID) {
    }
}
