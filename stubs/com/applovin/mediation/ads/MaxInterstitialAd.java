// Stand-in for AppLovin MAX's MaxInterstitialAd: loads at once, shows nothing; each step is printed and posted on the main looper.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

import java.util.ArrayList;
import java.util.List;

public class MaxInterstitialAd {
    static final MaxAd AD = new MaxAd() {
    };
    /** Test only: the ad unit of every ad shown (rewarded ones too), oldest first. */
    public static final List<String> shown = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    MaxAdListener listener;
    private boolean ready;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always loads; onAdLoadFailed is never called, unlike MAX.
     */
    public void loadAd() {
        post("loaded", () -> {
            ready = true;
            listener.onAdLoaded(AD);
        });
    }

    public void showAd() {
        shown.add(adUnitId);
        ready = false;
        post("displayed", () -> listener.onAdDisplayed(AD));
        reward();
        post("hidden", () -> listener.onAdHidden(AD));
    }

    /** Rewarded ads reward between displayed and hidden. */
    void reward() {
    }

    void post(final String event, final Runnable step) {
        handler.post(() -> {
            System.out.println("MAX ad " + adUnitId + ": " + event);
            step.run();
        });
    }

    public void destroy() {
    }
}
