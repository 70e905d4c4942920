// Stand-in for AppLovin MAX's MaxAdView: a plain "Banner" placeholder view.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class MaxAdView extends TextView {
    private final String adUnitId;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
        setText("Banner");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
    }

    /**
     * Only prints; no ad is requested or shown.
     */
    public void loadAd() {
        System.out.println("MAX banner " + adUnitId + ": loaded");
    }

    public void destroy() {
        System.out.println("MAX banner " + adUnitId + ": destroyed");
    }
}
