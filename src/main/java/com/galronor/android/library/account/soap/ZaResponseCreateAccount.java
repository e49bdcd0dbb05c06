/*
 * Parses a create-account reply with the envelope handler only; results are the inherited message
 * and authError, or a ZException for server errors.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

public class ZaResponseCreateAccount extends ZaResponse {

    public static final String TAG1 = "CreateAccountResponse";
    public static final String TAG2 = "CreateAccountResult";

    ZaResponseCreateAccount() throws ZException{

    }

    public void parse(InputSource inSource) throws ZException{

        super.parse(inSource, TAG1,TAG2, "CreateAccount", null);
    }

}
