package com.kovacnicaCmsLibrary.models.ads;

import android.app.Activity;
import android.view.View;

import java.util.List;

/**
 * Stand-in for one native ad of the ad service: the texts and links it was made with, no
 * must-include view and no click tracking.
 */
public class CMSAd {

    private final String adID, name, callToAction, iconLink, splashHorizontalLink;

    public CMSAd(String adID, String name, String callToAction, String iconLink, String splashHorizontalLink) {
        this.adID = adID;
        this.name = name;
        this.callToAction = callToAction;
        this.iconLink = iconLink;
        this.splashHorizontalLink = splashHorizontalLink;
    }

    public String getAdID() {
        return adID;
    }

    public String getName() {
        return name;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String iconLink() {
        return iconLink;
    }

    public String splashHorizontalLink() {
        return splashHorizontalLink;
    }

    public View mustIncludeView(Activity activity) {
        return null;
    }

    public void registerViewForInteraction(Activity activity, View container, List<View> views) {
    }
}
