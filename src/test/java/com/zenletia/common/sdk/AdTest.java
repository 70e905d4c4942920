/*
 * Drives the ad paths through GameActivity's static bridge methods as Unity would, and reads the
 * results from the messages UnityPlayer records, the list of shown full-screen ads and the banner
 * containers in the content view. Each test starts from a fresh app, with the backend's account
 * data and delay adjustable before launch, and uses settle, waitFor and advance to let main-looper
 * and background work complete.
 */
package com.zenletia.common.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.unity3d.player.UnityPlayer;
import com.zenletia.AppTest;
import com.zenletia.idlesupermarket.GameActivity;
import com.zenletia.idlesupermarket.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rewarded, interstitial and banner ads, as Unity asks for them on GameActivity. */
@Config(instrumentedPackages = "com.zenletia.common.sdk") // so that AdManager's System.currentTimeMillis follows the app clock
public class AdTest extends AppTest {
    /** The banner containers in the activity's content view. */
    private static List<View> banners(Activity activity) {
        // Only direct children of the content view whose first child is a MaxAdView count, so each
        // banner container counts once.
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<View> found = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof MaxAdView) {
                found.add(child);
            }
        }
        return found;
    }

    @Test
    public void rewardedVideoRewardsUnityReloadsAndAnswersEveryRequest() {
        Activity activity = launch().get();
        // Names the Unity object that later messages go to, the first entry of each sent message.
        GameActivity.InitSDK("GameManager");
        GameActivity.ShowRewardVideo("main", "OnRewarded");
        settle();
        assertEquals(1, UnityPlayer.sentMessages.size());
        // A message is object, method, placement, with the placement passed back unchanged.
        assertArrayEquals(new String[]{"GameManager", "OnRewarded", "main"}, UnityPlayer.sentMessages.get(0));

        // the shown ad loads again, so the next call rewards too
        GameActivity.ShowRewardVideo("main", "OnRewarded");
        settle();
        GameActivity.ShowRewardVideo("shop", "OnRewarded");
        settle();
        assertEquals(3, UnityPlayer.sentMessages.size());
        assertEquals("shop", UnityPlayer.sentMessages.get(2)[2]);
        // Each of the three rewarded shows is also recorded in MaxInterstitialAd.shown.
        assertEquals(3, MaxInterstitialAd.shown.size());

        // a request before the ads are ready is answered with no reward
        List<Boolean> results = new ArrayList<>();
        AdManager ads = SdkManager.getInstance().bind(activity);
        ads.showRewardedAd("main", results::add);
        settle();
        ads.showRewardedAd("main", results::add);
        settle();
        // The bound AdManager answers through the callback instead of messaging Unity: false for
        // the first request, true for the next.
        assertEquals(Arrays.asList(false, true), results);

        SdkManager.getInstance().getConfig().setSkipRewardVideoAd(true);
        GameActivity.ShowRewardVideo("main", "OnSkipped");
        settle();
        // With skipping on, Unity still gets the callback under the method name the caller gave,
        // as the fourth message, so the two bound requests sent none.
        assertArrayEquals(new String[]{"GameManager", "OnSkipped", "main"}, UnityPlayer.sentMessages.get(3));
        assertEquals(4, MaxInterstitialAd.shown.size());
    }

    @Test
    public void interstitialShowsOncePerPartTime() {
        launch();
        GameActivity.ShowInterstitial("level_end");
        settle();
        assertEquals(1, MaxInterstitialAd.shown.size());
        assertEquals("interstitial-main", MaxInterstitialAd.shown.get(0));
        // 29 s after the first show a second is refused, and at 31 s it is allowed, so the minimum
        // gap lies between 29 and 31 s of app clock.
        advance(Duration.ofSeconds(29));
        GameActivity.ShowInterstitial("level_end");
        settle();
        assertEquals(1, MaxInterstitialAd.shown.size());
        advance(Duration.ofSeconds(2));
        GameActivity.ShowInterstitial("level_end");
        settle();
        assertEquals(2, MaxInterstitialAd.shown.size());
    }

    @Test
    public void bannerAskedBeforeAdsAreReadyShowsOnceAndHides() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create();
        Activity activity = controller.get();
        // The activity is only created, so the request adds nothing yet; the banner appears once
        // the activity is resumed and visible.
        GameActivity.ShowBanner("main");
        assertEquals(0, banners(activity).size());
        controller.start().resume().visible();
        settle();
        assertEquals(1, banners(activity).size());
        // A second request while one is shown adds no duplicate.
        GameActivity.ShowBanner("main");
        settle();
        List<View> banners = banners(activity);
        assertEquals(1, banners.size());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banners.get(0).getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
        // Placed at the bottom centre, with its height from the banner_height dimension.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.banner_height), params.height);

        GameActivity.HideBanner();
        settle();
        assertEquals(0, banners(activity).size());
    }

    @Test
    public void userWithoutAdsLosesBannerAndGetsNoInterstitial() {
        // is_ad 1 marks the account as ad-free; the 500 ms delay lets the banner appear before the
        // account data arrives and removes it.
        backend.data.getAsJsonObject("account").addProperty("is_ad", 1);
        backend.delayMillis = 500;
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        GameActivity.ShowBanner("main");
        assertEquals(1, banners(activity).size());
        waitFor(() -> banners(activity).isEmpty());
        GameActivity.ShowInterstitial("level_end");
        settle();
        assertTrue(MaxInterstitialAd.shown.isEmpty());
    }

    @Test
    public void offlineShowsNoAd() {
        Activity activity = launch().get();
        Context app = RuntimeEnvironment.getApplication();
        // Clearing the active network and broadcasting the change puts the app offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        GameActivity.InitSDK("GameManager");
        GameActivity.ShowRewardVideo("main", "OnRewarded");
        GameActivity.ShowInterstitial("level_end");
        GameActivity.ShowBanner("main");
        settle();
        assertTrue(MaxInterstitialAd.shown.isEmpty());
        // Offline, the rewarded request sends Unity nothing, not even a no-reward callback.
        assertTrue(UnityPlayer.sentMessages.isEmpty());
        assertEquals(0, banners(activity).size());
    }
}
