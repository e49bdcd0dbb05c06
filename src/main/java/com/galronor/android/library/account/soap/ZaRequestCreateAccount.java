/*
 * Asks the server to create an account for an email. Only the email and language are sent, with no
 * password.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;

public class ZaRequestCreateAccount extends ZaRequest {

    public ZaRequestCreateAccount(String email, String lang) {
        super("CreateAccount");
        add("Email", email);
        add("Language", lang);
    }

    @Override
    public ZaResponseCreateAccount execute() throws ZException {
        ZaResponseCreateAccount response = new ZaResponseCreateAccount();
        response.parse(post());
        return response;
    }
}
