/*
 * Prices and pays for a card through PayPal. init fetches the price list once on a background
 * thread; getPrice and purchase then add up the recipients' country prices, and purchase hands the
 * total and currency to PayPal's payment screen. The activity must pass its onActivityResult calls
 * here, and they reach the one listener stored by purchase.
 */
package com.galronor.android.library.photostudio.cards;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.galronor.android.library.account.soap.PriceList;
import com.galronor.android.library.account.soap.ZaRequestGetPostcardPriceList;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.stubs.PayPalService;

import java.math.BigDecimal;

/**
 * Pays for a card with PayPal. Each charged recipient costs the price of its country in the
 * account server's PayPal price list. Every listener is called on the main thread.
 */
public class PurchasePayPal {
    /** The request code of the payment screen; the activity's own requests use others. */
    private static final int REQ_PAYMENT = 0x5002;

    /**
     * Posting failures through the main looper means the listener runs after purchase returns,
     * never inside it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Loaded on a background thread, read on the main thread. */
    private volatile PriceList mPrices;
    /**
     * Holds one pending payment at a time; a second purchase before the result arrives replaces
     * the first listener.
     */
    private OnPurchaseDoneListener mPurchaseListener;

    public interface OnPurchaseDoneListener {
        void onSuccess(String orderId);
        void onException(ZException e);
        void onCancel();
    }

    /**
     * Loads the PayPal price list from the account server. Runs on a background thread.
     */
    public void init() throws ZException {
        mPrices = new ZaRequestGetPostcardPriceList(Globals.res.getConfiguration().locale.getLanguage()).execute().pricesPayPal;
    }

    /**
     * Drops the prices and a payment still waiting for its result.
     */
    public void destroy() {
        mPrices = null;
        // A result arriving after this is consumed without calling any listener.
        mPurchaseListener = null;
    }

    /**
     * The sum of the prices of the recipients' countries in the list's currency, with its symbol,
     * e.g. "$4.48"; null when the prices are not loaded or a country has none.
     */
    public String getPrice(Address[] addresses) {
        Total total = getTotal(addresses);
        // toPlainString keeps the sum out of exponent notation, and BigDecimal keeps the prices'
        // scale, so "2.24" plus "2.24" gives "4.48".
        return total == null ? null : total.item.symbol + total.sum.toPlainString();
    }

    /** A sum of prices and the price item that gives its currency. */
    private static class Total {
        final BigDecimal sum;
        final PriceList.ItemPrice item;

        Total(BigDecimal sum, PriceList.ItemPrice item) {
            this.sum = sum;
            this.item = item;
        }
    }

    private Total getTotal(Address[] addresses) {
        // Read once into a local, so a concurrent write cannot change it partway through the loop.
        PriceList prices = mPrices;
        if (prices == null || addresses.length == 0)
            return null;
        // The currency and symbol come from the first recipient's item alone; the others only add
        // their price.
        PriceList.ItemPrice first = null;
        BigDecimal sum = BigDecimal.ZERO;
        for (Address address : addresses) {
            PriceList.ItemPrice item = prices.get(address.cc);
            // One country without a price, or a price that is not a decimal, voids the whole total
            // rather than giving a partial sum.
            if (item == null)
                return null;
            if (first == null)
                first = item;
            try {
                sum = sum.add(new BigDecimal(item.price));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return new Total(sum, first);
    }

    /**
     * Starts PayPal's payment screen for the price of these recipients; its result comes back
     * through onActivityResult.
     */
    public void purchase(Address[] addresses, Activity act, final OnPurchaseDoneListener listener) {
        Total total = getTotal(addresses);
        if (total == null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onException(new ZException(R.string.de_paypal));
                }
            });
            return;
        }
        mPurchaseListener = listener;
        act.startActivityForResult(PayPalService.paymentIntent(act, total.sum.toPlainString(), total.item.currency), REQ_PAYMENT);
    }

    /**
     * Takes the result of the payment screen this class started; false for any other request.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_PAYMENT)
            return false;
        OnPurchaseDoneListener listener = mPurchaseListener;
        // Cleared before calling out, so a repeated result cannot report the same payment twice.
        mPurchaseListener = null;
        if (listener == null)
            return true;
        String orderId = data == null ? null : data.getStringExtra(PayPalService.EXTRA_PAYMENT_ID);
        // RESULT_OK without a payment id is reported as a failure, not a success.
        if (resultCode == Activity.RESULT_OK && orderId != null)
            listener.onSuccess(orderId);
        else if (resultCode == Activity.RESULT_CANCELED)
            listener.onCancel();
        else listener.onException(new ZException(R.string.de_paypal));
        return true;
    }
}
