/*
 * Maps country codes to prices in a HashMap that only this package fills; readers get null for a
 * country that has no price.
 */
package com.galronor.android.library.account.soap;

import java.util.HashMap;

/**
 * The price of one card for each recipient country, keyed by the country code.
 */
public class PriceList {

    /**
     * Keys are compared exactly, so the code must match the server's spelling and case.
     */
    private final HashMap<String, ItemPrice> mPrices = new HashMap<String, ItemPrice>();

    public PriceList() {
    }

    /**
     * put replaces any earlier price for the same code, so the last one added wins.
     */
    void add(String countryCode, ItemPrice item) {
        mPrices.put(countryCode, item);
    }

    /** The price for a recipient in that country, or null when there is none. */
    public ItemPrice get(String countryCode) {
        return mPrices.get(countryCode);
    }

    public static class ItemPrice {
        /** The decimal text as the server gives it, e.g. "1.99". */
        public final String price;
        /** The ISO code, e.g. "USD". */
        public final String currency;
        public final String symbol;

        ItemPrice(String price, String currency, String symbol) {
            this.price = price;
            this.currency = currency;
            this.symbol = symbol;
        }
    }
}
