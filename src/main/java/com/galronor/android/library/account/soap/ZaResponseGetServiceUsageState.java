/*
 * Parses a service-usage state reply into a list of service name and active-flag pairs. parse
 * hands the input to the shared ZaResponse parsing with the two tag names, the container tag
 * "ServiceUsages" and a SAX handler. The handler walks a small state machine held in the inherited
 * mState field. Each ServiceUsage element fills one ZaServiceUsageState, which is appended to
 * serviceStates when the element closes. A fresh object then starts the next entry.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.account.R;
import com.galronor.android.library.common.xcpt.ZException;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZaResponseGetServiceUsageState extends ZaResponse
{
    public static final String TAG1 = "GetServiceUsageStateResponse";
    public static final String TAG2 = "GetServiceUsageStateResult";

    /**
     * Filled in document order, one entry per closed ServiceUsage element; it stays empty if the
     * reply holds none.
     */
    public List<ZaServiceUsageState> serviceStates = new ArrayList<ZaServiceUsageState>();

    ZaResponseGetServiceUsageState() throws ZException
    {
    }

    public void parse(InputSource inSource) throws ZException
    {
        // The handler is an inner class, so its SAX callbacks write straight into this instance's
        // serviceStates.
        super.parse(inSource, TAG1, TAG2, "ServiceUsages", new GetServiceUsageStateHandler());
    }

    private class GetServiceUsageStateHandler extends ZaResponse.ResponseHandler
    {
        /**
         * State 0 means "between ServiceUsage elements". Each constant names the element currently
         * open, so endElement knows which level to return to.
         */
        private static final int USAGE = 1;
        private static final int ACCOUNT = 2;
        private static final int ACTIVATED = 3;
        private static final int SERVICE = 4;
        private static final int STATE = 5;
        private static final int ACTIVATED_TIMESTAMP = 6;
        private static final int ACTIVATED_TIMEZONE = 7;

        /**
         * Collects the fields of the ServiceUsage being read. It is replaced, not cleared, after
         * each add, so entries already in the list are never overwritten.
         */
        private ZaServiceUsageState mCurrentState = new ZaServiceUsageState();

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
        {
            // When the base handler reports the tag as handled, it is not matched against the
            // states below.
            if (super.startElement(localName))
                return;

            switch (mState)
            {
            // Any element other than ServiceUsage at this level is passed to skipTag instead of
            // changing state.
            case 0:
                if (localName.equals("ServiceUsage"))
                    mState = USAGE;
                else
                    skipTag(localName);
                break;

            // Only the four known children change state. Account is tracked only so its end tag
            // returns to USAGE; its contents are not stored.
            case USAGE:
                if (localName.equals("Account"))
                    mState = ACCOUNT;
                else if (localName.equals("DateActivated"))
                    mState = ACTIVATED;
                else if (localName.equals("Service"))
                    mState = SERVICE;
                else if (localName.equals("State"))
                    mState = STATE;
                else
                    skipTag(localName);
                break;

            // DateActivated has two sub-elements whose values are read past but not kept.
            case ACTIVATED:
                if (localName.equals("DateTime"))
                    mState = ACTIVATED_TIMESTAMP;
                else if (localName.equals("OffsetMinutes"))
                    mState = ACTIVATED_TIMEZONE;
                else
                    skipTag(localName);
                break;
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException
        {
            if (super.endElement(localName, "ServiceUsages"))
                return;

            switch (mState)
            {
            case 0:
                break;

            case USAGE:
                // A closing tag that is not ServiceUsage while in USAGE state means the nesting is
                // broken, so parsing fails with the za_syntax error.
                if (!localName.equals("ServiceUsage"))
                    throw new SAXException(new ZException(R.string.za_syntax));
                // The completed entry is stored and a new one started before the state returns to
                // 0 for the next sibling.
                serviceStates.add(mCurrentState);
                mCurrentState = new ZaServiceUsageState();
                mState = 0;
                break;

            case ACCOUNT:
                mState = USAGE;
                break;

            case ACTIVATED:
                mState = USAGE;
                break;

            case SERVICE:
                mCurrentState.service = data.toString();
                mState = USAGE;
                break;

            case STATE:
                // Compared without case, so "ACTIVE" and "active" both give true; any other text,
                // including empty, gives false.
                mCurrentState.active = data.toString().equalsIgnoreCase("ACTIVE");
                mState = USAGE;
                break;

            // Both DateActivated sub-elements drop back to ACTIVATED, not USAGE, so the
            // DateActivated end tag can then return to USAGE.
            case ACTIVATED_TIMESTAMP:
                mState = ACTIVATED;
                break;

            case ACTIVATED_TIMEZONE:
                mState = ACTIVATED;
                break;
            }
        }
    }

    public class ZaServiceUsageState
    {
        public String service;
        public boolean active;
    }
}
