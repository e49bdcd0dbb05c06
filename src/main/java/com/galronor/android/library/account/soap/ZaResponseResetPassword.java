/*
 * Parses the reply to a password reset through the shared ZaResponse parsing. It passes null in
 * place of a handler, since this class has no fields to fill.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

public class ZaResponseResetPassword extends ZaResponse
{
    public static final String TAG1 = "ResetPasswordResponse";
    public static final String TAG2 = "ResetPasswordResult";

    ZaResponseResetPassword() throws ZException
    {
    }

    public void parse(InputSource inSource) throws ZException
    {
        super.parse(inSource, TAG1, TAG2, "ResetPassword", null);
    }
}
