// Stand-in for AppLovin MAX's MaxRewardedAd: an interstitial stand-in that also rewards the user when shown.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd extends MaxInterstitialAd {
    private MaxRewardedAd(String adUnitId, Activity activity) {
        super(adUnitId, activity);
    }

    /**
     * Returns a new ad each call; MAX reuses one per ad unit.
     */
    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd(adUnitId, activity);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    void reward() {
        post("rewarded", () -> ((MaxRewardedAdListener) listener).onUserRewarded(AD, new MaxReward() {
        }));
    }
}
