// Stand-in for Google Play services' ConnectionResult (the library is not served): only the
// constant CloudMessaging compares with.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
