// Stand-in for Play Billing's Purchase: one product, a state (1 PURCHASED, 2 PENDING) and a token.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

public class Purchase {
    private final String sku;
    private final int purchaseState;
    private final String purchaseToken;

    /**
     * Takes the fields directly; Play Billing's constructor takes the purchase JSON and signature
     * instead.
     */
    public Purchase(String sku, int purchaseState, String purchaseToken) {
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public String toString() {
        return "Purchase(" + sku + ", state=" + purchaseState + ", " + purchaseToken + ")";
    }
}
