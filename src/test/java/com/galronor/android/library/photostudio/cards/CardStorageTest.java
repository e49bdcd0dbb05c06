package com.galronor.android.library.photostudio.cards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galronor.android.library.photostudio.Globals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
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

    private static String[] names(Address[] addresses) {
        String[] names = new String[addresses.length];
        for (int i = 0; i < addresses.length; i++)
            names[i] = addresses[i].name;
        return names;
    }

    @Test
    public void addressBookSavesUpdatesListsAndDeletes() throws Exception {
        Address bob = new Address("1 Main St", "Boston", "MA", "US", "02101");
        bob.name = "Bob"; bob.name2 = "";
        Address alice = new Address("2 High St", "Leeds", "", "GB", "LS1");
        alice.name = "Alice"; alice.name2 = "Flat 2";
        storage.saveAddress(bob);
        storage.saveAddress(alice);

        Address[] byName = storage.getAddresses(false);
        assertArrayEquals(new String[]{"Alice", "Bob"}, names(byName));

        Address stored = byName[1];
        stored.city = "Cambridge";
        storage.saveAddress(stored);
        storage.updateAddrLastTime(stored);
        Address[] byUse = storage.getAddresses(true);
        assertArrayEquals(new String[]{"Bob", "Alice"}, names(byUse));
        assertEquals("Cambridge", byUse[0].city);
        assertEquals(2, storage.getAddresses(false).length);

        storage.deleteAddress(byUse[1]);
        assertArrayEquals(new String[]{"Bob"}, names(storage.getAddresses(false)));
    }

    @Test
    public void templateCardMovesFromUnfinishedToUnsentToSent() throws Exception {
        Templates.Template template = Templates.getArray(Globals.ctx)[0];
        Postcard card = storage.createCard(template);

        byte[] expected;
        try (InputStream in = template.getStream(Globals.res)) {
            expected = in.readAllBytes();
        }
        assertArrayEquals(expected, Files.readAllBytes(Paths.get(card.imagePath)));
        Postcard[] unfinished = storage.getUnfinishedCards();
        assertEquals(1, unfinished.length);
        assertEquals(template.templateId, unfinished[0].imageTemplateId);
        assertEquals(0, storage.getUnsentCards().length);

        storage.setCardText(card, "Hello", CardFonts.FONT_FLOW.fileName);
        Address to = new Address("1 Main St", "Boston", "MA", "US", "02101");
        to.name = "Bob"; to.name2 = "";
        storage.saveAddress(to);
        storage.setBundle(card, storage.getAddresses(false), "7");
        assertEquals(0, storage.getUnfinishedCards().length);
        Postcard unsent = storage.getUnsentCards()[0];
        assertEquals("Hello", unsent.text);
        assertEquals("7", unsent.bundleId);
        assertEquals("Bob", unsent.addresses[0].name);

        storage.setPurchaseInfo(card, "Free", "Free", "Free", "Free");
        storage.setError(card, "failed once");
        storage.setSentTime(card, 1000L);
        assertEquals(0, storage.getUnsentCards().length);
        Postcard sent = storage.getSentCards()[0];
        assertEquals(1000L, sent.sent);
        assertEquals("Free", sent.orderId);
        assertNull(sent.error);
    }

    @Test
    public void copiedCardKeepsPictureAndTemplateAndDeletedCardLeavesNoFile() throws Exception {
        Postcard original = storage.createCard(Templates.getArray(Globals.ctx)[1]);
        Postcard copy = storage.createCard(original);
        assertEquals(original.imageTemplateId, copy.imageTemplateId);
        assertArrayEquals(Files.readAllBytes(Paths.get(original.imagePath)), Files.readAllBytes(Paths.get(copy.imagePath)));

        storage.deleteCard(original);
        assertTrue(!Files.exists(Paths.get(original.imagePath)));
        assertEquals(1, storage.getUnfinishedCards().length);
        assertEquals(copy.id, storage.getUnfinishedCards()[0].id);
    }
}
