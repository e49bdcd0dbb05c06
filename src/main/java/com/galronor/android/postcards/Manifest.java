/*
 * Holds the app's message permission name as a string constant for code.
 */
package com.galronor.android.postcards;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.galronor.android.postcards.permission.C2D_MESSAGE";
    }
}
