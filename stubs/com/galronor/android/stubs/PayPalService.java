/*
 * STAND-IN for PayPal's payment service, which is neither served here nor rebuilt. Its payment
 * screen answers every payment as cancelled by the payer. Only a test's own call to
 * acceptNextPayment makes the next payment screen answer paid, with the given payment id. No
 * start, setting or preference reaches it.
 */
package com.galronor.android.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PayPalService {
    /** The id of the payment made, in the payment screen's RESULT_OK data. */
    public static final String EXTRA_PAYMENT_ID = "payment_id";
    private static final String EXTRA_AMOUNT = "amount";
    private static final String EXTRA_CURRENCY = "currency";

    private static String sNextPayment;

    /** The payment screen for an amount (decimal text) in a currency (ISO code), to start for a result. */
    public static Intent paymentIntent(Context ctx, String amount, String currency) {
        return new Intent(ctx, PaymentActivity.class).putExtra(EXTRA_AMOUNT, amount).putExtra(EXTRA_CURRENCY, currency);
    }

    /** For tests: the next payment screen answers paid, with this payment id. */
    public static synchronized void acceptNextPayment(String paymentId) {
        sNextPayment = paymentId;
    }

    private static synchronized String takeNextPayment() {
        String next = sNextPayment;
        sNextPayment = null;
        return next;
    }

    /** The payment screen: answers at once, cancelled unless a test accepted this payment. */
    public static class PaymentActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String paymentId = takeNextPayment();
            if (paymentId == null)
                setResult(RESULT_CANCELED);
            else setResult(RESULT_OK, new Intent().putExtra(EXTRA_PAYMENT_ID, paymentId));
            finish();
        }
    }
}
