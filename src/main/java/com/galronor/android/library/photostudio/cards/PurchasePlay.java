/*
 * Prices and pays for a card through Google Play billing. init checks billing support and keeps
 * the billing object only when it is supported. loadPrices asks Play for postcard_1 to postcard_20
 * on a new thread and swaps in the price map on the main thread. purchase starts Play's screen for
 * the product matching the recipient count, and onActivityResult, which the activity must forward
 * here, turns its result into a Purchase for the stored listener.
 */
package com.galronor.android.library.photostudio.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.stubs.PlayBilling;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pays for a card with Google Play in-app billing. There is one product per number of charged
 * recipients; its price comes from Play. Every listener is called on the main thread.
 */
public class PurchasePlay {
    /** The request code of the purchase screen; the activity's own requests use others. */
    private static final int REQ_PURCHASE = 0x5001;
    /** Products are asked for from one recipient up to this many. */
    private static final int MAX_PRODUCTS = 20;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PlayBilling mBilling;
    private String mAccountName;
    /**
     * Starts empty, so getPrice returns null until loadPrices succeeds; the map is replaced whole
     * on the main thread, never merged.
     */
    private Map<String, String> mPrices = new HashMap<String, String>();
    private OnPurchaseDoneListener mPurchaseListener;

    public interface OnInitDoneListener {
        void onSuccess();
        void onException(ZException e);
    }

    public interface OnPricesLoadedListener {
        void onSuccess();
        void onException(Exception e);
    }

    public interface OnPurchaseDoneListener {
        void onSuccess(Purchase purchase);
        void onException(ZException e);
    }

    /**
     * The product for this many charged recipients, e.g. "postcard_3" for three.
     */
    public static String getSKU(Address[] addresses) {
        return sku(addresses.length);
    }

    private static String sku(int count) {
        // For example, two recipients give "postcard_2"; an empty array gives "postcard_0", which
        // loadPrices never asks for.
        return "postcard_" + count;
    }

    /**
     * Sets up billing for the account, whose name goes with each purchase.
     */
    public void init(Context ctx, String accountName, final OnInitDoneListener listener) {
        mAccountName = accountName;
        PlayBilling billing = new PlayBilling(ctx);
        // The support check runs on the calling thread; only the answer is posted to the main
        // thread.
        final boolean supported = billing.isBillingSupported();
        // When unsupported, mBilling stays as it was, null after construction, and purchase then
        // fails with de_play.
        if (supported)
            mBilling = billing;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (supported)
                    listener.onSuccess();
                else listener.onException(new ZException(R.string.de_play));
            }
        });
    }

    /**
     * Loads the prices of the products in the background.
     */
    public void loadPrices(final OnPricesLoadedListener listener) {
        // Captured before the thread starts, so the background work uses one billing object
        // throughout.
        final PlayBilling billing = mBilling;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> skus = new ArrayList<String>();
                for (int i = 1; i <= MAX_PRODUCTS; i++)
                    skus.add(sku(i));
                Runnable done;
                try {
                    final Map<String, String> prices = billing.getPrices(skus);
                    done = new Runnable() {
                        @Override
                        public void run() {
                            mPrices = prices;
                            listener.onSuccess();
                        }
                    };
                } catch (final RuntimeException e) {
                    done = new Runnable() {
                        @Override
                        public void run() {
                            listener.onException(e);
                        }
                    };
                }
                mHandler.post(done);
            }
        }).start();
    }

    /**
     * The price of the product for these charged recipients, or null when Play offers none.
     */
    public String getPrice(Address[] addresses) {
        return mPrices.get(getSKU(addresses));
    }

    /**
     * Starts Play's purchase screen; its result comes back through onActivityResult.
     */
    public void purchase(Address[] addresses, Activity act, final OnPurchaseDoneListener listener) {
        // No billing object or no buy intent both end in an asynchronous de_play failure.
        Intent buy = mBilling == null ? null : mBilling.getBuyIntent(getSKU(addresses), mAccountName);
        if (buy == null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onException(new ZException(R.string.de_play));
                }
            });
            return;
        }
        mPurchaseListener = listener;
        act.startActivityForResult(buy, REQ_PURCHASE);
    }

    /**
     * Takes the result of the purchase screen this class started; false for any other request.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_PURCHASE)
            return false;
        OnPurchaseDoneListener listener = mPurchaseListener;
        // Cleared before calling out, so the same result cannot be reported twice.
        mPurchaseListener = null;
        if (listener == null)
            return true;
        Purchase purchase = null;
        String paid = data == null ? null : data.getStringExtra(PlayBilling.INAPP_PURCHASE_DATA);
        if (resultCode == Activity.RESULT_OK && paid != null
                && data.getIntExtra(PlayBilling.RESPONSE_CODE, -1) == PlayBilling.RESPONSE_OK) {
            try {
                JSONObject json = new JSONObject(paid);
                // Any of the three keys missing throws JSONException, which leaves purchase null
                // and reports failure; the product comes from productId, not from the sku this
                // class asked for.
                purchase = new Purchase(json.getString("orderId"), json.getString("productId"), json.getString("purchaseToken"));
            } catch (JSONException e) {
                // not a purchase
            }
        }
        if (purchase != null)
            listener.onSuccess(purchase);
        else listener.onException(new ZException(R.string.de_play));
        return true;
    }
}
