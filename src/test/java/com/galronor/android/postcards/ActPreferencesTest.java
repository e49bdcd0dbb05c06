package com.galronor.android.postcards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.galronor.android.library.photostudio.Globals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActPreferencesTest {
    private ActivityController<ActPreferences> controller;
    private ActPreferences act;
    private ListView list;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(ActPreferences.class).setup();
        act = controller.get();
        list = act.getListView();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Taps the settings row at the position, as the user does. */
    private void tap(int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenPaymentMethodIsTheOneThePurchaseUses() {
        assertEquals(-1, Globals.getPaymentMethod());
        tap(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pref_pay_method), shadowOf(dialog).getTitle().toString());
        ListView methods = dialog.getListView();
        assertEquals("PayPal", methods.getItemAtPosition(2).toString());
        methods.performItemClick(methods.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", Globals.prefs.getString("prefPaymentMethod", null));
        assertEquals(2, Globals.getPaymentMethod());
    }

    @Test
    public void termsLinkOpensItsPage() {
        tap(1);
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pref_terms_link), view.getDataString());
    }
}
