/*
 * Drives the SOAP response parsers with hand-built envelopes and checks which result elements
 * become fields and which become a ZException. answer wraps a result fragment in an Envelope,
 * Body, op Response and op Result chain and returns it as a UTF-8 input source. confirm parses
 * that source with a fresh ZaResponseConfirmPostcardBundle. assertFails expects the exception
 * message to be a localized resource string followed by an optional detail. The tests cover
 * error-code mapping, authentication flags, nested elements that must be skipped, and malformed
 * answers.
 */
package com.galronor.android.library.account.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.galronor.android.library.account.R;
import com.galronor.android.library.common.xcpt.ZException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ZaResponseTest {
    /**
     * Used only to resolve string resources, so expected messages match whatever text the parser
     * builds from the same resources.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static InputSource answer(String op, String result) {
        // The result fragment is spliced in without escaping, so it must be well-formed XML on its
        // own unless a test wants the parse to fail.
        String xml = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body><a:" + op + "Response xmlns:a='urn:x'><a:"
                + op + "Result>" + result + "</a:" + op + "Result></a:" + op + "Response></s:Body></s:Envelope>";
        return new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private ZaResponseConfirmPostcardBundle confirm(String result) throws ZException {
        ZaResponseConfirmPostcardBundle response = new ZaResponseConfirmPostcardBundle();
        response.parse(answer("ConfirmPostcardBundle", result));
        return response;
    }

    /**
     * fail sits inside the try, but its AssertionError is not a ZException, so a parse that
     * succeeds still fails the test with the fragment as its message.
     */
    private void assertFails(int resId, String detail, String result) {
        try {
            confirm(result);
            fail(result);
        } catch (ZException e) {
            // The resource text is followed directly by the detail: "\nwhy" when a ResponseMessage
            // is present, and an empty string otherwise.
            assertEquals(ctx.getString(resId) + detail, e.getMessage());
        }
    }

    @Test
    public void errorCodesBecomeTheirExceptionsAndTheLastOfSuccessfulAndErrorCounts() throws Exception {
        // Resource ids are kept as strings so each code and its expected message fit in one String
        // pair; parseInt turns them back. The unknown code SOMETHING_NEW must fall through to the
        // generic za_purchase_error.
        String[][] codes = {{"POSTCARD_PURCHASE_ALREADY_EXISTS", "" + R.string.za_purchase_exists},
                {"POSTCARD_INVALID_PURCHASE", "" + R.string.za_purchase_invalid}, {"POSTCARD_INVALID_COUNT", "" + R.string.za_purchase_bad_count},
                {"POSTCARD_INVALID_ARGUMENTS", "" + R.string.za_purchase_bad_args}, {"SOMETHING_NEW", "" + R.string.za_purchase_error}};
        for (String[] code : codes)
            assertFails(Integer.parseInt(code[1]), "\nwhy", "<Successful>false</Successful><AccountOperationError>" + code[0]
                    + "</AccountOperationError><ResponseMessage>why</ResponseMessage>");
        // Successful is read without regard to case: "False" fails here and "TRUE" passes below.
        // With no error code, only the generic message results.
        assertFails(R.string.za_purchase_error, "", "<Successful>False</Successful>");
        // An error code placed before a Successful value that is not true still gives only the
        // generic message, with no detail.
        assertFails(R.string.za_purchase_error, "", "<AccountOperationError>POSTCARD_INVALID_COUNT</AccountOperationError><Successful>no</Successful>");
        // A code that comes before a true Successful must not throw.
        confirm("<AccountOperationError>POSTCARD_INVALID_COUNT</AccountOperationError><Successful>TRUE</Successful>");
        // An empty AccountOperationError element after a false Successful gives the generic
        // message with no detail.
        assertFails(R.string.za_purchase_error, "", "<Successful>false</Successful><AccountOperationError/>");
    }

    @Test
    public void accountErrorsSetAuthErrorWithoutThrowing() throws Exception {
        // ACCOUNT_ codes set authError instead of throwing, both with Successful false and with no
        // Successful element at all.
        assertTrue(confirm("<Successful>false</Successful><AccountOperationError>ACCOUNT_CREDENTIALS_INVALID</AccountOperationError>").authError);
        assertTrue(confirm("<AccountOperationError>ACCOUNT_LOCKED</AccountOperationError>").authError);
        assertFalse(confirm("<Successful>true</Successful>").authError);
        // what follows the service list is read too
        ZaResponseGetServiceUsageState usage = new ZaResponseGetServiceUsageState();
        // Two entries are expected in document order; lowercase "active" counts as active, and
        // "SUSPENDED" does not.
        usage.parse(answer("GetServiceUsageState", "<ServiceUsages><ServiceUsage><Service>A</Service><State>active</State></ServiceUsage>"
                + "<ServiceUsage><Service>B</Service><State>SUSPENDED</State></ServiceUsage></ServiceUsages>"
                + "<AccountOperationError>ACCOUNT_CREDENTIALS_INVALID</AccountOperationError>"));
        assertTrue(usage.authError);
        assertEquals(2, usage.serviceStates.size());
        assertTrue(usage.serviceStates.get(0).active);
        assertFalse(usage.serviceStates.get(1).active);
        try {
            // An empty service list followed by a false Successful throws the generic purchase
            // error rather than returning an empty list.
            new ZaResponseGetServiceUsageState().parse(answer("GetServiceUsageState", "<ServiceUsages></ServiceUsages><Successful>false</Successful>"));
            fail();
        } catch (ZException e) {
            assertEquals(ctx.getString(R.string.za_purchase_error), e.getMessage());
        }
    }

    @Test
    public void theChildrenOfAPriceListItemsTemplateAreSkipped() throws Exception {
        ZaResponseGetPostcardPriceList prices = new ZaResponseGetPostcardPriceList();
        prices.parse(answer("GetPostcardPriceList", "<PriceListItems><PostcardPriceListItem><Currency>USD</Currency><CurrencySymbol>$</CurrencySymbol>"
                + "<PaymentGateway>PAYPAL</PaymentGateway><Price>2.29</Price><RecipientCountryCode>IT</RecipientCountryCode>"
                + "<Template><Name>XMAS</Name></Template></PostcardPriceListItem></PriceListItems><Successful>true</Successful>"));
        // The Template's Name child must not overwrite the item's fields; the item is still filed
        // under its recipient country with the price "2.29".
        assertEquals("2.29", prices.pricesPayPal.get("IT").price);
    }

    @Test
    public void malformedAnswersAreRejected() throws Exception {
        try {
            // The missing closing bracket makes the document not well-formed, which is reported as
            // za_xml.
            confirm("<Successful>true</Successful");
            fail();
        } catch (ZException e) {
            assertEquals(ctx.getString(R.string.za_xml), e.getMessage());
        }
        try {
            // A Service element holding child elements instead of text is a structural error,
            // za_syntax, which is distinct from the XML error above.
            new ZaResponseGetServiceUsageState().parse(answer("GetServiceUsageState",
                    "<ServiceUsages><ServiceUsage><Service><Name>A</Name></Service></ServiceUsage></ServiceUsages>"));
            fail();
        } catch (ZException e) {
            assertEquals(ctx.getString(R.string.za_syntax), e.getMessage());
        }
        try {
            // An element named after the operation, placed where the result content belongs, is
            // reported as za_int_sax.
            new ZaResponseCreateAccount().parse(answer("CreateAccount", "<CreateAccount/>"));
            fail();
        } catch (ZException e) {
            assertEquals(ctx.getString(R.string.za_int_sax), e.getMessage());
        }
    }
}
