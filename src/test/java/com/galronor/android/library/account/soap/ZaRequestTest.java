package com.galronor.android.library.account.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.galronor.android.library.account.R;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.cards.Address;
import com.galronor.android.library.photostudio.cards.Postcard;
import com.galronor.android.stubs.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ZaRequestTest {
    /**
     * A sender address with no account, so every request passes a null password.
     */
    private static final String ANON = "0b6c2f7e@postcards.example";
    private Context ctx;
    private AccountServer server;

    @Before
    public void start() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        server = AccountServer.start(0, "jane@example.com", "secret", false);
        ZaRequest.SERVER_URL = server.url();
    }

    @After
    public void stop() {
        server.stop();
        ZaRequest.SERVER_URL = null;
    }

    private void assertFails(int resId, ZaRequest request) {
        try {
            request.execute();
            fail();
        } catch (ZException e) {
            // A prefix check, because some error messages carry further detail after the resource
            // text.
            assertTrue(e.getMessage(), e.getMessage().startsWith(ctx.getString(resId)));
        }
    }

    @Test
    public void createUpdateThenConfirmABundleOnce() throws Exception {
        File picture = File.createTempFile("card", ".jpg");
        // The file begins with the JPEG start-of-image bytes 0xFF 0xD8, followed by three more
        // bytes.
        Files.write(picture.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        Postcard card = new Postcard(1);
        card.imagePath = picture.getPath();
        // The text holds characters that are special in XML.
        card.text = "Greetings & <love>";
        card.imageTemplateId = "xmas_star";
        Address bob = new Address("1 Main St", "Boston", "MA", "US", "02101");
        bob.name = "Bob";
        Address[] to = {bob};

        // as FragSendModel sends it for a card with no account: no password
        ZaResponseCreateOrUpdatePostcardBundle created = new ZaRequestCreateOrUpdatePostcardBundle(ANON, null, "en", card, to).execute();
        assertFalse(created.authError);
        // With the returned id set on the card, the next request updates that bundle instead of
        // creating one.
        card.bundleId = "" + created.bundleId;
        card.text = "Changed";
        assertEquals(created.bundleId, new ZaRequestCreateOrUpdatePostcardBundle(ANON, null, "en", card, to).execute().bundleId);
        Postcard other = new Postcard(2);
        other.imagePath = card.imagePath;
        // A different card creates a new bundle whose id is one more than the first.
        assertEquals(created.bundleId + 1, new ZaRequestCreateOrUpdatePostcardBundle(ANON, null, "en", other, to).execute().bundleId);
        // An empty recipient list is rejected with the bad-count error.
        assertFails(R.string.za_purchase_bad_count, new ZaRequestCreateOrUpdatePostcardBundle(ANON, null, "en", other, new Address[0]));
        // A bad password hash comes back as the authError flag, not as an exception.
        assertTrue(new ZaRequestCreateOrUpdatePostcardBundle("jane@example.com", "bad hash", "en", card, to).execute().authError);

        // an anonymous order to a charged recipient is not free
        card.orderId = card.sku = card.purchaseToken = card.paid = "Free";
        assertFails(R.string.za_purchase_invalid, new ZaRequestConfirmPostcardBundle(ANON, null, "en", card));
        // With a real order id the confirmation succeeds.
        card.orderId = "PAY-1";
        assertFalse(new ZaRequestConfirmPostcardBundle(ANON, null, "en", card).execute().authError);
        // Confirming again, or updating a confirmed bundle, fails as already existing.
        assertFails(R.string.za_purchase_exists, new ZaRequestConfirmPostcardBundle(ANON, null, "en", card));
        assertFails(R.string.za_purchase_exists, new ZaRequestCreateOrUpdatePostcardBundle(ANON, null, "en", card, to));
        card.bundleId = "999";
        // An unknown bundle id is rejected as bad arguments.
        assertFails(R.string.za_purchase_bad_args, new ZaRequestConfirmPostcardBundle(ANON, null, "en", card));
        picture.delete();
        try {
            // With the picture deleted, the constructor itself throws the I/O error before any
            // request is sent.
            new ZaRequestCreateOrUpdatePostcardBundle(ANON, null, "en", card, to);
            fail();
        } catch (ZException e) {
            assertEquals(ctx.getString(R.string.ze_io), e.getMessage());
        }
    }

    @Test
    public void priceListKeepsThePayPalPricePerCountry() throws Exception {
        PriceList prices = new ZaRequestGetPostcardPriceList("en").execute().pricesPayPal;
        PriceList.ItemPrice gb = prices.get("GB");
        // Great Britain's PayPal price comes back with its currency code and symbol.
        assertEquals("2.29", gb.price);
        assertEquals("USD", gb.currency);
        assertEquals("$", gb.symbol);
        // US has a Google Play price after its PayPal one
        assertEquals("1.99", prices.get("US").price);
    }

    @Test
    public void transportFailuresAreZExceptions() throws Exception {
        // A wrong path gives an HTTP status error, no URL gives an open error, and a stopped
        // server gives a network error.
        ZaRequest.SERVER_URL = server.url().replace("/account", "/none");
        assertFails(R.string.ze_http_code, new ZaRequestGetPostcardPriceList("en"));
        ZaRequest.SERVER_URL = null;
        assertFails(R.string.ze_http_open, new ZaRequestGetPostcardPriceList("en"));
        ZaRequest.SERVER_URL = server.url();
        server.stop();
        assertFails(R.string.ze_network, new ZaRequestGetPostcardPriceList("en"));
    }
}
