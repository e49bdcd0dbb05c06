/*
 * Exchanges an email and password hash for an access token; unlike most requests it sends no
 * language.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;

public class ZaRequestGetAccessToken extends ZaRequest {

    public ZaRequestGetAccessToken(String email, String pass) {
        super("GetAccessToken");
        add("Email", email);
        add("PasswordHash", pass);
    }

    @Override
    public ZaResponseGetAccessToken execute() throws ZException {
        ZaResponseGetAccessToken response = new ZaResponseGetAccessToken();
        response.parse(post());
        return response;
    }
}
