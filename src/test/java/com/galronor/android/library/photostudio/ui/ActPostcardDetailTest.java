/*
 * Tests the postcard detail screen against stub account and billing servers. It covers pricing by
 * recipient country, sending free cards, cancelled and completed PayPal and Play payments, a
 * rotation with the payment dialog open, delivery estimates, sent-card history and remaking, the
 * support-mail link, and resending a paid card. Each test starts the account stub with server(),
 * builds a card in CardStorage with card() or paidCard(), opens the activity with open(), and
 * waits with await(). await() idles the main looper until a screen condition holds while the
 * activity's background tasks run. The ZonerAccount singleton is cleared on both sides of each
 * test, and the server URL and billing stub are reset, so no account or purchase state carries
 * from one test to the next.
 */
package com.galronor.android.library.photostudio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galronor.android.library.account.auth.ZonerAccount;
import com.galronor.android.library.account.soap.ZaRequest;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.Address;
import com.galronor.android.library.photostudio.cards.CardFonts;
import com.galronor.android.library.photostudio.cards.CardStorage;
import com.galronor.android.library.photostudio.cards.Postcard;
import com.galronor.android.library.photostudio.cards.Templates;
import com.galronor.android.stubs.AccountServer;
import com.galronor.android.stubs.PlayBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ActPostcardDetailTest {
    /**
     * The same value is given to the account stub and to the signed-in account, so the two agree.
     */
    static final String EMAIL = "jane@example.com";
    private Context ctx;
    private AccountServer server;
    private CardStorage storage;
    private ActivityController<ActPostcardDetail> controller;
    private ActPostcardDetail act;

    @Before
    public void start() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Clearing the static instance by reflection makes the account code rebuild its state from
        // this test's AccountManager.
        ReflectionHelpers.setStaticField(ZonerAccount.class, "mInstance", null);
        storage = CardStorage.getInstance();
    }

    @After
    public void stop() {
        // The controller is still null when a test fails before open().
        if (controller != null)
            controller.pause().stop().destroy();
        storage.close();
        server.stop();
        ZaRequest.SERVER_URL = null;
        ReflectionHelpers.setStaticField(ZonerAccount.class, "mInstance", null);
        PlayBilling.reset();
    }

    /** The server, and an account signed in as the login screen leaves it (without one, orders go anonymously). */
    private void server(boolean freePostcards, boolean signedIn) throws Exception {
        // The stub is started with the account's credentials and a flag saying whether that
        // account's postcards are free.
        server = AccountServer.start(0, EMAIL, "secret", freePostcards);
        ZaRequest.SERVER_URL = server.url();
        if (signedIn)
            signIn(ctx);
    }

    /** The account EMAIL with password "secret", stored as the login screen stores it. */
    static void signIn(Context ctx) throws Exception {
        AccountManager am = AccountManager.get(ctx);
        shadowOf(am).addAuthenticator("com.galronor.android.account");
        Account account = new Account(EMAIL, "com.galronor.android.account");
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("secret".getBytes(StandardCharsets.UTF_8));
        // The password is stored as the SHA-256 of "secret" in lowercase hex. %064x pads to 64
        // digits, so leading zero bytes are kept.
        am.addAccountExplicitly(account, String.format("%064x", new BigInteger(1, hash)), null);
        am.setUserData(account, "version", "3");
        am.setAuthToken(account, "default", "POSTCARDS");
    }

    static Address address(String name, String cc, String zip) {
        Address a = new Address("1 Main St", "Springfield", "", cc, zip);
        a.name = name;
        a.name2 = "";
        return a;
    }

    /** A card from the template, with its recipients, as the wizard leaves it before the bundle. */
    private Postcard card(Address... recipients) throws Exception {
        // The first template gets text and a font, every stored address becomes a recipient, and
        // the card is read back from storage so it carries the bundle just set. This assumes it is
        // the only unsent card.
        Postcard card = storage.createCard(Templates.getArray(ctx)[0]);
        storage.setCardText(card, "Greetings", CardFonts.FONT_FLOW.fileName);
        for (Address a : recipients)
            storage.saveAddress(a);
        storage.setBundle(card, storage.getAddresses(false), "0");
        return storage.getUnsentCards()[0];
    }

    private void open(Postcard card) throws Exception {
        controller = Robolectric.buildActivity(ActPostcardDetail.class,
                new Intent(ctx, ActPostcardDetail.class).putExtra(ActPostcardDetail.ARG_CARD, card));
        act = controller.setup().get();
        // An unpaid card loads its price in the background, so the test waits until the price text
        // leaves its placeholder. A card with an order only needs the looper idled.
        if (card.orderId == null)
            await(() -> !text(R.id.postcard_send_price).equals("-"));
        else
            shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the background tasks go on. */
    static void await(Callable<Boolean> done) throws Exception {
        // The condition is checked before each pass. Each pass fails the test once ten seconds
        // have gone, idles the looper, then sleeps 5 ms.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String shown(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A card paid through PayPal whose sending has not gone through. */
    private Postcard paidCard(String error) throws Exception {
        Postcard card = card(address("Ann", "US", "10001"));
        // The card is recorded as paid with order PAY-1 and price $1.99, with the given error
        // (null means none), and then reread from storage.
        storage.setPurchaseInfo(card, "PAY-1", null, null, "$1.99");
        storage.setError(card, error);
        return stored(card);
    }

    private String text(int id) {
        // The count and price views are looked up inside the buy view, not anywhere in the
        // activity.
        return ((TextView) act.findViewById(R.id.postcard_detail_buy).findViewById(id)).getText().toString();
    }

    /** Clicks the buy view and waits for the payment dialog (after the bundle is created). */
    private Dialog paymentDialog() throws Exception {
        act.findViewById(R.id.postcard_detail_buy).performClick();
        // The dialog appears only after the bundle exists, so the wait covers both the fragment
        // and its dialog.
        await(() -> dialog() != null && dialog().getDialog() != null);
        return dialog().getDialog();
    }

    private DialogFragment dialog() {
        return (DialogFragment) act.getFragmentManager().findFragmentByTag(ActPostcardDetail.PaymentDlgFrag.TAG);
    }

    private void awaitSent() throws Exception {
        // Sending counts as finished when the create button's text turns to btn_done.
        await(() -> ((TextView) act.findViewById(R.id.postcard_detail_create)).getText().toString().equals(ctx.getString(R.string.btn_done)));
    }

    /** Runs the billing screen that the activity started and hands its answer back, as Android does. */
    private void answerBillingScreen() throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        // The billing screen's class is taken from the started intent's component. It is built and
        // set up, and its result code and intent are handed back to the detail activity, as the
        // system would on return.
        Class<? extends Activity> screenClass = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(screenClass, started.intent).setup().get());
        shadowOf(act).receiveResult(started.intent, screen.getResultCode(), screen.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Postcard stored(Postcard card) throws Exception {
        // Sent cards are searched first, then unsent ones. null means the card is in neither list.
        for (Postcard c : storage.getSentCards())
            if (c.id == card.id)
                return c;
        for (Postcard c : storage.getUnsentCards())
            if (c.id == card.id)
                return c;
        return null;
    }

    @Test
    public void priceAddsUpTheChargedRecipientsCountries() throws Exception {
        server(false, false);
        open(card(address("Ann", "US", "10001"), address("Bob", "CA", "H2X"), address("Zoner Inc", "US", "94105")));
        assertEquals("Send 3 cards", text(R.id.postcard_send_count));
        // The other cases give the per-country figures: one US recipient costs $1.99, and US plus
        // DE costs $4.28, so DE adds $2.29.
        assertEquals("$4.48", text(R.id.postcard_send_price));
        // Play offers no price, so PayPal prices the card and no logo is shown
        assertEquals(View.GONE, act.findViewById(R.id.postcard_detail_buy).findViewById(R.id.postcard_send_powered).getVisibility());

        // The price can be recomputed on the buy view for any recipient list through the model
        // fragment, without reopening the screen.
        FragSendModel model = (FragSendModel) act.getFragmentManager().findFragmentByTag(FragSendModel.TAG);
        View buy = act.findViewById(R.id.postcard_detail_buy);
        model.adjustPriceOnBuyView(buy, new Address[] {address("Ann", "US", "10001")});
        assertEquals("$1.99", text(R.id.postcard_send_price));
        model.adjustPriceOnBuyView(buy, new Address[] {address("Ann", "US", "10001"), address("Eve", "DE", "10115")});
        assertEquals("$4.28", text(R.id.postcard_send_price));
        // a country without a price (none that the address dialog offers) makes no sum
        model.adjustPriceOnBuyView(buy, new Address[] {address("Ann", "US", "10001"), address("Ken", "AQ", "100")});
        // One country with no price blanks the whole sum rather than adding a partial total.
        assertEquals("", text(R.id.postcard_send_price));
    }

    @Test
    public void freeAccountSendsTheCardWithoutBilling() throws Exception {
        server(true, true);
        Postcard card = card(address("Ann", "US", "10001"));
        open(card);
        // A free account shows "Free" and sends on the first click of the buy view.
        assertEquals("Free", text(R.id.postcard_send_price));
        act.findViewById(R.id.postcard_detail_buy).performClick();
        awaitSent();
        assertTrue(stored(card).sent != 0);
        assertEquals("Free", stored(card).orderId);
        assertEquals(ctx.getString(R.string.postcard_detail_paid_free), ((TextView) act.findViewById(R.id.postcard_detail_paid)).getText().toString());
        // Nothing was started for a result, so no billing screen was shown.
        assertNull(shadowOf(act).getNextStartedActivityForResult());
    }

    @Test
    public void cancelledPayPalPaymentLeavesTheCardUnpaid() throws Exception {
        server(false, false);
        Postcard card = card(address("Ann", "GB", "LS1"));
        open(card);
        Dialog dialog = paymentDialog();
        View play = dialog.findViewById(R.id.payment_google);
        // No Play product is registered, so the Play choice is disabled and shows the unavailable
        // text. PayPal prices a GB card at $2.29.
        assertFalse(play.isEnabled());
        assertEquals(ctx.getString(R.string.postcard_pay_unavailable), ((TextView) play.findViewById(R.id.postcard_send_price)).getText().toString());
        View payPal = dialog.findViewById(R.id.payment_paypal);
        assertEquals("$2.29", ((TextView) payPal.findViewById(R.id.postcard_send_price)).getText().toString());
        payPal.performClick();
        answerBillingScreen();
        // Cancelling shows the PayPal-cancel toast, leaves no order id and keeps the screen open.
        assertEquals(ctx.getString(R.string.postcard_error_paypal_cancel), ShadowToast.getTextOfLatestToast());
        assertNull(stored(card).orderId);
        assertFalse(act.isFinishing());
        // request code 0 is the activity's own (the wizard): billing leaves it alone
        act.onActivityResult(0, Activity.RESULT_CANCELED, null);
        assertTrue(act.isFinishing());
    }

    @Test
    public void aPaymentDialogOpenAtARotationIsOpenedAgainByTheNewScreen() throws Exception {
        server(false, false);
        open(card(address("Ann", "GB", "LS1")));
        paymentDialog();
        // Recreating the activity stands for a rotation. Once the price has reloaded, no payment
        // dialog fragment is present.
        act = controller.recreate().get();
        await(() -> !text(R.id.postcard_send_price).equals("-"));
        assertNull(dialog());
        paymentDialog().findViewById(R.id.payment_paypal).performClick();
        // A dialog opened again on the new screen still starts the PayPal screen.
        assertNotNull(shadowOf(act).getNextStartedActivityForResult());
    }

    @Test
    public void cancelledPlayPurchaseLeavesTheCardUnpaid() throws Exception {
        server(false, false);
        // Registering a Play product makes the Play choice available. Cancelling it shows the Play
        // error toast and stores no order.
        PlayBilling.addProduct("postcard_1", "$2.19");
        Postcard card = card(address("Ann", "US", "10001"));
        open(card);
        paymentDialog().findViewById(R.id.payment_google).performClick();
        answerBillingScreen();
        assertEquals(ctx.getString(R.string.postcard_error_play), ShadowToast.getTextOfLatestToast());
        assertNull(stored(card).orderId);
    }

    @Test
    public void paidPlayPurchaseIsStoredWithTheCardAndConfirmed() throws Exception {
        server(false, true);
        PlayBilling.addProduct("postcard_2", "$4.19");
        // The next Play purchase is accepted with this order id and token. The card has two
        // recipients, and the stored sku is postcard_2.
        PlayBilling.acceptNextPurchase("GPA.1234-5678", "token-42");
        Postcard card = card(address("Ann", "US", "10001"), address("Bob", "CA", "H2X"));
        open(card);
        paymentDialog().findViewById(R.id.payment_google).performClick();
        answerBillingScreen();
        awaitSent();
        Postcard paid = stored(card);
        assertTrue(paid.sent != 0);
        assertEquals("GPA.1234-5678", paid.orderId);
        assertEquals("postcard_2", paid.sku);
        assertEquals("token-42", paid.purchaseToken);
        assertEquals("$4.19", paid.paid);
        // A successful send stores the Play order id, sku, purchase token and price with the card,
        // and sets no error.
        assertNull(paid.error);
    }

    @Test
    public void unsentCardListsItsRecipientsWithDaysToDelivery() throws Exception {
        server(false, false);
        open(card(address("Ann", "US", "10001"), address("Bob", "CA", "H2X")));
        ViewGroup recipients = act.findViewById(R.id.postcard_detail_recipients);
        assertEquals(2, recipients.getChildCount());
        View ann = recipients.getChildAt(0);
        assertEquals("Ann, 1 Main St, Springfield, United States, 10001", shown(ann, R.id.postcard_item_address));
        // Each recipient row shows its days to delivery: 3 for the US address and 6 for the CA
        // address.
        assertEquals("Expected delivery: 3 days", shown(ann, R.id.postcard_item_status));
        assertEquals("Expected delivery: 6 days", shown(recipients.getChildAt(1), R.id.postcard_item_status));
        ann.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog address = ((DialogFragment) act.getFragmentManager().findFragmentByTag(SimpleDlgFrag.TAG)).getDialog();
        // Clicking a recipient opens a simple dialog with the address one field per line, the
        // country written out in full.
        assertEquals("Ann\n1 Main St\nSpringfield\nUnited States\n10001", shown(address.getWindow().getDecorView(), R.id.simple_dialog_text));
    }

    @Test
    public void sentCardShowsWhenItWentAndMakesAnotherLikeIt() throws Exception {
        server(false, false);
        Postcard card = card(address("Ann", "US", "10001"));
        // Every purchase field is set to "Free", so the card counts as paid.
        storage.setPurchaseInfo(card, "Free", "Free", "Free", "Free");
        long sent = 1704715200000L;  // a Monday
        storage.setSentTime(card, sent);
        open(stored(card));
        // The status is the sent label followed by the medium date of the sending time.
        assertEquals(ctx.getString(R.string.postcard_manager_history_sent) + DateFormat.getMediumDateFormat(act).format(new Date(sent)),
                shown(act.getWindow().getDecorView(), R.id.postcard_detail_status));
        // the estimate counts from the day it was sent
        View ann = ((ViewGroup) act.findViewById(R.id.postcard_detail_recipients)).getChildAt(0);
        // The estimate adds the US 3 days, at 86400000 ms a day, to the sending time. The buy view
        // is hidden for a sent card.
        assertEquals(ctx.getString(R.string.postcard_manager_history_eta) + DateFormat.getMediumDateFormat(act).format(new Date(sent + 3 * 86400000L)),
                shown(ann, R.id.postcard_item_status));
        assertEquals(View.GONE, act.findViewById(R.id.postcard_detail_buy).getVisibility());

        TextView create = act.findViewById(R.id.postcard_detail_create);
        assertEquals(ctx.getString(R.string.postcard_detail_create), create.getText().toString());
        create.performClick();
        ShadowActivity.IntentForResult wizard = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(ActPostcard.class.getName(), wizard.intent.getComponent().getClassName());
        assertEquals(card.id, ((Postcard) wizard.intent.getParcelableExtra(ActPostcard.ARG_CARD)).id);
        // The create button starts the wizard for a result with this card and no edit flag. A
        // cancelled wizard result finishes this screen.
        assertFalse(wizard.intent.hasExtra(ActPostcard.ARG_EDIT));
        shadowOf(act).receiveResult(wizard.intent, Activity.RESULT_CANCELED, null);
        assertTrue(act.isFinishing());
    }

    @Test
    public void errorLinksToTheSupportMail() throws Exception {
        server(false, false);
        open(paidCard("Printer jam"));
        // The error text replaces the status line, and a visible support link appears below it.
        assertEquals("Printer jam", shown(act.getWindow().getDecorView(), R.id.postcard_detail_status));
        TextView error = act.findViewById(R.id.postcard_detail_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(ctx.getString(R.string.postcard_detail_error_support), error.getText().toString());
        error.performClick();
        Intent mail = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The link starts a SENDTO mail intent whose subject names the order id and whose body is
        // the error text.
        assertEquals("mailto:support@postcards.example?subject=Order%20PAY-1&body=Printer jam", mail.getDataString());
    }

    @Test
    public void paidCardThatWasNotSentIsSentAgain() throws Exception {
        server(false, false);
        Postcard card = paidCard(null);
        open(card);
        View screen = act.getWindow().getDecorView();
        assertEquals(ctx.getString(R.string.postcard_manager_history_paid), shown(screen, R.id.postcard_detail_status));
        assertEquals("$1.99" + ctx.getString(R.string.postcard_detail_paid) + ctx.getString(R.string.postcard_detail_method_paypal),
                shown(screen, R.id.postcard_detail_paid));
        assertEquals(ctx.getString(R.string.postcard_manager_history_id) + "PAY-1", shown(screen, R.id.postcard_detail_id));
        TextView resend = act.findViewById(R.id.postcard_detail_create);
        assertEquals(ctx.getString(R.string.postcard_detail_resend), resend.getText().toString());
        // The button offers a resend. Clicking it sends the card without billing and keeps the
        // original order id.
        resend.performClick();
        awaitSent();
        assertTrue(stored(card).sent != 0);
        assertEquals("PAY-1", stored(card).orderId);
        assertNull(shadowOf(act).getNextStartedActivityForResult());
    }
}
