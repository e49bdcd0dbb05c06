/*
 * Holds the three values PurchasePlay takes from Play's purchase data once a purchase succeeds,
 * fixed at construction and read through the getters.
 */
package com.galronor.android.library.photostudio.cards;

/**
 * A paid Google Play purchase: the order, the product bought and the token that proves it.
 */
public class Purchase {
    private final String mOrderId;
    private final String mSku;
    private final String mToken;

    public Purchase(String orderId, String sku, String token) {
        mOrderId = orderId;
        mSku = sku;
        mToken = token;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
