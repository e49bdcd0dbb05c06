/*
 * Robolectric tests of the card wizard screen, ActPostcard. They cover its picture step, its text
 * step and its send step with the address dialog. Local stub servers answer street lookups and
 * account requests. Their URLs are written into the static SERVER_URL fields in start and restored
 * in stop. The ZonerAccount singleton is cleared through reflection before and after each test, so
 * a sign-in never carries over. The open helper rebuilds the activity from a given intent, and
 * work that loads images or contacts a server is waited on with await.
 */
package com.galronor.android.library.photostudio.ui;

import static com.galronor.android.library.photostudio.img.ImageTest.photo;
import static com.galronor.android.library.photostudio.img.ImageTest.save;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.galronor.android.library.photostudio.ui.ActPostcardDetailTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galronor.android.library.account.auth.ZonerAccount;
import com.galronor.android.library.account.soap.ZaRequest;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.Autocomplete;
import com.galronor.android.library.photostudio.cards.Address;
import com.galronor.android.library.photostudio.cards.CardFonts;
import com.galronor.android.library.photostudio.cards.CardStorage;
import com.galronor.android.library.photostudio.cards.Countries;
import com.galronor.android.library.photostudio.cards.Postcard;
import com.galronor.android.library.photostudio.cards.Templates;
import com.galronor.android.stubs.AccountServer;
import com.galronor.android.stubs.PlacesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ActPostcardTest {
    /**
     * Holds the default URL so stop can put it back after start points the field at the stub.
     */
    private final String placesDefault = Autocomplete.SERVER_URL;
    private Context ctx;
    private CardStorage storage;
    private AccountServer server;
    private PlacesServer places;
    private ActivityController<? extends Activity> controller;
    private ActPostcard act;

    @Before
    public void start() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Clears the account singleton so a sign-in from an earlier test is not seen here.
        ReflectionHelpers.setStaticField(ZonerAccount.class, "mInstance", null);
        storage = CardStorage.getInstance();
        // the address dialog asks the places service as a street is typed
        places = PlacesServer.start(0);
        Autocomplete.SERVER_URL = places.url();
    }

    @After
    public void stop() {
        if (controller != null)
            controller.pause().stop().destroy();
        storage.close();
        if (server != null)
            server.stop();
        places.stop();
        // Cleared even when no account server ran, which leaves the field the same after every
        // test.
        ZaRequest.SERVER_URL = null;
        Autocomplete.SERVER_URL = placesDefault;
        ReflectionHelpers.setStaticField(ZonerAccount.class, "mInstance", null);
    }

    /** The server, and a signed-in account that it gives free cards, as the login screen leaves it. */
    private void freeAccount() throws Exception {
        // The email is shared with ActPostcardDetailTest, and its signIn then stores the account
        // on the device as a completed login would.
        server = AccountServer.start(0, ActPostcardDetailTest.EMAIL, "secret", true);
        ZaRequest.SERVER_URL = server.url();
        ActPostcardDetailTest.signIn(ctx);
    }

    private void open(Intent intent) {
        // Destroys any earlier activity, so a test can open the wizard more than once.
        if (controller != null)
            controller.pause().stop().destroy();
        // setClass keeps the caller's action, data and extras, and only sets the target to the
        // wizard.
        ActivityController<ActPostcard> c = Robolectric.buildActivity(ActPostcard.class, intent.setClass(ctx, ActPostcard.class));
        controller = c;
        act = c.setup().get();
        // Runs work posted during setup, such as restoring a card or starting an image load.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the wizard on a stored card, as the manager does for an unfinished one. */
    private Postcard openStored(String text) throws Exception {
        Postcard card = storage.createCard(Templates.getArray(ctx)[0]);
        // A null text leaves the stored card without text, as a card that stopped at the picture
        // step would be.
        if (text != null)
            storage.setCardText(card, text, Templates.getArray(ctx)[0].font.fileName);
        open(new Intent().putExtra(ActPostcard.ARG_CARD, card).putExtra(ActPostcard.ARG_EDIT, true));
        return card;
    }

    private View view(int id) {
        return act.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View textView) {
        return ((TextView) textView).getText().toString();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private AlertDialog dialog(String tag) {
        DialogFragment frag = (DialogFragment) act.getFragmentManager().findFragmentByTag(tag);
        // Returns null when no fragment carries the tag. The discard test relies on this to see
        // that the dialog is gone.
        return frag == null ? null : (AlertDialog) frag.getDialog();
    }

    /** Waits until the picture shows (its thumbnail) and is loaded in full (Next enabled). */
    private void awaitPicture() throws Exception {
        await(() -> view(R.id.postcard_next).isEnabled() && ((ZoomImageView) view(R.id.postcard_picture_image)).getDrawable() != null);
        // The tap hint must be hidden once a picture is loaded.
        assertFalse(shown(R.id.postcard_picture_tap));
    }

    private static Uri jpeg() throws Exception {
        // A 600 by 400 photo is written as a JPEG file and passed by its file Uri.
        return Uri.fromFile(save(photo(600, 400), Bitmap.CompressFormat.JPEG));
    }

    @Test
    public void pictureCardIsMadeAndSentWithAFreeAccount() throws Exception {
        freeAccount();
        open(new Intent());
        // Next stays disabled until a picture is chosen.
        assertFalse(view(R.id.postcard_next).isEnabled());
        click(R.id.postcard_picture_image);
        // Tapping the empty picture asks another app for any image type through GET_CONTENT.
        Intent pick = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The chosen file comes back as the result's data Uri.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(jpeg()));
        awaitPicture();
        ((ViewGroup) view(R.id.postcard_picture_frames)).getChildAt(2).performClick();
        // the screen shows the picture as the matrix that the card's crop is cut by places it
        ZoomImageView picture = (ZoomImageView) view(R.id.postcard_picture_image);
        assertEquals(picture.getCurrentMatrix(), picture.getImageMatrix());

        click(R.id.postcard_next);
        await(() -> shown(R.id.postcard_text));
        Postcard card = storage.getUnfinishedCards()[0];
        // Moving on saves the card as unfinished. Its stored image is 1748 pixels wide, whatever
        // the size of the 600-pixel source.
        assertEquals(1748, BitmapFactory.decodeFile(card.imagePath).getWidth());
        ((EditText) view(R.id.postcard_text_message)).setText("Dear Ann");
        ((ViewGroup) view(R.id.postcard_text_font)).getChildAt(3).performClick();
        // Next from the text step saves both the message and the font picked from the strip.
        click(R.id.postcard_next);
        assertEquals("Dear Ann", storage.getUnfinishedCards()[0].text);
        assertEquals(CardFonts.array[3].fileName, storage.getUnfinishedCards()[0].font);

        View buy = view(R.id.postcard_send_buy);
        // The buy button appears only after the send step finishes its background work.
        await(() -> buy.getVisibility() == View.VISIBLE);
        // no recipient checked: nothing to buy
        assertFalse(buy.isEnabled());
        assertEquals(ctx.getString(R.string.postcard_send_count_zero), text(buy.findViewById(R.id.postcard_send_count)));
        // Opens the dialog for a new address. The country spinner is set by the index of "CA", and
        // storage then holds that code.
        click(R.id.address_add_layout);
        AlertDialog dlg = dialog(ActPostcard.AddressDlgFrag.TAG);
        ((EditText) dlg.findViewById(R.id.address_name)).setText("Ann Lee");
        ((EditText) dlg.findViewById(R.id.address_address)).setText("1 Rue Peel");
        ((EditText) dlg.findViewById(R.id.address_city)).setText("Montreal");
        ((EditText) dlg.findViewById(R.id.address_code)).setText("H3A 1T1");
        ((Spinner) dlg.findViewById(R.id.address_country)).setSelection(Countries.getIdx("CA"));
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CA", storage.getAddresses(true)[0].cc);
        // Checking the new recipient enables buying, and the signed-in account's price reads
        // "Free".
        click(R.id.address_item_checker);
        assertTrue(buy.isEnabled());
        assertEquals("Free", text(buy.findViewById(R.id.postcard_send_price)));

        // Buying starts the detail screen with the card and a send-now flag, and closes the
        // wizard.
        click(R.id.postcard_send_buy);
        await(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent detail = shadowOf(act).getNextStartedActivity();
        assertTrue(act.isFinishing());
        assertEquals(card.id, ((Postcard) detail.getParcelableExtra("detail_card")).id);
        assertTrue(detail.getBooleanExtra("detail_send_now", false));
        // The wizard is destroyed before the detail screen is built from the same intent. The
        // detail screen then sends the card in the background.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(ActPostcardDetail.class, detail).setup();
        await(() -> storage.getSentCards().length == 1);
        Postcard sent = storage.getSentCards()[0];
        assertEquals(card.id, sent.id);
        // The free purchase is stored with "Free" as its order id.
        assertEquals("Free", sent.orderId);
        assertEquals("Ann Lee", sent.addresses[0].name);
    }

    @Test
    public void templateCardTakesTheTemplatesPictureAndFont() throws Exception {
        Templates.Template template = Templates.getArray(ctx)[1];
        open(new Intent().putExtra(ActPostcard.ARG_TEMPLATE, 1));
        // A template already supplies the picture, so Next is enabled at once.
        assertTrue(view(R.id.postcard_next).isEnabled());
        click(R.id.postcard_next);
        assertTrue(shown(R.id.postcard_text));
        Postcard card = storage.getUnfinishedCards()[0];
        assertEquals(template.templateId, card.imageTemplateId);
        // The stored image file is byte for byte the template's resource stream.
        assertArrayEquals(template.getStream(ctx.getResources()).readAllBytes(), Files.readAllBytes(Paths.get(card.imagePath)));
        assertTrue(view(R.id.postcard_text_font).findViewWithTag(template.font).isSelected());
    }

    @Test
    public void discardDialogSavesDiscardsOrCancels() throws Exception {
        // Each pass reopens the wizard on a new stored card, since open destroys the previous
        // activity.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            Postcard card = openStored(null);
            click(R.id.postcard_discard);
            dialog(SimpleDlgFrag.TAG).getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            boolean kept = false;
            for (Postcard c : storage.getUnfinishedCards())
                kept |= c.id == card.id;
            // The positive choice saves and the negative one cancels, so both keep the card. Only
            // the neutral choice deletes it.
            assertEquals(button != AlertDialog.BUTTON_NEUTRAL, kept);
            // Cancelling leaves the wizard open; the other two choices close it.
            assertEquals(button != AlertDialog.BUTTON_NEGATIVE, act.isFinishing());
        }
        // The last pass cancelled, and that must also dismiss the dialog.
        assertNull(dialog(SimpleDlgFrag.TAG));
    }

    @Test
    public void sharedOrViewedImageIsLoaded() throws Exception {
        // Shared images arrive as EXTRA_STREAM, and viewed ones arrive as the intent data. Both
        // paths load the picture.
        open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, jpeg()));
        awaitPicture();
        open(new Intent(Intent.ACTION_VIEW, jpeg()));
        awaitPicture();
    }

    @Test
    public void editedAddressIsSaved() throws Exception {
        freeAccount();
        Address ann = new Address("1 Rue Peel", "Montreal", "QC", "CA", "H3A 1T1");
        ann.name = "Ann Lee";
        ann.name2 = "";
        // One address is stored before the wizard opens, so the send step lists it.
        storage.saveAddress(ann);
        openStored("Dear Ann");
        await(() -> shown(R.id.postcard_send_buy));
        click(R.id.address_item_edit);
        AlertDialog dlg = dialog(ActPostcard.AddressDlgFrag.TAG);
        assertEquals("Ann Lee", text(dlg.findViewById(R.id.address_name)));
        ((EditText) dlg.findViewById(R.id.address_city)).setText("Quebec");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Address[] stored = storage.getAddresses(true);
        // Editing updates the stored address in place rather than adding a second one.
        assertEquals(1, stored.length);
        assertEquals("Quebec", stored[0].city);
        // The list row shows the updated single-line form.
        assertEquals(stored[0].getSingleLine(), text(view(R.id.address_item_address)));
    }

    @Test
    public void textRulesTrimTwelveLinesAndNeedSomeText() throws Exception {
        openStored(null);
        EditText message = (EditText) view(R.id.postcard_text_message);
        // Twelve lines are accepted with no toast. A thirteenth is cut off and the too-long toast
        // shows.
        String twelve = "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12";
        message.setText(twelve);
        assertTrue(view(R.id.postcard_next).isEnabled());
        assertNull(ShadowToast.getTextOfLatestToast());
        message.append("\n13");
        assertEquals(twelve, message.getText().toString());
        assertEquals(ctx.getString(R.string.postcard_text_toolong), ShadowToast.getTextOfLatestToast());
        message.setText("");
        // An empty message disables Next.
        assertFalse(view(R.id.postcard_next).isEnabled());
    }

    @Test
    public void typedStreetSuggestsPlacesAndTheChosenOneFillsTheDialog() throws Exception {
        open(new Intent());
        // Null arguments show the dialog for a new, empty address.
        ActPostcard.AddressDlgFrag.create(null, null).show(act.getFragmentManager(), ActPostcard.AddressDlgFrag.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dlg = dialog(ActPostcard.AddressDlgFrag.TAG);
        AutoCompleteTextView street = dlg.findViewById(R.id.address_address);
        street.setText("Baker Street");
        // Suggestions arrive from the stub places server in the background, so the test waits for
        // exactly one.
        await(() -> street.getAdapter().getCount() == 1);
        assertEquals("221B Baker Street, London, United Kingdom", street.getAdapter().getItem(0).toString());
        // Picks suggestion 0 directly. The parent and view are null because only the position is
        // used here.
        street.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The detail lookup fills the fields later, so the test waits until the city changes.
        await(() -> text(dlg.findViewById(R.id.address_city)).equals("London"));
        assertEquals("221B Baker Street", street.getText().toString());
        assertEquals("England", text(dlg.findViewById(R.id.address_state)));
        assertEquals("NW1 6XE", text(dlg.findViewById(R.id.address_code)));
        assertEquals(Countries.getIdx("GB"), ((Spinner) dlg.findViewById(R.id.address_country)).getSelectedItemPosition());

        street.setText("Nowhere Lane 99");
        // When no result should arrive, there is nothing to await. The loop idles the main looper
        // for 1.5 seconds at 20 ms steps, then checks that no suggestion appeared.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, street.getAdapter().getCount());
        // Negative closes the dialog without saving anything.
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void addressesFromTheBookAreCheckedAndAMissingOneIsPassedOver() throws Exception {
        storage.saveAddress(ActPostcardDetailTest.address("Ann", "US", "10001"));
        int id = storage.getAddresses(false)[0].id;
        // id + 1 refers to no stored address, so it is passed over. Only the stored id ends up
        // checked.
        open(new Intent().putExtra(ActPostcard.ARG_ADDRESSES, new int[] {id + 1, id}));
        assertEquals(1, ((ListView) view(R.id.postcard_send_list)).getCheckedItemCount());
    }

    /** A touch of fingers at x, y pairs */
    private static MotionEvent touch(int action, float... xy) {
        // Values are taken as x, y pairs, so six values give three pointers. With integer
        // division, an odd trailing value is dropped.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < props.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Builds an event with one pointer per pair and an x and y precision of 1.
        return MotionEvent.obtain(0, 0, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pictureViewTakesALayoutsImageAndATwoFingerTurnKeepsTheFrameCovered() throws Exception {
        open(new Intent(Intent.ACTION_VIEW, jpeg()));
        awaitPicture();
        // Builds the view from an attribute set with android:src, which runs the view's
        // constructor with that attribute. The test passes if the constructor does not throw.
        new ZoomImageView(act, Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/send_ok").build());

        ZoomImageView picture = (ZoomImageView) view(R.id.postcard_picture_image);
        // The first finger stays at a third of the width and half of the height. The second finger
        // starts d to its right.
        float x = picture.mWidth / 3f, y = picture.mHeight / 2f, d = picture.mWidth / 4f;
        picture.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // The pointer index 1 is shifted into the action bits, marking the second finger's
        // arrival.
        picture.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + d, y));
        // The second finger circles the first at radius d, through 0.2, 0.4 and about 0.6 radians;
        // the next step, near 0.8, ends the loop.
        for (double turn = 0.2; turn < 0.7; turn += 0.2)
            picture.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y, x + d * (float) Math.cos(turn), y + d * (float) Math.sin(turn)));
        float[] turned = new float[9];
        picture.getCurrentMatrix().getValues(turned);
        // a bounds check finds nothing left to move
        picture.rotate(0);
        float[] checked = new float[9];
        picture.getCurrentMatrix().getValues(checked);
        assertArrayEquals(turned, checked, 0.5f);
    }
}
