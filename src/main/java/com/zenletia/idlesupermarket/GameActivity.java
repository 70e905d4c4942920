/*
 * Hosts the Unity game on Android and connects it to the ad and purchase SDK bound in onCreate.
 * New-intent, stop, activity-result and permission events are forwarded to that SDK object. The
 * static methods reach the SDK through the static reference to the most recently created instance,
 * so onCreate must have run before any of them is called. Purchases and rewarded ads report back
 * by sending a Unity message to the object name stored by InitSDK. That message names the method
 * the game supplied with each request.
 */
package com.zenletia.idlesupermarket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zenletia.common.sdk.AdManager;
import com.zenletia.common.sdk.Callback;
import com.zenletia.common.sdk.SdkManager;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class GameActivity extends Activity {
    private static final String TAG = "GameAct";
    /**
     * Set in onCreate to the latest instance; every static entry point dereferences it.
     */
    private static GameActivity app;

    /**
     * Maps a product id to the Unity method to call when that purchase succeeds; IAP writes it and
     * the purchase listener reads it.
     */
    private Map<String, String> iapOnCompleteMap;
    private AdManager sdkApi;
    /**
     * The Unity object that receives callbacks; it stays null until InitSDK has run on the UI
     * thread.
     */
    private String gameObjectName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = this;

        sdkApi = SdkManager.getInstance().bind(this);
        iapOnCompleteMap = new HashMap<>();

        sdkApi.setPurchaseListener(new AdManager.PurchaseListener() {
            @Override
            public void onSuccess(String productId) {
                Log.d(TAG, "onPaySuccess: " + productId);
                // A product with no recorded method, or with an empty one, gets no Unity message.
                // The entry is not removed after success, so every later success for the same id
                // calls the same method again.
                String iapMethod = iapOnCompleteMap.get(productId);
                if (!TextUtils.isEmpty(iapMethod)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, iapMethod, productId);
                }
            }

            @Override
            public void onPending(String productId) {
                Log.d(TAG, "onPayPending: " + productId);
            }

            @Override
            public void onFailure(String productId, String reason) {
                Log.e(TAG, "onPayFailed: " + productId + ", " + reason);
                // The failure reason is shown to the player unchanged in a short toast.
                Toast.makeText(GameActivity.this, reason, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(String productId) {
                Log.d(TAG, "onPayCanceled: " + productId);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sdkApi.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        sdkApi.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdkApi.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // forward event to sdk
        sdkApi.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void IAP(final String productId, final String callbackMethod) {
        Log.d(TAG, String.format("IAP: %s, %s", productId, callbackMethod));

        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The method is recorded before the purchase starts, so a success for this id can
                // find it. A second request for the same id replaces the earlier method.
                app.iapOnCompleteMap.put(productId, callbackMethod);
                app.sdkApi.purchase(productId);
            }
        });
    }

    public static void InitSDK(final String gameObjectName) {
        Log.d(TAG, "InitSDK: ");

        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.gameObjectName = gameObjectName;

                // The Handler is created on the UI thread, so the purchase query runs there 10000
                // ms, that is 10 s, after InitSDK.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        app.sdkApi.queryPurchases();
                    }
                }, 10000);
            }
        });
    }

    public static void ShowRewardVideo(final String placement, final String callbackMethod) {
        Log.d(TAG, String.format("ShowRewardVideo: %s, %s", placement, callbackMethod));

        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.sdkApi.showRewardedAd(placement, new Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean ok) {
                        // Only a true result reaches Unity, and the placement is passed as the
                        // message argument.
                        if (ok)
                            UnityPlayer.UnitySendMessage(app.gameObjectName, callbackMethod, placement);
                    }
                });
            }
        });
    }

    public static void ShowBanner(final String placement) {
        Log.d(TAG, "ShowBanner: " + placement);

        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.sdkApi.showBanner(placement);
            }
        });
    }

    public static void ShowInterstitial(String placement) {
        Log.d(TAG, "ShowInterstitial: " + placement);

        app.sdkApi.showInterstitialAd(placement);
    }

    public static void HideBanner() {
        Log.d(TAG, "HideBanner: ");

        app.sdkApi.hideBanner();
    }

    public static void ShowRateGame() {
        Log.d(TAG, "ShowRateGame: ");

        app.sdkApi.showRateDialog(app);
    }

    public static void ShowMoreGame() {
        Log.d(TAG, "ShowMoreGame: ");
    }
}
