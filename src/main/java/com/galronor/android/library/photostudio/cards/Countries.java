/*
 * Lists the destination countries with their delivery days, each named in the device's language,
 * and sorts them by that name once when the class loads. Lookups by country code scan the sorted
 * array, so an index from getIdx matches the order the spinner shows. getEta falls back to the
 * slowest listed delivery for unknown codes.
 */
package com.galronor.android.library.photostudio.cards;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * The countries cards can be sent to, with their delivery time. The array is sorted by the name
 * the country spinner shows.
 */
public class Countries {

    public static class Country {
        public final String cc;
        public final String name;
        final int eta;

        /**
         * The display name is taken in the default locale when the class loads; a later locale
         * change neither renames nor re-sorts the entries.
         */
        Country(String cc, int eta) {
            this.cc = cc;
            this.name = new Locale("", cc).getDisplayCountry();
            this.eta = eta;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final Country[] array = {
            new Country("US", 3), new Country("CA", 6), new Country("MX", 8), new Country("BR", 12),
            new Country("AR", 14), new Country("GB", 7), new Country("IE", 7), new Country("FR", 7),
            new Country("DE", 7), new Country("AT", 7), new Country("CH", 7), new Country("BE", 7),
            new Country("NL", 7), new Country("LU", 7), new Country("DK", 8), new Country("SE", 8),
            new Country("NO", 8), new Country("FI", 8), new Country("IS", 10), new Country("ES", 8),
            new Country("PT", 8), new Country("IT", 8), new Country("GR", 9), new Country("CZ", 7),
            new Country("SK", 8), new Country("PL", 8), new Country("HU", 8), new Country("SI", 8),
            new Country("HR", 9), new Country("RO", 10), new Country("BG", 10), new Country("EE", 9),
            new Country("LV", 9), new Country("LT", 9), new Country("TR", 10), new Country("IL", 10),
            new Country("ZA", 14), new Country("IN", 12), new Country("JP", 9), new Country("KR", 9),
            new Country("CN", 12), new Country("SG", 10), new Country("AU", 10), new Country("NZ", 12),
    };

    static {
        // Runs after the array initializer, so every index handed out refers to the sorted order.
        // String.compareTo compares char values, not a locale's collation, so a name starting with
        // an accented capital sorts after every name starting with A to Z.
        Arrays.sort(array, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return a.name.compareTo(b.name);
            }
        });
    }

    /**
     * The index of the country in array, or -1 when the code is unknown or null.
     */
    public static int getIdx(String cc) {
        // A linear scan; a null code matches nothing, since equals(null) is false.
        for (int i = 0; i < array.length; i++)
            if (array[i].cc.equals(cc))
                return i;
        return -1;
    }

    /**
     * The country with that code, or null.
     */
    public static Country byCc(String cc) {
        int idx = getIdx(cc);
        return idx < 0 ? null : array[idx];
    }

    /**
     * Delivery days to the country; an unknown country takes the longest delivery time listed.
     */
    public static int getEta(String cc) {
        Country c = byCc(cc);
        if (c != null)
            return c.eta;
        // With the listed times the fallback is 14 days, the value of AR and ZA.
        int max = 0;
        for (Country country : array)
            max = Math.max(max, country.eta);
        return max;
    }
}
