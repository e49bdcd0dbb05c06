/*
 * Parses an access-token reply, copying the text of the AccessToken element into token.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZaResponseGetAccessToken extends ZaResponse {

    public static final String TAG1 = "GetAccessTokenResponse";
    public static final String TAG2 = "GetAccessTokenResult";

    public String token;

    ZaResponseGetAccessToken() throws ZException{

    }

    public void parse(InputSource inSource) throws ZException{

        super.parse(inSource, TAG1,TAG2, "AccessToken", new GetAccessTokenHandler());
    }



    private class GetAccessTokenHandler extends ResponseHandler {

        @Override
        public void startElement(String uri, String name, String qName, Attributes attr) throws SAXException {

            if (super.startElement(name)) return;


        }

        @Override
        public void endElement(String uri, String name, String qName) throws SAXException {

            // Runs before the landing check on every end tag, so when AccessToken closes, token
            // holds the text since the latest start tag, which for a plain text element is the
            // token itself.
            token = data.toString();
            if (super.endElement(name, "AccessToken")) return;


        }

    }

}
