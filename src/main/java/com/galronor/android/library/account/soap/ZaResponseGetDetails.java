/*
 * Parses an account-details reply into the details map: each AccountDetail under Details
 * contributes its Code as key and its Value as value. A Value holds either plain text or a
 * DateTime with an OffsetMinutes; in the second case the DateTime text is stored and the offset
 * ignored. currDetail carries the code from the Code element to the following Value, so Code must
 * come first.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.account.R;
import com.galronor.android.library.common.xcpt.ZException;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZaResponseGetDetails extends ZaResponse {

    public static final String TAG1 = "GetDetailsResponse";
    public static final String TAG2 = "GetDetailsResult";

    /**
     * Keyed by Code; a repeated code replaces the earlier value.
     */
    public HashMap<String, String> details = new HashMap<String, String>();

    ZaResponseGetDetails() throws ZException {
    }

    public void parse(InputSource inSource) throws ZException {

        super.parse(inSource, TAG1, TAG2, "Details", new GetDetailsHandler());
    }


    private class GetDetailsHandler extends ResponseHandler {

        private static final int DETAIL = 1 ;
        private static final int CODE = 2;
        private static final int SERVICE = 3;
        private static final int UNIQUE = 4;
        private static final int VALUE = 5;
        private static final int VALUE_DATETIME = 6;
        private static final int VALUE_OFFSET = 7;

        /**
         * Set at the end of Code and cleared once its value is stored.
         */
        private String currDetail = null;

        @Override
        public void startElement(String uri, String name, String qName, Attributes attr) throws SAXException {

            if (super.startElement(name)) return;

            switch (mState) {

                case _START:
                    if (name.equals("AccountDetail"))
                        mState = DETAIL;
                    else
                        skipTag(name);
                    break;

                // Service and Unique are entered only so their end tags return to DETAIL; their
                // text is not kept.
                case DETAIL:
                    if (name.equals("Code"))
                        mState = CODE;
                    else if (name.equals("Service"))
                        mState = SERVICE;
                    else if (name.equals("Unique"))
                        mState = UNIQUE;
                    else if (name.equals("Value"))
                        mState = VALUE;
                    else
                        skipTag(name);
                    break;

                case VALUE:
                    if (name.equals("DateTime"))
                        mState = VALUE_DATETIME;
                    else if (name.equals("OffsetMinutes"))
                        mState = VALUE_OFFSET;
                    else
                        skipTag(name);
                    break;

                case SERVICE:
                    break;

                case CODE:
                    break;

                case UNIQUE:
                    break;

            }
        }

        @Override
        public void endElement(String uri, String name, String qName) throws SAXException {

            if (super.endElement(name, "Details")) return;

            switch (mState) {

                case SERVICE:
                    mState = DETAIL;
                    break;

                case CODE:
                    // -------- ADD DATA --------
                    currDetail = data.toString();
                    mState = DETAIL;
                    break;

                case UNIQUE:
                    mState = DETAIL;
                    break;

                case VALUE:
                    // For <Value>neo</Value> after <Code>Nick</Code> this stores Nick to neo. When
                    // Value held a DateTime, that value was already stored and currDetail cleared,
                    // so the null check stops the buffer, now holding only text after the
                    // OffsetMinutes start, from overwriting it; a Value with no preceding Code is
                    // dropped.
                    if (name.equals("Value")) {
                        // -------- ADD DATA --------
                        if (currDetail != null) {
                            details.put(currDetail, data.toString());
                            currDetail = null;
                        }
                        mState = DETAIL;
                    }
                    break;

                // Children's ends are absorbed or handled in their own states, so any end tag
                // other than AccountDetail here means broken nesting.
                case DETAIL:
                    if (name.equals("AccountDetail"))
                        mState = _START;
                    else
                        throw new SAXException(new ZException(R.string.za_syntax));
                    break;

                // Unlike a plain Value, a DateTime with no preceding Code fails as a syntax error.
                case VALUE_DATETIME:
                    // -------- ADD DATA --------
                    if (currDetail == null) throw new SAXException(new ZException(R.string.za_syntax));
                    details.put(currDetail, data.toString());
                    currDetail = null;
                    mState = VALUE;
                    break;

                case VALUE_OFFSET:
                    mState = VALUE;
                    break;

            }
        }


    }
}
