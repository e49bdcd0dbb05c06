/*
 * Parses a create-or-update bundle reply, using a payload handler on Bundles to read the Id of
 * each PostcardBundle into bundleId.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.R;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZaResponseCreateOrUpdatePostcardBundle extends ZaResponse {

    public static final String TAG1 = "CreateOrUpdatePostcardBundleResponse";
    public static final String TAG2 = "CreateOrUpdatePostcardBundleResult";

    public int bundleId;

    ZaResponseCreateOrUpdatePostcardBundle() throws ZException {
    }

    public void parse(InputSource inSource) throws ZException {

        super.parse(inSource, TAG1, TAG2, "Bundles", new GetBundleIdHandler());
    }


    private class GetBundleIdHandler extends ResponseHandler {

        private static final int BUNDLE = 1;
        private static final int ID = 2;

        /**
         * Id of the bundle being read; it is not reset between bundles.
         */
        private int id;

        @Override
        public void startElement(String uri, String name, String qName, Attributes attr) throws SAXException {

            if (super.startElement(name)) return;

            switch (mState) {

                case _START:
                    if (name.equals("PostcardBundle"))
                        mState = BUNDLE;
                    else
                        skipTag(name);
                    break;

                // Only Id is read; every other child of a bundle is skipped whole.
                case BUNDLE:
                    if (name.equals("Id"))
                        mState = ID;
                    else if (name.equals("Confirmed"))
                        skipTag(name);
                    else if (name.equals("Created"))
                        skipTag(name);
                    else if (name.equals("Postcards"))
                        skipTag(name);
                    else if (name.equals("Sealed"))
                        skipTag(name);
                    else
                        skipTag(name);
                    break;

            }

        }

        @Override
        public void endElement(String uri, String name, String qName) throws SAXException {

            // The end of Bundles returns the reader to the envelope handler before the switch is
            // reached.
            if (super.endElement(name, "Bundles")) return;

            switch (mState) {

                // Children's ends are absorbed by skipping or handled in ID, so any other end tag
                // here means broken nesting.
                case BUNDLE:
                    if (name.equals("PostcardBundle"))
                        mState = _START;
                    else
                        throw new SAXException(new ZException(R.string.ze_syntax));
                    // Each closed bundle overwrites bundleId, so with several bundles the last is
                    // kept, and a bundle lacking Id reuses the previous id or 0.
                    bundleId = id;
                    break;

                case ID:
                    mState = BUNDLE;
                    // Id text '42' becomes 42.
                    id = Integer.parseInt(data.toString());
                    break;

            }

        }

    }
}
