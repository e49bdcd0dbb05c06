/*
 * Parses a postcard price list: a payload handler on PriceListItems reads each
 * PostcardPriceListItem's currency, symbol, gateway, price and recipient country code into fields,
 * and at the item's end adds an ItemPrice keyed by country code to pricesPayPal when the gateway
 * is PAYPAL. Template subtrees are skipped, and any other unknown child of an item is skipped
 * whole.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.R;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZaResponseGetPostcardPriceList extends ZaResponse {


    public static final String TAG1 = "GetPostcardPriceListResponse";
    public static final String TAG2 = "GetPostcardPriceListResult";

    /**
     * Holds only PAYPAL-gateway entries; items for other gateways are read and discarded.
     */
    public PriceList pricesPayPal = new PriceList();

    ZaResponseGetPostcardPriceList() throws ZException {

    }

    public void parse(InputSource inSource) throws ZException {

        super.parse(inSource, TAG1, TAG2, "PriceListItems", new GetPostcardPriceListHandler());
    }


    private class GetPostcardPriceListHandler extends ResponseHandler {

        private static final int ITEM = 1;
        private static final int CURRENCY = 2;
        private static final int SYMBOL = 3;
        private static final int METHOD = 4;
        private static final int PRICE = 5;
        private static final int CC = 6;
        private static final int TEMPLATE = 7;

        /**
         * Values of the current item, set as each child closes. They are not cleared between
         * items, so an item lacking an element reuses the previous item's value.
         */
        private String symbol;
        private String currency;
        private String method;
        private String price;
        private String cc;

        @Override
        public void startElement(String uri, String name, String qName, Attributes attr) throws SAXException {

            if (super.startElement(name)) return;

            switch (mState) {

                case _START:
                    if (name.equals("PostcardPriceListItem"))
                        mState = ITEM;
                    else
                        skipTag(name);
                    break;

                // Children may come in any order; each is a leaf whose end tag returns to ITEM.
                case ITEM:
                    if (name.equals("Currency"))
                        mState = CURRENCY;
                    else if (name.equals("CurrencySymbol"))
                        mState = SYMBOL;
                    else if (name.equals("PaymentGateway"))
                        mState = METHOD;
                    else if (name.equals("Price"))
                        mState = PRICE;
                    else if (name.equals("RecipientCountryCode"))
                        mState = CC;
                    else if (name.equals("Template"))
                        mState = TEMPLATE;
                    else
                        skipTag(name);
                    break;


                // Template's content is ignored, and its children are skipped.
                case TEMPLATE:
                    skipTag(name);
                    break;
            }
        }

        @Override
        public void endElement(String uri, String name, String qName) throws SAXException {

            // The end of PriceListItems returns the reader to the envelope handler.
            if (super.endElement(name, "PriceListItems")) return;

            switch (mState) {

                // Any end tag other than the item's own here means broken nesting, since
                // children's ends are handled in their own states.
                case ITEM:
                    if (name.equals("PostcardPriceListItem")) {
                        mState = _START;
                        // The gateway test is exact and case-sensitive, so 'PayPal' is not added;
                        // e.g. method 'PAYPAL', cc 'DE', price '2.50' adds that price under 'DE'.
                        if (method.equals("PAYPAL"))
                            pricesPayPal.add(cc, new PriceList.ItemPrice(price, currency, symbol));
                    } else
                        throw new SAXException(new ZException(R.string.ze_syntax));
                    break;

                case CURRENCY:
                    currency = data.toString();
                    mState = ITEM;
                    break;

                case SYMBOL:
                    symbol = data.toString();
                    mState = ITEM;
                    break;

                case METHOD:
                    method = data.toString();
                    mState = ITEM;
                    break;

                case PRICE:
                    price = data.toString();
                    mState = ITEM;
                    break;

                case CC:
                    cc = data.toString();
                    mState = ITEM;
                    break;

                // Reached at Template's own end; ends of its children were absorbed by the skip
                // started in startElement.
                case TEMPLATE:
                    mState = ITEM;
                    break;
            }
        }

    }
}
