/*
 * Parses an avatar reply: a payload handler on Avatar walks DateChanged, Image, ImageUri and Size,
 * and decodes the Base64 text of Image into imageBytes. The other fields are tracked only so their
 * end tags step back to the right state; their values are not kept.
 */
package com.galronor.android.library.account.soap;

import android.util.Base64;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZaResponseGetAvatar extends ZaResponse {

    public static final String TAG1 = "GetAvatarResponse";
    public static final String TAG2 = "GetAvatarResult";

    /**
     * Left unchanged when the reply has no Image element.
     */
    public byte [] imageBytes;

    ZaResponseGetAvatar() throws ZException{

    }

    public void parse(InputSource inSource) throws ZException{

        super.parse(inSource, TAG1,TAG2, "Avatar", new GetAvatarHandler());
    }

    private class GetAvatarHandler extends ResponseHandler {

        private static final int CHANGED = 1;
        private static final int IMAGE = 2;
        private static final int IMAGEURI = 3;
        private static final int SIZE = 4;
        private static final int CHANGED_TIME = 5;
        private static final int CHANGED_ZONE = 6;
        private static final int SIZE_W = 7;
        private static final int SIZE_H = 8;


        @Override
        public void startElement(String uri, String name, String qName, Attributes attr) throws SAXException {

            if (super.startElement(name)) return;

            switch (mState) {

                // Top-level children of Avatar; anything else is skipped whole.
                case _START:
                    if (name.equals("DateChanged"))
                        mState = CHANGED;
                    else if (name.equals("Image"))
                        mState = IMAGE;
                    else if (name.equals("ImageUri"))
                        mState = IMAGEURI;
                    else if (name.equals("Size"))
                        mState = SIZE;
                    else
                        skipTag(name);
                    break;

                case CHANGED:
                    if (name.equals("DateTime"))
                        mState = CHANGED_TIME;
                    else if (name.equals("OffsetMinutes"))
                        mState = CHANGED_ZONE;
                    else
                        skipTag(name);
                    break;

                // Size children are matched in lower case, as width and height.
                case SIZE:
                    if (name.equals("width"))
                        mState = SIZE_W;
                    else if (name.equals("height"))
                        mState = SIZE_H;
                    else
                        skipTag(name);
                    break;

                // Leaf states take no action on start; each returns to its parent state at its end
                // tag.
                case IMAGE:
                case IMAGEURI:
                case CHANGED_TIME:
                case CHANGED_ZONE:
                case SIZE_W:
                case SIZE_H:
                    break;

            }
        }

        @Override
        public void endElement(String uri, String name, String qName) throws SAXException {

            // The end of Avatar hands the reader back to the envelope handler.
            if (super.endElement(name, "Avatar")) return;

            switch (mState) {

                // Ends of the four top-level elements return to _START.
                case CHANGED:
                    mState = _START;
                    break;

                case IMAGE:
                    // The buffer was cleared when Image started, so it holds just the encoded
                    // image text.
                    String imageString = data.toString();
                    imageBytes = Base64.decode(imageString, Base64.DEFAULT);
                    mState = _START;
                    break;

                case IMAGEURI:
                    mState = _START;
                    break;

                case SIZE:
                    mState = _START;
                    break;

                // Ends of DateChanged children return to CHANGED, and those of Size children to
                // SIZE.
                case CHANGED_TIME:
                    mState = CHANGED;
                    break;

                case CHANGED_ZONE:
                    mState = CHANGED;
                    break;

                case SIZE_W:
                    mState = SIZE;
                    break;

                case SIZE_H:
                    mState = SIZE;
                    break;

            }
        }

    }


}
