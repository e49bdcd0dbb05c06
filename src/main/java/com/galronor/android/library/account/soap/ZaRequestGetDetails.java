/*
 * Requests account details with the credentials and language, optionally narrowed by a code.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;

public class ZaRequestGetDetails extends ZaRequest {

    public ZaRequestGetDetails(String email, String pass, String lang, String code) {
        super("GetDetails");
        add("Email", email);
        add("PasswordHash", pass);
        add("Language", lang);
        // all details when no code is given
        if (code != null)
            add("Code", code);
    }

    @Override
    public ZaResponseGetDetails execute() throws ZException {
        ZaResponseGetDetails response = new ZaResponseGetDetails();
        response.parse(post());
        return response;
    }
}
