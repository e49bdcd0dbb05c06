/*
 * STAND-IN for Google Play's in-app billing service, which is neither served here nor rebuilt.
 * It sets up, but has no product on sale, so it offers no price; its purchase screen answers every
 * purchase as cancelled by the user. Only a test's own calls change that: addProduct puts a product
 * on sale at a price, and acceptNextPurchase makes the next purchase screen answer paid, with the
 * given order id and token. No start, setting or preference reaches them.
 */
package com.galronor.android.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayBilling {
    /** Response codes, in the purchase screen's result under RESPONSE_CODE. */
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    /** The paid purchase as JSON: orderId, productId, purchaseToken, developerPayload. */
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String EXTRA_SKU = "sku";
    private static final String EXTRA_PAYLOAD = "payload";

    private static final Map<String, String> sProducts = new HashMap<String, String>();
    private static String[] sNextPurchase;

    private final Context mContext;

    public PlayBilling(Context context) {
        mContext = context.getApplicationContext();
    }

    /** In-app billing works on this device. */
    public boolean isBillingSupported() {
        return true;
    }

    /** The prices of those of the products that are on sale, by product id. */
    public Map<String, String> getPrices(List<String> skus) {
        Map<String, String> prices = new HashMap<String, String>();
        synchronized (sProducts) {
            for (String sku : skus)
                if (sProducts.containsKey(sku))
                    prices.put(sku, sProducts.get(sku));
        }
        return prices;
    }

    /** The purchase screen for a product, to start for a result; null when it is not on sale. */
    public Intent getBuyIntent(String sku, String developerPayload) {
        synchronized (sProducts) {
            if (!sProducts.containsKey(sku))
                return null;
        }
        return new Intent(mContext, BuyActivity.class).putExtra(EXTRA_SKU, sku).putExtra(EXTRA_PAYLOAD, developerPayload);
    }

    /** For tests: puts a product on sale at the given price. */
    public static void addProduct(String sku, String price) {
        synchronized (sProducts) {
            sProducts.put(sku, price);
        }
    }

    /** For tests: the next purchase screen answers paid, with this order id and token. */
    public static synchronized void acceptNextPurchase(String orderId, String token) {
        sNextPurchase = new String[] {orderId, token};
    }

    /** For tests: no product on sale and no purchase accepted, as at the start. */
    public static void reset() {
        synchronized (sProducts) {
            sProducts.clear();
        }
        acceptNextPurchase(null, null);
    }

    private static synchronized String[] takeNextPurchase() {
        String[] next = sNextPurchase;
        sNextPurchase = null;
        return next == null || next[0] == null ? null : next;
    }

    /** The purchase screen: answers at once, cancelled unless a test accepted this purchase. */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String[] purchase = takeNextPurchase();
            if (purchase == null) {
                setResult(RESULT_CANCELED, new Intent().putExtra(RESPONSE_CODE, RESPONSE_USER_CANCELED));
            } else {
                try {
                    String data = new JSONObject().put("orderId", purchase[0]).put("productId", getIntent().getStringExtra(EXTRA_SKU))
                            .put("purchaseToken", purchase[1]).put("developerPayload", getIntent().getStringExtra(EXTRA_PAYLOAD)).toString();
                    setResult(RESULT_OK, new Intent().putExtra(RESPONSE_CODE, RESPONSE_OK).putExtra(INAPP_PURCHASE_DATA, data));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            finish();
        }
    }
}
