/*
 * Runs CardStorage against the Robolectric file system and database, covering saved addresses,
 * copied cards and deleted cards. Each test takes the shared instance in @Before and closes it in
 * @After.
 */
package com.galronor.android.library.photostudio.cards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galronor.android.library.photostudio.Globals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class CardStorageTest {
    private CardStorage storage;

    @Before
    public void open() throws Exception {
        storage = CardStorage.getInstance();
    }

    @After
    public void close() {
        storage.close();
    }

    @Test
    public void anAddressKeepsTheTimeItWasLastUsed() throws Exception {
        // State and name2 are empty strings rather than null.
        Address ann = new Address("1 Main St", "Springfield", "", "US", "10001");
        ann.name = "Ann";
        ann.name2 = "";
        storage.saveAddress(ann);
        long before = System.currentTimeMillis();
        // The address is read back from storage before updating, so the object passed in is the
        // stored one. Its lasttime must then be no earlier than the clock read just before the
        // call.
        storage.updateAddrLastTime(storage.getAddresses(false)[0]);
        assertTrue(storage.getAddresses(true)[0].lasttime >= before);
    }

    @Test
    public void copiedCardKeepsPictureAndTemplateAndDeletedCardLeavesNoFile() throws Exception {
        // Index 1 requires at least two templates.
        Postcard original = storage.createCard(Templates.getArray(Globals.ctx)[1]);
        Postcard copy = storage.createCard(original);
        assertEquals(original.imageTemplateId, copy.imageTemplateId);
        // The copy has its own imagePath, and the file there has the same bytes as the original's.
        assertArrayEquals(Files.readAllBytes(Paths.get(original.imagePath)), Files.readAllBytes(Paths.get(copy.imagePath)));

        storage.deleteCard(original);
        // Deleting the original removes its file and leaves only the copy among unfinished cards,
        // so the store must start with no other unfinished cards.
        assertTrue(!Files.exists(Paths.get(original.imagePath)));
        assertEquals(1, storage.getUnfinishedCards().length);
        assertEquals(copy.id, storage.getUnfinishedCards()[0].id);
    }
}
