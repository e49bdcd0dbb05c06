/*
 * Fetches the card price list for a language; it sends no credentials.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;

public class ZaRequestGetPostcardPriceList extends ZaRequest {

    public ZaRequestGetPostcardPriceList(String lang) {
        super("GetPostcardPriceList");
        add("Language", lang);
    }

    @Override
    public ZaResponseGetPostcardPriceList execute() throws ZException {
        ZaResponseGetPostcardPriceList response = new ZaResponseGetPostcardPriceList();
        response.parse(post());
        return response;
    }
}
