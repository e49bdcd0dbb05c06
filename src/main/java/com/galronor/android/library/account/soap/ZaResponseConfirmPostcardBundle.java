/*
 * Parses a confirm-bundle reply through the envelope handler alone, so its only outputs are the
 * inherited message and authError, or a ZException for a server error.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

public class ZaResponseConfirmPostcardBundle extends ZaResponse {


    public static final String TAG1 = "ConfirmPostcardBundleResponse";
    public static final String TAG2 = "ConfirmPostcardBundleResult";

    ZaResponseConfirmPostcardBundle() throws ZException {

    }

    public void parse(InputSource inSource) throws ZException {

        super.parse(inSource, TAG1, TAG2, null, null);
    }

}
