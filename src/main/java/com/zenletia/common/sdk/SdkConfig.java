/*
 * Holds the ad, attribution, policy and login settings that SdkManager reads during init, either
 * built in code through chained setters that return this or filled from JSON by Gson. Once values
 * are set, init must run to turn the bannerTypeStr text into the bannerType int; SdkManager.init
 * calls it before storing the config. The three ad-id maps and the part-time map are created on
 * demand by their put and get methods, so callers get a usable map even when deserialization left
 * one null.
 */
package com.zenletia.common.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SdkConfig {
    /**
     * Banner placement codes stored in bannerType; init maps the strings "none", "top" and
     * "bottom" onto 0, 1 and 2.
     */
    public static final int BANNER_TYPE_NONE = 0;
    public static final int BANNER_TYPE_TOP = 1;
    public static final int BANNER_TYPE_BOTTOM = 2;

    private String appsFlyerDevKey;
    private boolean rewardVideoAdEnable;
    private boolean interstitialAdEnable;
    private int bannerType;
    /**
     * Keyed by link; addInterstitialAdAdPartTime stores a null link under "".
     */
    private Map<String, String> interstitialAdAdPartTimeMap;
    /**
     * Only read by init and has no setter here, so it gets its value from JSON deserialization.
     */
    private String bannerTypeStr;
    private boolean skipRewardVideoAd;
    private boolean zenletiaPolicy1;
    private boolean zenletiaPolicy2;
    private boolean zenletiaShowPolicy;
    private String zenletiaPackageCheckType;
    private boolean silentLogin;

    private Map<String, String> bannerAdGroupMap = new HashMap<>();
    private Map<String, String> interstitialAdGroupMap = new HashMap<>();
    private Map<String, String> rewardVideoAdGroupMap = new HashMap<>();

    /**
     * Gson uses this no-arg constructor, so these defaults hold for any key absent from the JSON:
     * no banner, both ad kinds enabled, reward videos not skipped, and the policy and login flags
     * false.
     */
    public SdkConfig() {
        bannerType = BANNER_TYPE_NONE;
        interstitialAdEnable = true;
        rewardVideoAdEnable = true;
        interstitialAdAdPartTimeMap = new HashMap<>();
        skipRewardVideoAd = false;
    }

    public void init(Context context) {
        // A null or unrecognised string, such as "middle", falls through and keeps the current
        // bannerType, which is NONE unless setBannerType changed it.
        if (bannerTypeStr != null) {
            switch (bannerTypeStr) {
                case "none":
                    bannerType = BANNER_TYPE_NONE;
                    break;
                case "top":
                    bannerType = BANNER_TYPE_TOP;
                    break;
                case "bottom":
                    bannerType = BANNER_TYPE_BOTTOM;
                    break;
            }
        }
    }

    public String getAppsFlyerDevKey() {
        return appsFlyerDevKey;
    }

    public SdkConfig setAppsFlyerDevKey(String appsFlyerDevKey) {
        this.appsFlyerDevKey = appsFlyerDevKey;
        return this;
    }

    /**
     * A put for an existing key overwrites its value; the null check covers a map set to null
     * during deserialization.
     */
    public SdkConfig putBannerAdId(String key, String value) {
        if (bannerAdGroupMap == null) {
            bannerAdGroupMap = new HashMap<>();
        }
        bannerAdGroupMap.put(key, value);
        return this;
    }

    public SdkConfig putInterstitialAdId(String key, String value) {
        if (interstitialAdGroupMap == null) {
            interstitialAdGroupMap = new HashMap<>();
        }
        interstitialAdGroupMap.put(key, value);
        return this;
    }

    public SdkConfig putRewardVideoAdId(String key, String value) {
        if (rewardVideoAdGroupMap == null) {
            rewardVideoAdGroupMap = new HashMap<>();
        }
        rewardVideoAdGroupMap.put(key, value);
        return this;
    }

    /**
     * Returns the live map, not a copy, so changes made through it reach this config.
     */
    public Map<String, String> getBannerAdGroupMap() {
        if (bannerAdGroupMap == null) {
            bannerAdGroupMap = new HashMap<>();
        }
        return bannerAdGroupMap;
    }

    public Map<String, String> getInterstitialAdGroupMap() {
        if (interstitialAdGroupMap == null) {
            interstitialAdGroupMap = new HashMap<>();
        }
        return interstitialAdGroupMap;
    }

    public Map<String, String> getRewardVideoAdGroupMap() {
        if (rewardVideoAdGroupMap == null) {
            rewardVideoAdGroupMap = new HashMap<>();
        }
        return rewardVideoAdGroupMap;
    }

    public SdkConfig setRewardVideoAdEnable(boolean rewardVideoAdEnable) {
        this.rewardVideoAdEnable = rewardVideoAdEnable;
        return this;
    }

    public SdkConfig setInterstitialAdEnable(boolean interstitialAdEnable) {
        this.interstitialAdEnable = interstitialAdEnable;
        return this;
    }

    public SdkConfig addInterstitialAdAdPartTime(String link, String partTime) {
        if (interstitialAdAdPartTimeMap == null) {
            interstitialAdAdPartTimeMap = new HashMap<>();
        }
        // Lets a null link share one entry with the empty link: add(null, "30") followed by
        // get("") returns "30".
        if (link == null) {
            link = "";
        }
        interstitialAdAdPartTimeMap.put(link, partTime);
        return this;
    }

    public SdkConfig setBannerType(int bannerType) {
        this.bannerType = bannerType;
        return this;
    }

    public boolean isInterstitialAdEnable() {
        return interstitialAdEnable;
    }

    public boolean isRewardVideoAdEnable() {
        return rewardVideoAdEnable;
    }

    /**
     * There is no null-to-empty mapping on this side, so get(null) looks up a null key that add
     * never stores and returns null; an unknown link also gives null.
     */
    public String getInterstitialAdAdPartTime(String link) {
        if (interstitialAdAdPartTimeMap != null) {
            return interstitialAdAdPartTimeMap.get(link);
        }
        return null;
    }

    public int getBannerType() {
        return bannerType;
    }

    public boolean isSkipRewardVideoAd() {
        return skipRewardVideoAd;
    }

    /**
     * Returns void, unlike the other setters, so it cannot sit in a setter chain.
     */
    public void setSkipRewardVideoAd(boolean skipRewardVideoAd) {
        this.skipRewardVideoAd = skipRewardVideoAd;
    }

    public boolean isZenletiaPolicy1() {
        return zenletiaPolicy1;
    }

    public SdkConfig setZenletiaPolicy1(boolean zenletiaPolicy1) {
        this.zenletiaPolicy1 = zenletiaPolicy1;
        return this;
    }

    public boolean isZenletiaPolicy2() {
        return zenletiaPolicy2;
    }

    public SdkConfig setZenletiaPolicy2(boolean zenletiaPolicy2) {
        this.zenletiaPolicy2 = zenletiaPolicy2;
        return this;
    }

    public boolean isZenletiaShowPolicy() {
        return zenletiaShowPolicy;
    }

    public SdkConfig setZenletiaShowPolicy(boolean zenletiaShowPolicy) {
        this.zenletiaShowPolicy = zenletiaShowPolicy;
        return this;
    }

    public String getZenletiaPackageCheckType() {
        return zenletiaPackageCheckType;
    }

    /**
     * SdkManager.init acts on "google" and "huawei" and ignores any other value.
     */
    public SdkConfig setZenletiaPackageCheckType(String zenletiaPackageCheckType) {
        this.zenletiaPackageCheckType = zenletiaPackageCheckType;
        return this;
    }

    public SdkConfig setSilentLogin(boolean silentLogin) {
        this.silentLogin = silentLogin;
        return this;
    }

    public boolean isSilentLogin() {
        return silentLogin;
    }
}
