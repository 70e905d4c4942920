/*
 * Shows AppLovin MAX rewarded, interstitial and banner ads for one Activity, and runs Google Play
 * Billing purchases and a rate dialog. initAds must run first. It creates the billing manager,
 * starts MAX initialization and forwards login events so the no-ads flag follows the user. When
 * initialization finishes, it builds one ad holder per configured group and sets sdkReady. The
 * public show methods post to the UI thread and pick a holder by the test group if one is set,
 * else by placement, and fall back to the "" key. A purchase moves pay → querySkuDetails →
 * launchBillingFlow → onPurchasesUpdated → consumePurchase, and a purchasing flag plus a blocking
 * overlay keep it to one purchase at a time.
 */
package com.zenletia.common.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.zenletia.sdk.base.DeviceState;
import com.zenletia.sdk.base.LogListener;
import com.zenletia.sdk.base.PermissionManager;
import com.zenletia.sdk.base.dialog.LikeDialog;
import com.zenletia.sdk.login.LoginCallback;
import com.zenletia.sdk.login.LoginManager2;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Built package-privately around the host Activity. billing stays null until initAds runs, so
 * setPurchaseListener, purchase, queryPurchases, refreshPurchases and destroy all require initAds
 * to have been called.
 */
public class AdManager {
    /**
     * Used as the context for ads, billing and views, and as the target of every runOnUiThread
     * hop.
     */
    Activity activity;
    protected SdkConfig config;
    /**
     * When true, interstitials and banners are suppressed. Rewarded ads never check it. It changes
     * only through setNoAds, which the login callbacks call with the user's flag.
     */
    private boolean noAds;

    //Rewarded Ad
    private Map<String, RewardedAdHolder> rewardedAds;

    //Interstitial Ad
    private Map<String, InterstitialAdHolder> interstitialAds;
    private int retryDelayMs = 1000;
    /**
     * Maps a placement to the wall-clock milliseconds at which an interstitial for that placement
     * was last closed. showInterstitialAd compares against it to enforce the configured gap. The
     * key is the placement even when a test group chose the holder.
     */
    private Map<String, Long> lastShownTimes = new HashMap<>();


    //Banner Ad
    private FrameLayout bannerContainer;
    /**
     * The MAX banner inside bannerContainer. showBanner sets the two together and removeBannerView
     * clears them together.
     */
    private MaxAdView bannerView;
    /**
     * The placement whose banner is up. showBanner returns early when asked for the same placement
     * again. hideBanner resets it to null, so the next showBanner rebuilds the banner.
     */
    private String bannerPlacement;

    //Billing
    private BillingManager billing;

    //test group
    private String testGroup;

    //receive login callback
    private LoginCallback loginListener;

    /**
     * Keeps the config reference from the SdkManager singleton. Every ad decision below reads it.
     */
    AdManager(Activity activity) {
        this.activity = activity;
        this.config = SdkManager.getInstance().getConfig();
    }

    //sdk ready flag
    private boolean sdkReady = false;

    //pending action when sdk not ready
    private Runnable pendingAction = null;

    /**
     * A second call resets sdkReady and drops any queued banner request until the new MAX
     * initialization completes.
     */
    void initAds() {
        billing = new BillingManager(activity);

        // Cleared before initializeSdk, so show calls made during initialization take their
        // not-ready path: rewarded reports false, interstitial does nothing, and a banner is
        // queued.
        sdkReady = false;
        pendingAction = null;

        // When this manifest meta-data is non-empty, it replaces the placement as the lookup key
        // for all three ad types. Every placement then resolves to the same group.
        testGroup = SdkManager.getMetaData(activity, "com.zenletia.sdk.ads.test_group");

        // The holders are created only in this callback, so rewardedAds and interstitialAds stay
        // null until initialization completes.
        AppLovinSdk.initializeSdk(activity, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                // Map keys are group names (a placement or ""), and values are MAX ad unit IDs.
                // Each holder starts loading at once, so an ad may be ready by the first show. If
                // the type is disabled, the map stays null and showRewardedAd reports false.
                if (config.isRewardVideoAdEnable()) {
                    rewardedAds = new HashMap<>();
                    Map<String, String> rewardAdGroups = config.getRewardVideoAdGroupMap();
                    if (rewardAdGroups != null && rewardAdGroups.size() > 0) {
                        for (Map.Entry<String, String> entry : rewardAdGroups.entrySet()) {
                            RewardedAdHolder holder = new RewardedAdHolder(entry.getValue());
                            rewardedAds.put(entry.getKey(), holder);
                            holder.load();
                        }
                    }
                }

                // If interstitials are disabled, interstitialAds stays null, and
                // showInterstitialAd then returns without showing anything.
                if (config.isInterstitialAdEnable()) {
                    interstitialAds = new HashMap<>();
                    Map<String, String> interstitialAdGroups = config.getInterstitialAdGroupMap();
                    if (interstitialAdGroups != null && interstitialAdGroups.size() > 0) {
                        for (Map.Entry<String, String> entry : interstitialAdGroups.entrySet()) {
                            InterstitialAdHolder holder = new InterstitialAdHolder(entry.getValue());
                            interstitialAds.put(entry.getKey(), holder);
                            holder.load();
                        }
                    }
                }

                // Set only after both maps are built, so any show call that passes the sdkReady
                // check sees the final maps.
                sdkReady = true;

                // Only the latest runWhenReady request is kept. With two showBanner calls before
                // init, only the later placement is shown here.
                if (pendingAction != null) {
                    pendingAction.run();
                    pendingAction = null;
                }
            }
        });

        if (config.isZenletiaShowPolicy()) {
            PermissionManager.getInstance().checkPermission(activity);
        }

        // Registers on the LoginManager2 singleton. Success and user-info updates copy the user's
        // no-ads flag, and each of the five events is passed on to loginListener when one is set.
        LoginManager2.getInstance().addListener(new LoginCallback() {
            @Override
            public void onLoginSuccess(UserInfo user) {
                // setNoAds hides the banner when this turns the flag on.
                setNoAds(user.isNoAds());
                if (loginListener != null)
                    loginListener.onLoginSuccess(user);
            }

            @Override
            public void onUserInfoUpdated(UserInfo user) {
                setNoAds(user.isNoAds());
                if (loginListener != null)
                    loginListener.onUserInfoUpdated(user);
            }

            @Override
            public void onLogout() {
                if (loginListener != null)
                    loginListener.onLogout();
            }

            @Override
            public void onLoginCancel() {
                if (loginListener != null)
                    loginListener.onLoginCancel();
            }

            @Override
            public void onLoginError(ErrorInfo err) {
                if (loginListener != null)
                    loginListener.onLoginError(err);
            }
        });
    }

    /**
     * Re-queries owned in-app purchases; BillingManager.queryPurchases then consumes and reports
     * each one.
     */
    void refreshPurchases(){
        billing.refreshPurchases();
    }

    /**
     * Ending the billing connection first fails any in-flight purchase with "Activity destroyed"
     * and removes the paying overlay.
     */
    void destroy(){
        billing.endConnection();

        // Each rewarded holder releases its MAX ad and the map is emptied. Each interstitial
        // holder also cancels its delayed retry loads before releasing its ad.
        if(rewardedAds != null) {
            for (Map.Entry<String, RewardedAdHolder> entry : rewardedAds.entrySet()) {
                entry.getValue().destroy();
            }
            rewardedAds.clear();
        }

        if (interstitialAds != null) {
            for (Map.Entry<String, InterstitialAdHolder> entry : interstitialAds.entrySet()) {
                entry.getValue().destroy();
            }
        }

        // removeBannerView dereferences both banner fields, so it is called only when a container
        // exists.
        if (bannerContainer != null) {
            removeBannerView();
        }
    }

    /**
     * Passes every activity result, with this manager's Activity, to LoginManager2.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LoginManager2.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    //No Ads Flag
    public void setNoAds(boolean flag) {
        // Acts only on a change, so repeated login updates with the same flag leave the banner
        // alone. Turning the flag on hides the banner. Turning it off shows nothing until
        // showBanner is called again.
        if (this.noAds != flag) {
            this.noAds = flag;
            refreshBanner();
        }
    }

    public boolean isNoAds() {
        return noAds;
    }

    //region Banner

    //when no ads changed, refresh banner
    public void refreshBanner() {
        // Only hides. A banner is never re-created here when ads are allowed again.
        if (isNoAds()) {
            hideBanner();
        }
    }

    //endregion

    //region Billing

    public interface PurchaseListener {
        /**
         * Called with the product ID after its purchase is consumed. This covers both a pay call
         * and each owned purchase consumed by queryPurchases.
         */
        void onSuccess(String productId);
        /**
         * Raised when response code 1 (user cancelled) comes from launching the billing flow or
         * from onPurchasesUpdated.
         */
        void onCancelled(String productId);
        /**
         * reason is a readable message. Most include the billing response code, for example "Query
         * sku failed, code=" plus the code.
         */
        void onFailure(String productId, String reason);
        /**
         * The purchase is in state 2 and was not consumed. A later queryPurchases consumes it once
         * its state has changed.
         */
        void onPending(String productId);
    }

    /**
     * Runs one in-app purchase at a time and consumes every purchase it sees, so products behave
     * as consumables. pay sets purchasing, pendingProductId and the overlay together. Each end
     * path clears purchasing and the overlay before it notifies purchaseListener.
     */
    static class BillingManager implements PurchasesUpdatedListener {
        private final Activity activity;
        private final BillingClient billingClient;
        private PurchaseListener purchaseListener;
        /**
         * Keeps startConnection from being called while a connection is already in progress or up.
         * pay itself checks billingClient.isReady instead.
         */
        private int connectionState; //0 disconnected, 1 connecting, 2 connected
        /**
         * True from pay until an outcome is reported. Results that arrive while it is false are
         * ignored, which drops late callbacks from an attempt that already ended.
         */
        private boolean purchasing;
        /**
         * The product of the current or most recent pay call. It is never cleared, so
         * consumePurchase compares against it to decide whether a consume also ends the open
         * attempt.
         */
        private String pendingProductId;

        private View payingOverlay;

        public BillingManager(Activity activity) {
            this.activity = activity;
            // enablePendingPurchases lets purchases still awaiting payment reach consumePurchase
            // with state 2 instead of being consumed.
            this.billingClient = BillingClient.newBuilder(activity)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            // Connects at construction, so the client is usually ready by the first pay.
            connect();
        }

        private void connect() {
            Log.d("SdkApi", "connect: ");
            // Returns while the state is connecting (1) or connected (2). A failed setup or a
            // disconnect resets it to 0, so the next call starts over.
            if (connectionState != 0) return;

            connectionState = 1;
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Log.d("SdkApi", "onBillingSetupFinished: " + billingResult.getDebugMessage());
                    // Moves the state change and listener calls onto the UI thread, the same
                    // thread that purchase posts pay to.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Code 0 is OK. A pay that found the client disconnected resumes here
                            // with its saved product.
                            if (billingResult.getResponseCode() == 0) {
                                connectionState = 2;
                                if (purchasing) {
                                    querySkuDetails(pendingProductId);
                                }
                            } else {
                                // After a setup failure, a waiting pay ends with the code in its
                                // reason. No reconnect is attempted here; the next pay calls
                                // connect again.
                                connectionState = 0;
                                if (purchasing) {
                                    purchasing = false;
                                    hidePayingOverlay();
                                    purchaseListener.onFailure(pendingProductId, "Connect billing service failed, code=" + billingResult.getResponseCode());
                                }
                            }
                        }
                    });
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.d("SdkApi", "onBillingServiceDisconnected: ");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any purchase in flight is failed first, then connect starts a new
                            // connection at once.
                            connectionState = 0;
                            if (purchasing) {
                                purchasing = false;
                                hidePayingOverlay();
                                purchaseListener.onFailure(pendingProductId,"Billing service disconnected");
                            }
                            connect();
                        }
                    });
                }
            });
        }

        /**
         * Must be set before pay or queryPurchases produces an outcome, because every result path
         * calls purchaseListener without a null check.
         */
        void setPurchaseListener(PurchaseListener purchaseListener) {
            this.purchaseListener = purchaseListener;
        }

        /**
         * Does nothing unless the client is connected, so a call made before setup finishes
         * returns without querying.
         */
        void queryPurchases() {
            Log.d("SdkApi", "queryPurchases: ");
            if (!billingClient.isReady()) {
                return;
            }

            // "inapp" is the one-time product type; the library delivers all such purchases the
            // account owns.
            billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (billingResult.getResponseCode() == 0) {
                                // Each owned purchase goes through consumePurchase with
                                // fromPurchaseFlow false, so onSuccess also fires for purchases
                                // found this way.
                                for (Purchase purchase : purchaseList) {
                                    // Only the first SKU of each purchase is used as the reported
                                    // product ID.
                                    final String sku = purchase.getSkus().get(0);
                                    Log.d("SdkApi", "queryPurchases: " + sku);
                                    consumePurchase(sku, purchase, false);
                                }
                            }
                        }
                    });
                }
            });
        }

        /**
         * Example: pay("p1") while disconnected sets purchasing, stores "p1", shows the overlay
         * and calls connect. A setup result of code 0 then calls querySkuDetails("p1").
         */
        void pay(final String productId) {
            Log.d("SdkApi", "pay: " + productId);
            // A second pay during an open attempt fails at once with "Pay busy!" and leaves the
            // first attempt running.
            if (purchasing) {
                purchaseListener.onFailure(productId, "Pay busy!");
                return;
            }

            purchasing = true;
            pendingProductId = productId;
            showPayingOverlay();
            if (billingClient.isReady()) {
                querySkuDetails(productId);
            } else {
                // If a connection is already in progress, connect returns, and that connection's
                // setup callback picks up the pending product.
                connect();
            }
        }

        /**
         * Looks up a single in-app product and launches the purchase flow for the first match.
         */
        void querySkuDetails(final String productId) {
            Log.d("SdkApi", "querySku: " + productId);
            List<String> skuList = new ArrayList<>();
            skuList.add(productId);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType("inapp");
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    Log.d("SdkApi", "querySku.result: " + billingResult.getResponseCode());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips results for an attempt that has already ended, for example one
                            // that a disconnect failed.
                            if (!purchasing)
                                return;

                            // There are three cases. OK with details launches the flow. OK with no
                            // details means the product ID is unknown. Any other code is a query
                            // failure.
                            if (billingResult.getResponseCode() == 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
                                SkuDetails skuDetails = skuDetailsList.get(0);
                                launchBillingFlow(productId, skuDetails);
                            } else if (billingResult.getResponseCode() == 0) {
                                purchasing = false;
                                hidePayingOverlay();
                                purchaseListener.onFailure(productId, "Sku not found: " + productId);
                            } else {
                                purchasing = false;
                                hidePayingOverlay();
                                purchaseListener.onFailure(productId, "Query sku failed, code=" + billingResult.getResponseCode());
                            }
                        }
                    });
                }
            });
        }

        /**
         * Code 0 only means the purchase screen opened. The outcome arrives later in
         * onPurchasesUpdated, so purchasing stays true.
         */
        void launchBillingFlow(final String productId, SkuDetails skuDetails) {
            Log.d("SdkApi", "launchPay: " + productId);
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            int rs = billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
            Log.d("SdkApi", "launchPay: code: " + rs);
            if (rs == 0) {
                //success
            } else if (rs == 1) {
                if (purchasing) {
                    purchasing = false;
                    hidePayingOverlay();
                    purchaseListener.onCancelled(productId);
                }
            } else {
                if (purchasing) {
                    purchasing = false;
                    hidePayingOverlay();
                    purchaseListener.onFailure(productId, "Launch billing flow failed, code=" + rs);
                }
            }
        }

        /**
         * Plain alias of queryPurchases, used by the outer refreshPurchases.
         */
        void refreshPurchases() {
            queryPurchases();
        }

        /**
         * After the connection ends, an open attempt is failed, so the caller still gets one
         * outcome for it.
         */
        void endConnection() {
            billingClient.endConnection();
            if (purchasing) {
                purchasing = false;
                hidePayingOverlay();
                purchaseListener.onFailure(pendingProductId,"Activity destroyed");
            }
        }

        /**
         * Purchases that complete while no pay call is open are dropped here because purchasing is
         * false. queryPurchases can pick them up later.
         */
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Log.d("SdkApi", "onPurchasesUpdated: " + billingResult.getDebugMessage());
            if (!purchasing)
                return;

            if (billingResult.getResponseCode() == 1) {
                purchasing = false;
                hidePayingOverlay();
                purchaseListener.onCancelled(pendingProductId);
            } else if (billingResult.getResponseCode() == 0) {
                // Consumes the first purchase whose SKUs include pendingProductId and then stops.
                // The attempt itself ends in the consume callback.
                if (purchases != null && purchases.size() > 0) {
                    for (Purchase purchase : purchases) {
                        Log.d("SdkApi", "onPurchasesUpdated: " + purchase);
                        if (containsProduct(purchase)) {
                            consumePurchase(pendingProductId, purchase, true);
                            return;
                        }
                    }
                }
            } else {
                purchasing = false;
                hidePayingOverlay();
                purchaseListener.onFailure(pendingProductId, "Purchase failed, code=" + billingResult.getResponseCode());
            }
        }

        /**
         * fromPurchaseFlow is true for pay results and false for queryPurchases. Calls from
         * queryPurchases always report, while pay-flow calls report only while the attempt is
         * still open.
         */
        void consumePurchase(final String productId, Purchase purchase, final boolean fromPurchaseFlow) {
            Log.d("SdkApi", "consume: " + productId);
            // purchase state 2 is pending; anything else is consumed
            if (purchase.getPurchaseState() != 2) {
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        Log.d("SdkApi", "onConsumeResponse: " + productId);
                        Log.d("SdkApi", "onConsumeResponse: " + billingResult.getDebugMessage());
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // purchasing and the overlay are cleared only when this product is
                                // the one being paid for. A restored purchase of another product
                                // still reports but leaves the open attempt running.
                                if (!fromPurchaseFlow ||  purchasing) {
                                    if (TextUtils.equals(pendingProductId, productId)) {
                                        purchasing = false;
                                        hidePayingOverlay();
                                    }
                                    // Code 0 means the token was consumed, and that is when the
                                    // product counts as delivered.
                                    if (billingResult.getResponseCode() == 0) {
                                        purchaseListener.onSuccess(productId);
                                    } else {
                                        purchaseListener.onFailure(productId, "Consume product failed, code=" + billingResult.getResponseCode());
                                    }
                                }
                            }
                        });
                    }
                };

                // Consumption works on the purchase token, not on the product ID.
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.consumeAsync(consumeParams, listener);
            } else {
                // A pending purchase is not consumed. It is reported through onPending under the
                // same open-attempt and product-match rules as a consume.
                if (!fromPurchaseFlow || purchasing) {
                    if (TextUtils.equals(pendingProductId, productId)) {
                        purchasing = false;
                        hidePayingOverlay();
                    }
                    purchaseListener.onPending(productId);
                }
            }
        }

        /**
         * True when any SKU of the purchase equals pendingProductId, so a multi-product purchase
         * matches if one of its SKUs does.
         */
        private boolean containsProduct(Purchase purchase) {
            for (String productId : purchase.getSkus())
                if (TextUtils.equals(productId, pendingProductId))
                    return true;
            return false;
        }

        /**
         * Returns when an overlay already exists, so repeated calls add only one.
         */
        private void showPayingOverlay() {
            if (payingOverlay != null) {
                return;
            }

            // Create text
            TextView textView = new TextView(activity);
            textView.setText("Paying...");
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            textView.setGravity(Gravity.CENTER);

            // Set padding
            int padding = dpToPx(15);
            textView.setPadding(padding, padding, padding, padding);

            // Set minimum size
            textView.setMinWidth(dpToPx(180));
            textView.setMinHeight(dpToPx(100));

            // Set background color with semi-transparency
            String backgroundColor = "#80000000";
            textView.setBackgroundColor(Color.parseColor(backgroundColor));

            // Create layout params for center positioning
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // Add margin
            int margin = dpToPx(50);
            // The 50dp margins keep the box off the screen edges, and the minimum width and height
            // still apply.
            params.setMargins(margin, margin, margin, margin);
            params.gravity = Gravity.CENTER;

            // Create a full-screen container to block user interactions with semi-transparent background
            FrameLayout overlayContainer = new FrameLayout(activity);
            overlayContainer.setClickable(true);  // Make it clickable to intercept touches
            overlayContainer.setFocusable(true);  // Make it focusable
            overlayContainer.setFocusableInTouchMode(true);
            overlayContainer.addView(textView, params);

            // Set semi-transparent background for the full overlay
            overlayContainer.setBackgroundColor(Color.parseColor("#30000000"));

            payingOverlay = overlayContainer;

            // Create layout params for full-screen overlay
            ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // addContentView puts the overlay over the existing content. The clickable container
            // then takes touches meant for the views below until hidePayingOverlay removes it.
            activity.addContentView(overlayContainer, containerParams);
        }

        /**
         * Example: on a display with density 2.0, dpToPx(15) gives 30 pixels. The cast drops any
         * fraction.
         */
        private int dpToPx(float dp) {
            return (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, dp,
                    activity.getResources().getDisplayMetrics());
        }

        /**
         * Does nothing when no overlay is shown, so every end path can call it without checking.
         */
        private void hidePayingOverlay() {
            if (payingOverlay != null) {
                ViewGroup parent = (ViewGroup) payingOverlay.getParent();
                if (parent != null) {
                    parent.removeView(payingOverlay);
                }
                payingOverlay = null;
            }
        }
    }
    //endregion

    class RewardedAdHolder {
        private MaxRewardedAd rewardedAd;
        /**
         * Stops a second loadAd while one is in progress. Either load callback clears it.
         */
        private boolean loading;
        /**
         * True from showAd until the ad is hidden or fails to display. A show call during that
         * window gets false at once.
         */
        private boolean showing = false;
        /**
         * Set by onUserRewarded during the current show and reported when the ad closes. It is
         * reset before each show and after each close.
         */
        private boolean rewarded;
        /**
         * Held for a single show and set to null after its result, so each show call gets at most
         * one onResult.
         */
        private Callback<Boolean> callback;

        MaxRewardedAdListener listener = new MaxRewardedAdListener() {
            @Override
            public void onRewardedVideoStarted(MaxAd ad) {

            }

            @Override
            public void onRewardedVideoCompleted(MaxAd ad) {

            }

            // Only this callback grants the reward; completing the video alone does not.
            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                // Rewarded ad was displayed and user should receive the reward
                rewarded = true;

            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                // Rewarded ad is ready to be shown. rewardedAd.isReady() will now return 'true'
                loading = false;
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                // Rewarded ad failed to load
                loading = false;
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
            }

            // The reward flag is reported only once the ad closes, then the next ad is preloaded.
            @Override
            public void onAdHidden(MaxAd ad) {
                // Rewarded ad is hidden, report the result
                showing = false;
                if (callback != null) {
                    callback.onResult(rewarded);
                    callback = null;
                }
                rewarded = false;
                // Preloads so the following show can succeed without a wait.
                load();
            }

            @Override
            public void onAdClicked(MaxAd ad) {
            }

            // Reports false even if a reward was already granted, then starts a reload.
            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                // Rewarded ad failed to display
                showing = false;
                rewarded = false;
                if (callback != null) {
                    callback.onResult(false);
                    callback = null;
                }
                load();
            }
        };

        /**
         * Each holder owns one ad unit and listens for all of its events.
         */
        RewardedAdHolder(String adUnitId) {
            rewardedAd = MaxRewardedAd.getInstance(adUnitId, activity);
            rewardedAd.setListener(listener);
        }

        /**
         * A call while a load is in progress returns without starting another.
         */
        void load() {
            if (loading) return;
            loading = true;
            rewardedAd.loadAd();
        }

        /**
         * Example: a show while no ad is ready reports false at once and starts a load, so a later
         * call may find an ad ready.
         */
        void show(Callback<Boolean> resultCallback) {
            if (showing) {
                resultCallback.onResult(false);
                return;
            }

            if (rewardedAd.isReady()) {
                callback = resultCallback;
                // Reset before showAd so a leftover true from an earlier show cannot reach this
                // result.
                rewarded = false;
                showing = true;
                rewardedAd.showAd();
            } else {
                resultCallback.onResult(false);
                load();
            }
        }

        /**
         * Releases the MAX ad. The holder is not reused after this.
         */
        void destroy() {
            rewardedAd.destroy();
        }
    }

    /**
     * Wraps one MAX interstitial ad unit. Its loading flag marks an ad being shown, from show
     * until the ad is hidden or fails to display, and show returns while it is set.
     */
    class InterstitialAdHolder {
        private MaxInterstitialAd interstitialAd;
        boolean loading = false;
        /**
         * The no-argument Handler uses the creating thread's looper. Delayed retry loads run
         * there, and destroy cancels them.
         */
        Handler handler = new Handler();
        /**
         * Counts consecutive load failures. It resets on a successful load and sets the backoff
         * exponent.
         */
        private int retryCount;
        /**
         * The placement of the ad being shown. Its close time goes into lastShownTimes.
         */
        String pendingPlacement;

        MaxAdListener listener = new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                // A successful load resets the backoff to its shortest delay.
                retryCount = 0;
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {

            }

            @Override
            public void onAdClicked(MaxAd ad) {

            }

            // Reloads for the next show and stamps the placement with the close time, which starts
            // its cooldown.
            @Override
            public void onAdHidden(MaxAd ad) {
                loading = false;
                load();
                if (!TextUtils.isEmpty(pendingPlacement)) {
                    lastShownTimes.put(pendingPlacement, System.currentTimeMillis());
                    pendingPlacement = null;
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                //loading failed
                loading = false;
                retryCount = retryCount + 1;
                // The delay doubles with each failure and caps at 2^6. Failures 1, 2 and 3 wait 2,
                // 4 and 8 seconds, and the sixth and later wait 64 seconds.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryCount)));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Calls loadAd directly, so a failure here schedules the next, longer
                        // retry through this same listener.
                        interstitialAd.loadAd();
                    }
                }, delayMillis);
                Log.e("SdkApi", "onAdLoadFailed: " + error.getCode() +", " + error.getMessage());
            }

            // Clears the showing flag and reloads. No lastShownTimes entry is written, so a failed
            // display starts no cooldown.
            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                loading = false;
                load();
                Log.e("SdkApi", "onAdDisplayFailed: " + error.getCode() +", " + error.getMessage());
            }
        };

        InterstitialAdHolder(String adUnitId) {
            interstitialAd = new MaxInterstitialAd(adUnitId, activity);
            interstitialAd.setListener(listener);
        }

        /**
         * Has no in-progress guard; every call goes straight to the MAX SDK.
         */
        void load() {
            interstitialAd.loadAd();
        }

        /**
         * If no ad is ready, it starts a load and shows nothing. The caller gets no signal either
         * way.
         */
        void show(String placement) {
            if(loading) return;
            if (interstitialAd.isReady()) {
                loading = true;
                pendingPlacement = placement;
                interstitialAd.showAd();
            } else {
                load();
            }
        }

        void destroy() {
            // Removes pending retry posts so that no loadAd runs after the ad is destroyed.
            handler.removeCallbacksAndMessages(null);
            interstitialAd.destroy();
        }
    }

    //region Purchase

    public void setPurchaseListener(PurchaseListener purchaseListener) {
        // The listener is stored on the billing manager that initAds created.
        billing.setPurchaseListener(purchaseListener);
    }

    /**
     * Posts to the UI thread so that pay and the billing callbacks, which also post there, change
     * the purchase state on one thread.
     */
    public void purchase(final String sku) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                billing.pay(sku);
            }
        });
    }

    /**
     * Runs on the caller's thread, but the query result is still handled on the UI thread.
     */
    public void queryPurchases() {
        billing.queryPurchases();
    }
    //endregion

    //region Rewarded Video

    /**
     * Show rewarded video ad
     */
    public void showRewardedAd(final String placement, final Callback<Boolean> callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Offline counts as no ad, and the caller gets false without any holder being
                // touched.
                if (DeviceState.getInstance().getStatus() == DeviceState.ConnectionStatus.OFFLINE) {
                    //not connected to network
                    callback.onResult(false);
                    return;
                }

                if (!sdkReady) {
                    // sdk not ready
                    callback.onResult(false);
                    return;
                }

                // When the config says to skip rewarded video, the reward is granted at once with
                // no ad. This check comes before the enabled check, so it applies even when
                // rewarded ads are off.
                if (config.isSkipRewardVideoAd()) {
                    callback.onResult(true);
                    return;
                }

                if (rewardedAds == null) {
                    // rewarded ads not enabled
                    callback.onResult(false);
                    return;
                }

                // Example: with no test group, placement "level_end" uses the "level_end" holder
                // if one exists, else the "" holder. With test group "B", every placement uses
                // holder "B", or "" if there is no "B".
                String group = TextUtils.isEmpty(testGroup) ? placement : testGroup;
                RewardedAdHolder holder = rewardedAds.get(group);
                if (holder == null) {
                    holder = rewardedAds.get("");
                }
                if (holder != null) {
                    holder.show(callback);
                } else {
                    callback.onResult(false);
                }
            }
        });
    }

    //endregion

    //region Interstitial ad
    /**
     * Show interstitial ad
     */
    public void showInterstitialAd(final String placement) {
        // Every early return is silent, because interstitials have no result callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (DeviceState.getInstance().getStatus() == DeviceState.ConnectionStatus.OFFLINE) {
                    //not connected to network
                    return;
                }

                if (!sdkReady) {
                    // sdk not ready
                    return;
                }

                if (interstitialAds == null) {
                    // interstitial ads not enabled
                    return;
                }

                // The no-ads check comes after the readiness checks, and like them it shows
                // nothing and reports nothing.
                if (isNoAds()) {
                    return;
                }

                // The value is seconds, either "min,max" or one number. A null entry for the
                // placement falls back to the "" entry, while an empty string means no cooldown at
                // all.
                String adPartTime = config.getInterstitialAdAdPartTime(placement);
                if (adPartTime == null) {
                    adPartTime = config.getInterstitialAdAdPartTime("");
                }
                if(!TextUtils.isEmpty(adPartTime)) {
                    String[] values = adPartTime.split(",");
                    float min;
                    float max;
                    if(values.length > 1) {
                        min = Float.parseFloat(values[0]);
                        max = Float.parseFloat(values[1]);
                    } else {
                        min = max = Float.parseFloat(values[0]);
                    }
                    Random random = new Random();
                    // A fresh random gap in [min, max) is drawn on every call. Example: "30,60"
                    // with nextFloat 0.5 gives 45 seconds, so an ad closed 40 s ago blocks this
                    // one and one closed 50 s ago lets it through.
                    float seconds = min + random.nextFloat() * (max - min);

                    // A placement that has never been shown has no timestamp and passes.
                    Long lastShownTimestamp = lastShownTimes.get(placement);
                    if (lastShownTimestamp != null) {
                        long diff = System.currentTimeMillis() - lastShownTimestamp;
                        if (diff < seconds * 1000) {
                            // too many ads in the designated part of time
                            return;
                        }
                    }
                }

                String group = TextUtils.isEmpty(testGroup) ? placement : testGroup;
                InterstitialAdHolder holder = interstitialAds.get(group);
                if (holder == null) {
                    holder = interstitialAds.get("");
                }
                if (holder != null) {
                    // The placement, not the group, goes to the holder, so the cooldown stays per
                    // placement.
                    holder.show(placement);
                }
            }
        });
    }

    //endregion

    //region Banner Ad

    /**
     * Show banner
     */
    public void showBanner(final String placement) {
        // Uses runWhenReady, so unlike the rewarded and interstitial calls, a banner request made
        // before init is queued instead of dropped.
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                if (DeviceState.getInstance().getStatus() == DeviceState.ConnectionStatus.OFFLINE) {
                    //not connected to network
                    return;
                }

                // Asking again for the banner already on screen does nothing, which avoids
                // reloading it.
                if (TextUtils.equals(bannerPlacement, placement)) {
                    return;
                }

                // Any old banner is removed before the no-ads check, so switching placements while
                // noAds is on leaves no banner on screen.
                if (bannerContainer != null) {
                    removeBannerView();
                }

                if (isNoAds()) {
                    return;
                }

                int layoutPos;
                // A banner type other than top or bottom shows nothing.
                switch (config.getBannerType()) {
                    case SdkConfig.BANNER_TYPE_BOTTOM: {
                        layoutPos = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    } break;
                    case SdkConfig.BANNER_TYPE_TOP: {
                        layoutPos = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    } break;
                    default: return;
                }

                Map<String, String> bannerAdGroupMap = config.getBannerAdGroupMap();
                // A null placement shows nothing, but only after any previous banner has been
                // removed above.
                if (placement == null) {
                    return;
                }

                String group = TextUtils.isEmpty(testGroup) ? placement : testGroup;
                // An empty group skips the map lookup. A missing or empty unit ID falls back to
                // the "" entry, and if that is empty too, nothing is shown and bannerPlacement
                // keeps its old value.
                String adUnitId = TextUtils.isEmpty(group) ? null : bannerAdGroupMap.get(group);
                if (TextUtils.isEmpty(adUnitId)) {
                    adUnitId = bannerAdGroupMap.get("");
                }

                if (!TextUtils.isEmpty(adUnitId)) {
                    bannerContainer = new FrameLayout(activity);
                    ViewGroup rootView = activity.findViewById(android.R.id.content);
                    // A black bar 50dp tall and the full width, pinned to the top or bottom by
                    // layoutPos, holds the ad view.
                    int barSize = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            50f,
                            activity.getResources().getDisplayMetrics() );
                    FrameLayout.LayoutParams containerLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, barSize);

                    // Align top or bottom
                    containerLayout.gravity = layoutPos;
                    rootView.addView(bannerContainer, containerLayout);
                    bannerContainer.setBackgroundColor(Color.BLACK);

                    // Expects a dimen named banner_height in the app package. If it is absent,
                    // getIdentifier returns 0 and getDimensionPixelSize throws.
                    int resourceId = activity.getResources().getIdentifier("banner_height", "dimen", activity.getPackageName());
                    int height = activity.getResources().getDimensionPixelSize(resourceId);

                    bannerView = new MaxAdView(adUnitId, activity);
                    FrameLayout.LayoutParams banner = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
                    banner.gravity = Gravity.CENTER;

                    bannerContainer.addView(bannerView, banner);
                    bannerView.loadAd();
                    // Recorded only once a banner has been built, so the same-placement check
                    // above matches only a real banner.
                    bannerPlacement = placement;
                }
            }
        });
    }

    /**
     * Hide banner
     */
    public void hideBanner() {
        // Posts to the UI thread. It clears the placement even when no banner exists, so the next
        // showBanner for any placement builds one.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bannerContainer != null) {
                    removeBannerView();
                }
                bannerPlacement = null;
            }
        });
    }

    /**
     * Runs the action now on the UI thread if MAX is initialized; otherwise keeps it for the init
     * callback.
     */
    private void runWhenReady(final Runnable action) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sdkReady) {
                    action.run();
                } else {
                    // Replaces any earlier queued action.
                    pendingAction = action;
                }
            }
        });
    }

    /**
     * The caller must check that bannerContainer is non-null. The container leaves the layout
     * before bannerView is destroyed.
     */
    private void removeBannerView(){
        ViewGroup parent = (ViewGroup) bannerContainer.getParent();
        if (parent != null) {
            parent.removeView(bannerContainer);
        }
        bannerContainer = null;
        bannerView.destroy();
        bannerView = null;
    }
    //endregion

    //region rate dialog

    private LikeDialog rateDialog;

    /**
     * Runs the action once PermissionManager has initialized. State 2 runs it now, state 1 waits
     * for onInitSuccess, and any other state, or a failed init, drops it.
     */
    private void runAfterInit(final Runnable action){
        Runnable task = new Runnable() {
            @Override
            public void run() {
                switch (PermissionManager.getInstance().getInitState()) {
                    case 1:
                        PermissionManager.getInstance().addInitListener(new LogListener() {
                            @Override
                            public void onInitSuccess(boolean fromLocalConfig) {
                                action.run();
                            }

                            @Override
                            public void onInitFailed(Throwable error, String message) {

                            }
                        });
                        break;
                    case 2:
                        action.run();
                        break;
                    default:
                        break;
                }
            }
        };
        // Runs in place on the main thread and posts from any other thread, so the init state is
        // read on the UI thread.
        if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
            activity.runOnUiThread(task);
        } else {
            task.run();
        }
    }

    /**
     * Only one dialog exists at a time: rateDialog is set while it is shown and cleared on
     * dismiss. LikeDialog.shouldShow decides whether it appears at all.
     */
    public void showRateDialog(final Activity activity) {
        runAfterInit(new Runnable() {
            @Override
            public void run() {
                if (rateDialog != null || !LikeDialog.shouldShow()) {
                    return;
                }
                // Uses the Activity passed in, which shadows the field.
                rateDialog = PermissionManager.getInstance().showLikeDialog( activity);
                rateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        rateDialog = null;
                    }
                });
            }
        });
    }
    //endregion

    //########lifecycle########

    void onPause(){
    }

    /**
     * These lifecycle hooks have empty bodies. Ads and billing are neither paused nor reconnected
     * through them.
     */
    void onResume(){
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public void onNewIntent(Intent intent) {

    }

    void onStart() {

    }

    public void onStop(){
    }
}
