/*
 * Robolectric tests of the card manager screen. Each test first fills the shared CardStorage
 * through the card helper, then calls open, because the screen builds its list only after the
 * storage permission answer arrives. The helpers row, groupTitle and click work on the
 * ExpandableListView through its adapter rather than through drawn rows. The started helper pops
 * the next started intent and checks its target class. The storage singleton is fetched per test
 * and closed in stop, after any activity has been torn down.
 */
package com.galronor.android.library.photostudio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.galronor.android.library.photostudio.ui.ActPostcardDetailTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.Address;
import com.galronor.android.library.photostudio.cards.CardFonts;
import com.galronor.android.library.photostudio.cards.CardStorage;
import com.galronor.android.library.photostudio.cards.Postcard;
import com.galronor.android.library.photostudio.cards.Templates;
import com.galronor.android.postcards.ActPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActPostcardManagerTest {
    private Context ctx;
    private CardStorage storage;
    /**
     * Stays null when a test never opens the screen; stop checks it before tearing anything down.
     */
    private ActivityController<ActPostcardManager> controller;
    private ActPostcardManager act;
    private ExpandableListView list;

    @Before
    public void start() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        storage = CardStorage.getInstance();
    }

    @After
    public void stop() {
        // The activity is paused, stopped and destroyed first, and only then is the storage it
        // reads closed.
        if (controller != null)
            controller.pause().stop().destroy();
        storage.close();
    }

    /** Opens the launcher and answers its storage permission request as the user does. */
    private void open(boolean grant) {
        // setup runs create, start and resume, and the screen asks for the permission during that
        // sequence.
        controller = Robolectric.buildActivity(ActPostcardManager.class).setup();
        act = controller.get();
        list = act.findViewById(R.id.manager_card_list);
        // If nothing was requested, this is null and the next line fails the test with an
        // exception.
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Granting on the shadow application makes later permission checks succeed. A refusal
        // leaves the permission unheld.
        if (grant)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // Robolectric shows no prompt, so the answer is delivered to the activity by hand with a
        // single matching result code.
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Runs whatever the result handler posted, such as the list load or finish, before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Address address(String name) {
        // Every test address shares these fields and differs only by name, so row text can be
        // compared with address(name).getSingleLine().
        Address a = new Address("1 Main St", "Springfield", "", "US", "10001");
        a.name = name;
        a.name2 = "";
        return a;
    }

    /** A card with text, and with its recipients (stored by name) in a bundle unless there are none (unfinished). */
    private Postcard card(String text, String... recipients) throws Exception {
        Postcard card = storage.createCard(Templates.getArray(ctx)[0]);
        storage.setCardText(card, text, CardFonts.FONT_FLOW.fileName);
        if (recipients.length == 0)
            return card;
        List<Address> to = new ArrayList<>();
        for (String name : recipients)
            storage.saveAddress(address(name));
        for (Address a : storage.getAddresses(false))
            if (Arrays.asList(recipients).contains(a.name))
                to.add(a);
        storage.setBundle(card, to.toArray(new Address[0]), "0");
        return card;
    }

    private View row(int group, int child) {
        // With a null convertView the adapter inflates a fresh row on every call, so the view read
        // here is not the one on screen.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String groupTitle(int group) {
        View v = list.getExpandableListAdapter().getGroupView(group, true, null, list);
        // Returns null when the group's title view is hidden, which is how an empty group shows.
        return v.findViewById(R.id.postcard_group_text).getVisibility() == View.VISIBLE ? text(v, R.id.postcard_group_text) : null;
    }

    private void click(int group, int child) {
        // The packed child position is turned into the flat list position that performItemClick
        // expects, counting group headers.
        list.performItemClick(row(group, child), list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    private Intent started(Class<?> screen) {
        // getNextStartedActivity removes the intent, so consecutive calls see consecutive starts.
        // A missing start gives null and fails here.
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void refusedStoragePermissionClosesTheScreen() {
        open(false);
        // A refusal finishes the screen before any adapter is set.
        assertTrue(act.isFinishing());
        assertNull(list.getExpandableListAdapter());
    }

    @Test
    public void promoHeaderFlipsTheSampleCardAndStartsANewOne() {
        open(true);
        assertEquals(ctx.getString(R.string.postcard_promo_text), text(act.getWindow().getDecorView(), R.id.postcard_manager_promo_text));
        assertEquals(Address.PREVIEW.getMultiLine(), text(act.getWindow().getDecorView(), R.id.postcard_manager_promo_address));
        ViewFlipper flipper = act.findViewById(R.id.postcard_promo_flipper);
        flipper.performClick();
        // One click moves the flipper from child 0 to child 1.
        assertEquals(1, flipper.getDisplayedChild());
        act.findViewById(R.id.postcard_promo_new).performClick();
        // A new card is started with no extras at all.
        assertNull(started(ActPostcard.class).getExtras());
    }

    @Test
    public void cardsAreGroupedWithTheirStatusAndThumbnail() throws Exception {
        // No recipients keeps this card unfinished (group 0). A bundle without purchase info makes
        // a card unpaid, and purchase info makes it paid; both land in group 1. Any sent time,
        // even 0, moves a card to group 2.
        card("Hello there");
        card("Unpaid", "Ann");
        storage.setPurchaseInfo(card("Paid", "Bob", "Cy"), "P-1", "sku", null, "$1.99");
        Postcard sent = card("Sent", "Dee");
        storage.setPurchaseInfo(sent, "Free", "Free", "Free", "Free");
        // 86400000 ms is one day, so this is 20000 days after the epoch. It is later than the 1000
        // ms and 0 used below, so this card sorts first.
        storage.setSentTime(sent, 86400000L * 20000);
        Postcard failed = card("Failed", "Eve");
        storage.setSentTime(failed, 1000L);
        storage.setError(failed, "Printer jam");
        storage.setSentTime(card("Sending", "Fay"), 0);
        open(true);

        assertEquals(ctx.getString(R.string.postcard_manager_unfinished), groupTitle(0));
        assertEquals(ctx.getString(R.string.postcard_manager_unsent), groupTitle(1));
        assertEquals(ctx.getString(R.string.postcard_manager_sent), groupTitle(2));
        View unfinished = row(0, 0);
        assertEquals("Hello there", text(unfinished, R.id.postcard_item_address));
        assertEquals(ctx.getString(R.string.postcard_manager_history_saved), text(unfinished, R.id.postcard_item_status));
        assertEquals(address("Ann").getSingleLine(), text(row(1, 0), R.id.postcard_item_address));
        assertEquals(ctx.getString(R.string.postcard_manager_history_notpaid), text(row(1, 0), R.id.postcard_item_status));
        // Two recipients are shown as a count instead of an address line.
        assertEquals("2 recipients", text(row(1, 1), R.id.postcard_item_address));
        assertEquals(ctx.getString(R.string.postcard_manager_history_paid), text(row(1, 1), R.id.postcard_item_status));
        // sent cards, the latest first
        assertEquals(ctx.getString(R.string.postcard_manager_history_sent) + DateFormat.getMediumDateFormat(act).format(new Date(86400000L * 20000)),
                text(row(2, 0), R.id.postcard_item_status));
        assertEquals("Printer jam", text(row(2, 1), R.id.postcard_item_status));
        // A sent time of 0 with no error shows the sending status.
        assertEquals(ctx.getString(R.string.postcard_manager_history_sending), text(row(2, 2), R.id.postcard_item_status));

        // the thumbnail comes through the load queue
        ImageView thumb = unfinished.findViewById(R.id.postcard_item_image);
        // await, taken from ActPostcardDetailTest, polls until the condition holds, since the
        // thumbnail is loaded off the main thread.
        await(() -> thumb.getDrawable() != null);
        assertTrue(thumb.getDrawable().getIntrinsicWidth() > 0);
    }

    @Test
    public void emptyGroupsShowNoTitle() throws Exception {
        card("Unpaid", "Ann");
        open(true);
        // Only the unsent group holds a card here, so the other two titles are hidden.
        assertNull(groupTitle(0));
        assertEquals(ctx.getString(R.string.postcard_manager_unsent), groupTitle(1));
        assertNull(groupTitle(2));
    }

    @Test
    public void openingACardStartsTheWizardOrTheDetailAndReloadsOnReturn() throws Exception {
        Postcard unfinished = card("Hello");
        Postcard unsent = card("Unpaid", "Ann");
        open(true);

        // An unfinished card opens the wizard with the edit flag set.
        click(0, 0);
        Intent wizard = started(ActPostcard.class);
        assertEquals(unfinished.id, ((Postcard) wizard.getParcelableExtra(ActPostcard.ARG_CARD)).id);
        assertTrue(wizard.getBooleanExtra(ActPostcard.ARG_EDIT, false));

        click(1, 0);
        // The detail screen is started for a result, so the manager hears when it returns.
        ShadowActivity.IntentForResult detail = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(ActPostcardDetail.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(unsent.id, ((Postcard) detail.intent.getParcelableExtra(ActPostcardDetail.ARG_CARD)).id);

        // the card is sent meanwhile: coming back moves it to the sent group
        storage.setSentTime(unsent, 1000L);
        // Delivering the result makes the manager reload from storage, so the card changed above
        // moves from group 1 to group 2.
        shadowOf(act).receiveResult(detail.intent, Activity.RESULT_OK, null);
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(1));
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(2));
    }

    @Test
    public void deletingACardThroughItsContextMenu() throws Exception {
        card("Keep");
        card("Drop");
        open(true);
        // The context menu info is built by hand for the second unfinished row, which is the
        // "Drop" card, as the surviving "Keep" row below shows.
        ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(row(0, 1),
                ExpandableListView.getPackedPositionForChild(0, 1), 0);
        // getMenuInfo is overridden so the handler can find the chosen row through the item.
        RoboMenuItem item = new RoboMenuItem(R.id.postcard_delete_card) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        assertTrue(act.onContextItemSelected(item));
        // Lets the fragment transaction commit so the confirmation dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) act.getFragmentManager().findFragmentByTag(SimpleDlgFrag.TAG)).getDialog();
        // The No choice sits on the neutral button, leaving the positive one to confirm the
        // deletion.
        assertEquals(ctx.getString(R.string.btn_no), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The card is removed from storage and the list is rebuilt with only the other card.
        assertEquals(1, storage.getUnfinishedCards().length);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("Keep", text(row(0, 0), R.id.postcard_item_address));
    }

    @Test
    public void optionsMenuOpensTheAddressBookAndTheSettings() {
        open(true);
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(act).clickMenuItem(R.id.postcard_contacts));
        started(ActPostcardContacts.class);
        // the settings screen is the application's, through the interface that ZPC installs
        assertTrue(shadowOf(act).clickMenuItem(R.id.postcard_settings));
        started(ActPreferences.class);
    }

    @Test
    public void templateItemStartsTheWizardFromItsTemplate() {
        open(true);
        ViewGroup templates = act.findViewById(R.id.postcard_templates);
        // The strip holds one child per template, in array order.
        assertEquals(Templates.getArray(ctx).length, templates.getChildCount());
        assertNotNull(((ImageView) templates.getChildAt(2).findViewById(R.id.template_item_image)).getDrawable());
        templates.getChildAt(2).performClick();
        // The tapped child's index, 2, is passed as the template extra, and the manager stays
        // open.
        assertEquals(2, started(ActPostcard.class).getIntExtra(ActPostcard.ARG_TEMPLATE, -1));
        assertFalse(act.isFinishing());
    }
}
