// Stand-in for Google Play services' availability check (the library is not served): the device
// here has Play services, so the check always succeeds.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, unlike the real check, which reports missing or outdated Play services.
        return ConnectionResult.SUCCESS;
    }
}
