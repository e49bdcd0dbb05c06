/*
 * Parses SOAP replies with one SAX reader: EnvelopeHandler walks Envelope, Body and two
 * caller-named wrapper elements and reads the shared result fields, then hands the reader to a
 * subclass's ResponseHandler while its payload element lasts. All handlers share
 * ZaDefaultHandler's state number, text buffer and subtree skipping. At document end the structure
 * is checked, and purchase and server error codes become a ZException, wrapped in a SAXException
 * that parse unwraps and rethrows.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.account.R;
import com.galronor.android.library.common.xcpt.ZException;

import java.io.IOException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class ZaResponse {

    /**
     * Set for credential and other ACCOUNT_ errors, which do not make parse throw, so callers must
     * read it; nothing here resets it.
     */
    public boolean authError = false;
    /**
     * Text of the last ResponseMessage; also the detail of the ZException thrown for server
     * errors.
     */
    protected String message;

    /**
     * Shared by every handler: they swap themselves in as its content handler, so only one
     * receives events at a time.
     */
    private XMLReader mReader;

    /**
     * A parser that cannot be created becomes an internal-parser ZException; the entity features
     * are best-effort.
     */
    ZaResponse() throws ZException {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // the handlers match local names, which a parser reports only when namespace-aware
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            mReader = sp.getXMLReader();
        } catch (Exception e) {
            throw new ZException(R.string.za_int_sax);
        }
        // do not resolve external entities in server responses
        try {
            mReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception e) {
            //not supported by this parser
        }
        try {
            mReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            //not supported by this parser
        }
    }

    /**
     * A fresh EnvelopeHandler is installed on every call so its state starts clean;
     * payloadHandler, if given, receives the subtree of the payloadHandlerTag element under
     * payloadTag2.
     */
    protected void parse(InputSource inSource, String payloadTag1, String payloadTag2, String payloadHandlerTag, ResponseHandler payloadHandler) throws ZException {
        mReader.setContentHandler(new EnvelopeHandler(payloadTag1, payloadTag2, payloadHandlerTag, payloadHandler));
        try {
            mReader.parse(inSource);
        } catch (SAXException e) {
            // Handlers report errors as a SAXException wrapping a ZException, which is rethrown as
            // is; one without a wrapped exception becomes a generic XML error.
            ZException ze = (ZException) e.getException();
            if (ze == null) {
                throw new ZException(R.string.za_xml);
            } else {
                throw ze;
            }
        } catch (IOException e) {
            throw new ZException(R.string.za_xml);
        }
        finally {
            // Closed on success and failure alike; a failure here, including an InputSource with
            // no byte stream, is ignored so it cannot replace the parse outcome.
            try {
                inSource.getByteStream().close();
            } catch (Exception e) {
                //ignored
            }
        }

    }

    private class EnvelopeHandler extends ZaDefaultHandler {

        private static final int EOK = 0;
        private static final int ESERVER = 1;
        private static final int EEXISTS = 2;
        private static final int EPURCHASE = 3;
        private static final int ECOUNT = 4;
        private static final int EARGS = 5;
        private static final int EACC = 6; //other ACCESS
        private static final int EPASS = 7; //wrong PASSWORD

        private static final int ENVELOPE = 1;
        private static final int BODY = 2;
        private static final int TAG1 = 3;
        private static final int TAG2 = 4;
        private static final int MESSAGE = 5;
        private static final int SUCCESS = 6;
        private static final int ACCOUNT = 7;
        private static final int ACCERROR = 8;
        private static final int ACCOUNT_EMAIL = 9;
        private static final int ACCOUNT_ID = 10;
        private static final int ACCOUNT_ISNEW = 11;
        private static final int ACCOUNT_PASS = 12;
        private static final int ACCOUNT_PASSHASH = 13;
        private static final int ACCOUNT_STATE = 14;


        /**
         * Successful and AccountOperationError both overwrite this, so whichever closes later
         * decides the outcome.
         */
        private int mErrCode = EOK;

        private String payloadTag1;
        private String payloadTag2;
        private String payloadHandlerTag;
        private ResponseHandler payloadHandler;

        EnvelopeHandler(String payloadTag1, String payloadTag2, String payloadHandlerTag, ResponseHandler payloadHandler) {
            this.payloadHandlerTag = payloadHandlerTag;
            this.payloadHandler = payloadHandler;
            this.payloadTag1 = payloadTag1;
            this.payloadTag2 = payloadTag2;

            // With no outer wrapper the root element is expected to be payloadTag2, so parsing
            // starts, and must end, in TAG1.
            if (payloadTag1 == null) mState = TAG1;
        }

        @Override
        public void startElement(String uri, String name, String qName, Attributes attr) throws SAXException {

            if (super.startElement(name)) return;

            switch (mState) {

                case _START:
                    if (name.equals("Envelope"))
                        mState = ENVELOPE;
                    else
                        skipTag(name);
                    break;

                case ENVELOPE:
                    if (name.equals("Body"))
                        mState = BODY;
                    else
                        skipTag(name);
                    break;

                case BODY:
                    if (name.equals(payloadTag1))
                        mState = TAG1;
                    else
                        skipTag(name);
                    break;

                case TAG1:
                    if (name.equals(payloadTag2))
                        mState = TAG2;
                    else
                        skipTag(name);
                    break;

                case TAG2:
                    if (name.equals("ResponseMessage"))
                        mState = MESSAGE;
                    else if (name.equals("Successful"))
                        mState = SUCCESS;
                    else if (name.equals("Account"))
                        mState = ACCOUNT;
                    else if (name.equals("AccountOperationError"))
                        mState = ACCERROR;
                    else if (payloadHandlerTag != null && name.equals(payloadHandlerTag)) {
                        // The reader is switched to the payload handler, which handles events up
                        // to this element's end tag and then switches back, so this handler stays
                        // in TAG2 throughout. A matching tag with no handler aborts as an internal
                        // error.
                        if (payloadHandler == null) throw new SAXException(new ZException(R.string.za_int_sax));
                        payloadHandler.setParentHandler(this);
                        mReader.setContentHandler(payloadHandler);
                    } else
                        skipTag(name);
                    break;

                // Account children are tracked only so their end tags lead back to ACCOUNT; their
                // text is not kept.
                case ACCOUNT:
                    if (name.equals("Email"))
                        mState = ACCOUNT_EMAIL;
                    else if (name.equals("ID"))
                        mState = ACCOUNT_ID;
                    else if (name.equals("IsNew"))
                        mState = ACCOUNT_ISNEW;
                    else if (name.equals("Password"))
                        mState = ACCOUNT_PASS;
                    else if (name.equals("PasswordHash"))
                        mState = ACCOUNT_PASSHASH;
                    else if (name.equals("State"))
                        mState = ACCOUNT_STATE;
                    else
                        skipTag(name);
                    break;

                case ACCOUNT_EMAIL:
                case ACCOUNT_ID:
                case ACCOUNT_ISNEW:
                case ACCOUNT_PASS:
                case ACCOUNT_PASSHASH:
                case ACCOUNT_STATE:
                    break;
            }

        }

        @Override
        public void endElement(String uri, String name, String qName) throws SAXException {

            if (super.endElement(name)) return;

            // End tags are not matched by name: skipping absorbs those of unrecognised elements,
            // so an end tag reaching here closes the element the current state stands for.
            switch (mState) {

                case TAG2:
                    mState = TAG1;
                    break;

                case TAG1:
                    mState = BODY;
                    break;

                case BODY:
                    mState = ENVELOPE;
                    break;

                case ENVELOPE:
                    mState = _START;
                    break;

                case MESSAGE:
                    mState = TAG2;
                    message = data.toString();
                    break;

                case SUCCESS:
                    mState = TAG2;
                    // 'true' in any letter case is success; 'False' or an empty element gives
                    // ESERVER.
                    mErrCode = data.toString().equalsIgnoreCase("true") ? EOK : ESERVER;
                    break;

                case ACCERROR:
                    mState = TAG2;
                    // An empty error string keeps the current code; EPASS and EACC are flagged
                    // rather than thrown.
                    mErrCode = getCode(data.toString());
                    if (mErrCode == EPASS || mErrCode == EACC) authError = true;
                    break;

                case ACCOUNT:
                    mState = TAG2;
                    break;

                case ACCOUNT_EMAIL:
                case ACCOUNT_ID:
                case ACCOUNT_ISNEW:
                case ACCOUNT_PASS:
                case ACCOUNT_PASSHASH:
                case ACCOUNT_STATE:
                    mState = ACCOUNT;
                    break;
            }

        }

        @Override
        public void endDocument() throws SAXException {

            int stateEnd = payloadTag1 == null ? TAG1 : _START;
            // A complete reply returns to the start state, _START or TAG1 without wrapper; this is
            // checked before the error code, so broken structure reports a syntax error first.
            if (mState != stateEnd)
                throw new SAXException(new ZException(R.string.za_syntax));

            // EOK, EACC and EPASS end without an exception.
            switch (mErrCode) {

                case EPURCHASE:
                    throw new SAXException(new ZException(R.string.za_purchase_invalid, message));
                case EEXISTS:
                    throw new SAXException(new ZException(R.string.za_purchase_exists, message));
                case ECOUNT:
                    throw new SAXException(new ZException(R.string.za_purchase_bad_count, message));
                case EARGS:
                    throw new SAXException(new ZException(R.string.za_purchase_bad_args, message));
                case ESERVER:
                    throw new SAXException(new ZException(R.string.za_purchase_error, message));
            }

        }

        /**
         * Example: 'ACCOUNT_CREDENTIALS_INVALID' gives EPASS, 'ACCOUNT_LOCKED' EACC,
         * 'POSTCARD_UNKNOWN' ESERVER; the exact credentials test must precede the ACCOUNT_ prefix
         * test or it would yield EACC.
         */
        private int getCode(String error) {

            if (error.length() == 0) return mErrCode;

            if (error.equals("ACCOUNT_CREDENTIALS_INVALID")) return EPASS;
            if (error.startsWith("ACCOUNT_")) return EACC;
            if (error.equals("POSTCARD_PURCHASE_ALREADY_EXISTS")) return EEXISTS;
            if (error.equals("POSTCARD_INVALID_PURCHASE")) return EPURCHASE;
            if (error.equals("POSTCARD_INVALID_COUNT")) return ECOUNT;
            if (error.equals("POSTCARD_INVALID_ARGUMENTS")) return EARGS;
            return ESERVER;
        }

    }


    private abstract class ZaDefaultHandler extends DefaultHandler {

        protected final static int _START = 0;
        private final static int _ERROR = -1;
        private final static int _BADTAG = -2;

        private int mBadState;
        private String mBadTag;
        protected int mState = _START;
        /**
         * Text since the latest start tag: for <A>x<B>y</B>z</A> it holds 'yz' when A ends, so
         * only leaf elements yield their full text.
         */
        protected final StringBuilder data = new StringBuilder();

        /**
         * Until the skipped element's own end tag restores the saved state, all tags inside it are
         * ignored; e.g. skipping <Extra><A/></Extra> from TAG2 ignores A and returns to TAG2 at
         * </Extra>.
         */
        protected void skipTag(String name) {
            mBadTag = name;
            mBadState = mState;
            mState = _BADTAG;
        }

        /**
         * Returns true when the caller must ignore this start tag; the buffer is cleared on every
         * start, skipped or not.
         */
        protected boolean startElement(String name) throws SAXException {

            data.setLength(0);
            if (mState == _BADTAG) return true;
            else if (mState == _ERROR) throw new SAXException(new ZException(R.string.za_syntax));
            else return false;

        }

        @Override
        public void characters(char[] chars, int start, int length) {

            data.append(chars, start, length);
        }

        /**
         * Returns true when the caller must ignore this end tag, including the one that ends a
         * skip.
         */
        public boolean endElement(String name) throws SAXException {

            if (mState == _BADTAG && name.equals(mBadTag)) {
                mState = mBadState;
                return true;
            } else if (mState == _ERROR) throw new SAXException(new ZException(R.string.za_syntax));
            else return false;
        }

    }


    public abstract class ResponseHandler extends ZaDefaultHandler {

        protected EnvelopeHandler parentHandler;

        public void setParentHandler(EnvelopeHandler parentHandler) {
            this.parentHandler = parentHandler;
        }

        /**
         * Subclasses call this first: it absorbs skipped tags and, at the landing tag's end, gives
         * the reader back to parentHandler; false means the subclass handles the tag.
         */
        protected boolean endElement(String name, String landingTag) throws SAXException {

            if (super.endElement(name)) return true;

            if (!name.equals(landingTag)) return false;

            mReader.setContentHandler(parentHandler);
            return true;
        }


    }


}
