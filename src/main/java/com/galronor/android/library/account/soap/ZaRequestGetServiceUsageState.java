/*
 * Asks for the account's service usage state; it sends only the credentials and language.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;

public class ZaRequestGetServiceUsageState extends ZaRequest {

    public ZaRequestGetServiceUsageState(String email, String pass, String lang) {
        super("GetServiceUsageState");
        add("Email", email);
        add("PasswordHash", pass);
        add("Language", lang);
    }

    @Override
    public ZaResponseGetServiceUsageState execute() throws ZException {
        ZaResponseGetServiceUsageState response = new ZaResponseGetServiceUsageState();
        response.parse(post());
        return response;
    }
}
