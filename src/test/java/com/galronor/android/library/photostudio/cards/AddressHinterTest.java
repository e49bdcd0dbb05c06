package com.galronor.android.library.photostudio.cards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galronor.android.stubs.PlacesServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddressHinterTest {
    private static PlacesServer places;
    private static String defaultUrl;
    private final List<Message> replies = new ArrayList<Message>();
    private AddressHinter hinter;

    @BeforeClass
    public static void startPlaces() throws Exception {
        places = PlacesServer.start(0);
        defaultUrl = Autocomplete.SERVER_URL;
        Autocomplete.SERVER_URL = places.url();
    }

    @AfterClass
    public static void stopPlaces() {
        Autocomplete.SERVER_URL = defaultUrl;
        places.stop();
    }

    @Before
    public void startHinter() {
        hinter = new AddressHinter(new Handler(Looper.getMainLooper(), msg -> replies.add(Message.obtain(msg))));
        hinter.start();
    }

    @After
    public void stopHinter() {
        hinter.stop();
    }

    /** Waits on real time for the worker's reply, idling the main looper that delivers it. */
    private Message reply(int what) throws InterruptedException {
        for (int i = 0; i < 100 && replies.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Message msg = replies.remove(0);
        assertEquals(what, msg.what);
        assertEquals(0, msg.arg1);
        return msg;
    }

    @Test
    public void typedStreetListsPlacesAndChosenOneGivesItsAddress() throws Exception {
        hinter.requestList("main street");
        JSONArray predictions = (JSONArray) reply(AddressHinter.HINT_LIST).obj;
        assertEquals(2, predictions.length());
        assertEquals("12 Main Street, Burlington, United States", predictions.getJSONObject(0).getString("description"));
        assertEquals("480 Main Street, Springfield, United States", predictions.getJSONObject(1).getString("description"));

        hinter.requestDetails(predictions.getJSONObject(1).getString("place_id"));
        Address address = (Address) reply(AddressHinter.HINT_DETAILS).obj;
        assertEquals("480 Main Street", address.street);
        assertEquals("Springfield", address.city);
        assertEquals("IL", address.state);
        assertEquals("62701", address.zip);
        assertEquals("US", address.cc);
    }

    @Test
    public void textMatchingNothingListsNoPlaces() throws Exception {
        hinter.requestList("Nowhere Lane 99");
        JSONArray predictions = (JSONArray) reply(AddressHinter.HINT_LIST).obj;
        assertEquals(0, predictions.length());
    }
}
