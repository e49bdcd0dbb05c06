/*
 * Checks Address formatting, the delivery estimate, the Countries table and the office-address
 * check against fixed values. setUp gives each test a fresh US address named Bob, which the tests
 * then change field by field.
 */
package com.galronor.android.library.photostudio.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AddressTest {
    private Address bob;

    @Before
    public void setUp() {
        bob = new Address("1 Main St", "Boston", "MA", "US", "02101");
        bob.name = "Bob";
    }

    @Test
    public void formatsOnOneAndSeveralLinesWithTheCountryName() {
        // The single line runs name, street, city, state, the country name looked up from cc, and
        // then the zip.
        assertEquals("Bob, 1 Main St, Boston, MA, United States, 02101", bob.getSingleLine());
        bob.name2 = "Apt 4";
        // The multi-line form puts name2 on its own line after the name, the zip before the city
        // on one line, and the country name last.
        assertEquals("Bob\nApt 4\n1 Main St\n02101 Boston\nMA\nUnited States", bob.getMultiLine());

        bob.cc = "XX";
        // With the unknown code XX the country part is left out and everything else is kept.
        assertEquals("Bob, Apt 4, 1 Main St, Boston, MA, 02101", bob.getSingleLine());
        bob.zip = null;
        // A null zip makes both forms return "No address", even though the other fields are set.
        assertEquals("No address", bob.getSingleLine());
        assertEquals("No address", bob.getMultiLine());
    }

    @Test
    public void etaAddsTheCountrysDaysAndMovesAWeekendToMonday() {
        Calendar friday = Calendar.getInstance();
        // Only the day and the weekday are read, so the milliseconds left over from getInstance do
        // not matter.
        friday.set(2026, Calendar.DECEMBER, 11, 10, 0, 0);
        Calendar eta = Calendar.getInstance();

        bob.cc = "DE";  // 7 days: Friday again
        eta.setTime(bob.getEta(friday.getTimeInMillis()));
        assertEquals(18, eta.get(Calendar.DAY_OF_MONTH));

        bob.cc = "CA";  // 6 days: Thursday
        eta.setTime(bob.getEta(friday.getTimeInMillis()));
        assertEquals(17, eta.get(Calendar.DAY_OF_MONTH));

        bob.cc = "US";  // 3 days: Monday, a Sunday moved on
        friday.set(Calendar.DAY_OF_MONTH, 12);  // Saturday + 3 = Tuesday
        eta.setTime(bob.getEta(friday.getTimeInMillis()));
        assertEquals(Calendar.TUESDAY, eta.get(Calendar.DAY_OF_WEEK));
        friday.set(Calendar.DAY_OF_MONTH, 10);  // Thursday + 3 = Sunday -> Monday
        eta.setTime(bob.getEta(friday.getTimeInMillis()));
        assertEquals(Calendar.MONDAY, eta.get(Calendar.DAY_OF_WEEK));
        assertEquals(14, eta.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void countriesLookUpByCodeAndTakeTheLongestEtaWhenUnknown() {
        // A null or unknown code gives index -1 and null from byCc, and an unknown code's ETA is
        // 14 days, the longest.
        assertEquals(-1, Countries.getIdx(null));
        assertEquals(-1, Countries.getIdx("XX"));
        assertNull(Countries.byCc("XX"));
        int us = Countries.getIdx("US");
        assertEquals("United States", Countries.array[us].toString());
        assertEquals(Countries.array[us], Countries.byCc("US"));
        assertEquals(14, Countries.getEta("XX"));
        // Each neighbour pair must compare below zero, so the array is sorted by name with no
        // duplicate names.
        for (int i = 1; i < Countries.array.length; i++)
            assertTrue(Countries.array[i - 1].name.compareTo(Countries.array[i].name) < 0);
    }

    @Test
    public void officeAddressesGoFree() {
        Address office = new Address("1 Market St", "San Francisco", "CA", "US", "94105");
        office.name = "Zoner Inc.";
        // The check holds for the office name and street at this US address, and still holds after
        // the country and zip are changed; Bob's plain address does not pass.
        assertTrue(office.isZoner());
        office.cc = "CZ";
        office.zip = "602 00";
        assertTrue(office.isZoner());
        assertFalse(bob.isZoner());
    }

}
