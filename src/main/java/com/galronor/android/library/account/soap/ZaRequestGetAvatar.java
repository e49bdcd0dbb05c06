/*
 * Requests the account's avatar, scaled to the given side bounds, and parses the answer into a
 * ZaResponseGetAvatar.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;

public class ZaRequestGetAvatar extends ZaRequest {

    public ZaRequestGetAvatar(String email, String pass, String lang, int smaller, int larger) {
        super("GetAvatar");
        add("Email", email);
        add("PasswordHash", pass);
        add("Language", lang);
        // the bounds in pixels of the image's smaller and larger side
        add("SmallerSide", "" + smaller);
        add("LargerSide", "" + larger);
    }

    @Override
    public ZaResponseGetAvatar execute() throws ZException {
        ZaResponseGetAvatar response = new ZaResponseGetAvatar();
        response.parse(post());
        return response;
    }
}
