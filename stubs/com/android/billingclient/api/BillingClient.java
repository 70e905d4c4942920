// Stand-in for Play Billing's BillingClient: answers on the main looper; a billing flow ends cancelled (unpaid) unless a test set the next result.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    /** Owned, unconsumed purchases (paid or pending), shared by all clients. */
    public static final List<Purchase> ownedPurchases = new ArrayList<>();
    /** Purchase state the next billing flow ends with; 0 means cancelled by the user. */
    private static int nextPurchaseState;
    private static int tokenCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;
    private boolean ready;

    /** Test only: the next billing flow pays (1, PURCHASED) or pends (2, PENDING) instead of being cancelled. */
    public static void setNextPurchaseResult(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    /** Test only: forgets owned purchases and any result set for the next flow. */
    public static void resetForTest() {
        ownedPurchases.clear();
        nextPurchaseState = 0;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private final BillingClient client = new BillingClient();

        public Builder setListener(PurchasesUpdatedListener listener) {
            client.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return client;
        }
    }

    private static BillingResult ok() {
        return new BillingResult(0, "OK");
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(ok());
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * skuType is ignored, so every owned purchase is listed; Play Billing lists only that type.
     */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
        handler.post(() -> responseListener.onQueryPurchasesResponse(ok(), new ArrayList<>(ownedPurchases)));
    }

    /**
     * Any non-empty id gets details, where Play Billing answers only for products the app sells.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            if (!sku.isEmpty()) {
                details.add(new SkuDetails(sku));
            }
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(ok(), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int state = nextPurchaseState;
        nextPurchaseState = 0;
        if (state == 0) {
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(1, "User canceled"), null));
        } else {
            final Purchase purchase = new Purchase(params.skuDetails.sku, state, "token-" + ++tokenCount);
            ownedPurchases.add(purchase);
            handler.post(() -> listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase)));
        }
        return ok();
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        handler.post(() -> {
            boolean owned = ownedPurchases.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
            responseListener.onConsumeResponse(owned ? ok() : new BillingResult(8, "Item not owned"), params.purchaseToken);
        });
    }
}
