/*
 * Tests the address book screen under Robolectric. Addresses are grouped by first letter, added
 * and edited through the address dialog, deleted after a yes/no confirmation, and passed by id to
 * the card wizard. Each test stores its addresses in CardStorage before open() builds the
 * activity, then reads the list back by flat position, where letter headings and addresses share
 * one numbering. The places stub runs once for the whole class, and Autocomplete.SERVER_URL is
 * pointed at it and restored afterwards, because the address dialog asks it for hints. stop()
 * needs open() to have run, since it tears down the controller that open() sets.
 */
package com.galronor.android.library.photostudio.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.Address;
import com.galronor.android.library.photostudio.cards.Autocomplete;
import com.galronor.android.library.photostudio.cards.CardStorage;
import com.galronor.android.stubs.PlacesServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActPostcardContactsTest {
    private static PlacesServer places;
    private static String defaultPlacesUrl;
    private CardStorage storage;
    private ActivityController<ActPostcardContacts> controller;
    private ActPostcardContacts act;
    private ExpandableListView list;

    /** The address dialog asks the places service for hints as the street is typed. */
    @BeforeClass
    public static void startPlaces() throws Exception {
        places = PlacesServer.start(0);
        defaultPlacesUrl = Autocomplete.SERVER_URL;
        // The old URL is kept so the static field can be put back once the class is done.
        Autocomplete.SERVER_URL = places.url();
    }

    @AfterClass
    public static void stopPlaces() {
        Autocomplete.SERVER_URL = defaultPlacesUrl;
        places.stop();
    }

    @Before
    public void start() throws Exception {
        storage = CardStorage.getInstance();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        storage.close();
    }

    private void open(String... names) throws Exception {
        for (String name : names) {
            // Every stored address shares street, city, country and code, so only the name sets
            // its group and order.
            Address a = new Address("1 Main St", "Springfield", "", "US", "10001");
            a.name = name;
            a.name2 = "";
            storage.saveAddress(a);
        }
        controller = Robolectric.buildActivity(ActPostcardContacts.class).setup();
        act = controller.get();
        list = act.findViewById(R.id.manager_address_list);
        // Idling lets the work the activity posted while starting finish before a test reads the
        // list.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's row at a flat position (letter headings included). */
    private View row(int pos) {
        // getChildAt counts only the rows on screen, so the first visible position is subtracted
        // from the flat position.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private String text(int pos, int id) {
        return ((TextView) row(pos).findViewById(id)).getText().toString();
    }

    private void check(int pos) {
        row(pos).findViewById(R.id.address_item_checker).performClick();
        idle();
    }

    private String[] names() throws Exception {
        // Name and city are joined into one string per address so a single array comparison checks
        // storage order and edits.
        Address[] stored = storage.getAddresses(false);
        String[] names = new String[stored.length];
        for (int i = 0; i < stored.length; i++)
            names[i] = stored[i].name + "|" + stored[i].city;
        return names;
    }

    private AlertDialog dialog(String tag) {
        // Showing a dialog fragment is a pending transaction, so the looper is idled before the
        // fragment is looked up by tag.
        idle();
        return (AlertDialog) ((DialogFragment) act.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private boolean deleteVisible() {
        // A fresh menu goes through both create and prepare, as the framework does, so visibility
        // reflects the current checked rows.
        Menu menu = new RoboMenu(act);
        act.onCreateOptionsMenu(menu);
        act.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.postcard_delete_address).isVisible();
    }

    @Test
    public void emptyBookShowsItsHintUntilAnAddressIsAdded() throws Exception {
        open();
        assertEquals(View.VISIBLE, act.findViewById(R.id.manager_address_empty).getVisibility());
        assertTrue(shadowOf(act).clickMenuItem(R.id.postcard_new_address));
        AlertDialog dialog = dialog(ActPostcard.AddressDlgFrag.TAG);
        View add = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The add button stays disabled with name, street and city typed, and becomes enabled only
        // once the code is typed too.
        assertFalse(add.isEnabled());
        type(dialog, R.id.address_name, "Zoe");
        type(dialog, R.id.address_address, "5 Elm St");
        type(dialog, R.id.address_city, "Boston");
        assertFalse(add.isEnabled());
        type(dialog, R.id.address_code, "02101");
        assertTrue(add.isEnabled());
        add.performClick();
        idle();

        assertArrayEquals(new String[] {"Zoe|Boston"}, names());
        assertEquals(View.GONE, act.findViewById(R.id.manager_address_empty).getVisibility());
        // Flat position 0 is the letter heading and position 1 is the single address under it.
        assertEquals("Z", text(0, R.id.address_group_text));
        assertTrue(text(1, R.id.address_item_address).startsWith("Zoe, 5 Elm St, Boston, "));
    }

    @Test
    public void addressesAreGroupedByFirstLetterAndEditedInPlace() throws Exception {
        open("Bob", "Anna", "Alex");
        // Addresses stored out of order come out sorted within each letter: heading A at 0, its
        // two addresses at 1 and 2, heading B at 3 and its address at 4.
        assertEquals("A", text(0, R.id.address_group_text));
        assertTrue(text(1, R.id.address_item_address).startsWith("Alex, "));
        assertTrue(text(2, R.id.address_item_address).startsWith("Anna, "));
        assertEquals("B", text(3, R.id.address_group_text));
        assertTrue(text(4, R.id.address_item_address).startsWith("Bob, "));

        row(4).findViewById(R.id.address_item_edit).performClick();
        AlertDialog dialog = dialog(ActPostcard.AddressDlgFrag.TAG);
        assertEquals("Bob", ((TextView) dialog.findViewById(R.id.address_name)).getText().toString());
        type(dialog, R.id.address_city, "Shelbyville");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The edit updates the existing record in place. Storage still holds three addresses, and
        // only the city changed.
        assertArrayEquals(new String[] {"Alex|Springfield", "Anna|Springfield", "Bob|Shelbyville"}, names());
        assertTrue(text(4, R.id.address_item_address).startsWith("Bob, 1 Main St, Shelbyville, "));

        // a new first letter makes a new group, which opens as the others do
        row(4).findViewById(R.id.address_item_edit).performClick();
        dialog = dialog(ActPostcard.AddressDlgFrag.TAG);
        type(dialog, R.id.address_name, "Carl");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After the rename, group A still fills positions 0 to 2. The new C heading takes position
        // 3 as group 1, and it is expanded.
        assertEquals("C", text(3, R.id.address_group_text));
        assertTrue(list.isGroupExpanded(1));
    }

    @Test
    public void checkedAddressesAreDeletedAfterYes() throws Exception {
        open("Alex", "Anna", "Bob");
        // With nothing checked, the delete item is hidden.
        assertFalse(deleteVisible());
        // Positions 1 and 4 are the first A address and the B address, leaving only the second A
        // address after deletion.
        check(1);
        check(4);
        assertTrue(deleteVisible());
        assertTrue(shadowOf(act).clickMenuItem(R.id.postcard_delete_address));
        dialog(SimpleDlgFrag.TAG).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertArrayEquals(new String[] {"Anna|Springfield"}, names());
        // Deleting clears the checked state, so the delete item hides again and the new-card
        // button is disabled again.
        assertEquals(0, list.getCheckedItemCount());
        assertFalse(deleteVisible());
        assertFalse(act.findViewById(R.id.manager_address_new_card).isEnabled());
    }

    @Test
    public void newCardGoesToTheCheckedAddresses() throws Exception {
        open("Alex", "Anna", "Bob");
        View newCard = act.findViewById(R.id.manager_address_new_card);
        assertFalse(newCard.isEnabled());
        check(2);
        check(4);
        // Checking position 1 a second time unchecks it, so only positions 2 and 4 remain checked.
        check(1);
        check(1);
        assertTrue(newCard.isEnabled());
        newCard.performClick();

        Address[] stored = storage.getAddresses(false);
        Intent wizard = shadowOf(act).getNextStartedActivity();
        assertEquals(ActPostcard.class.getName(), wizard.getComponent().getClassName());
        // The wizard receives the ids of the second and third stored addresses, in storage order,
        // which is not the order they were clicked.
        assertEquals(Arrays.toString(new int[] {stored[1].id, stored[2].id}),
                Arrays.toString(wizard.getIntArrayExtra(ActPostcard.ARG_ADDRESSES)));
    }
}
