/*
 * Confirms a bundle's order. Sends the credentials, the language and the card's bundle id with its
 * four payment fields, then parses the answer into a ZaResponseConfirmPostcardBundle.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.cards.Postcard;

public class ZaRequestConfirmPostcardBundle extends ZaRequest {

    public ZaRequestConfirmPostcardBundle(String email, String pass, String lang, Postcard card) {
        super("ConfirmPostcardBundle");
        // The card's fields are read only here, when the request is built, so later changes to the
        // card are not sent.
        add("Email", email);
        add("PasswordHash", pass);
        add("Language", lang);
        add("BundleId", card.bundleId);
        // the payment: all four are "Free" for a free order
        add("OrderId", card.orderId);
        add("Sku", card.sku);
        add("PurchaseToken", card.purchaseToken);
        add("Paid", card.paid);
    }

    @Override
    public ZaResponseConfirmPostcardBundle execute() throws ZException {
        ZaResponseConfirmPostcardBundle response = new ZaResponseConfirmPostcardBundle();
        response.parse(post());
        return response;
    }
}
