/*
 * Asks the server to reset an account's password; it sends just the email and language.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;

public class ZaRequestResetPassword extends ZaRequest {

    public ZaRequestResetPassword(String email, String lang) {
        super("ResetPassword");
        add("Email", email);
        add("Language", lang);
    }

    @Override
    public ZaResponseResetPassword execute() throws ZException {
        ZaResponseResetPassword response = new ZaResponseResetPassword();
        response.parse(post());
        return response;
    }
}
