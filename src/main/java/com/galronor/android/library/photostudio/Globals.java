/*
 * Holds process-wide static state that the application fills in at start and the library reads:
 * context, resources, preferences, image caches, workers and sizes. getProcessType reads ctx and
 * getPaymentMethod reads prefs, so both need those fields set before they are called; nothing here
 * sets them.
 */
package com.galronor.android.library.photostudio;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Process;

import com.galronor.android.library.photostudio.io.ImageCache;
import com.galronor.android.library.photostudio.io.LoadQueue;
import com.galronor.android.library.photostudio.io.ZoomWorker;

/**
 * Process-wide state. The application sets it at start; the library reads it.
 */
public class Globals {
    /**
     * Returned for any process whose name ends in neither ":alrm" nor ":auth".
     */
    public static final int PROCESS_MAIN = 0;
    /** The process of the alarm and boot receivers, named ":alrm" in the manifest. */
    public static final int PROCESS_ALRM = 1;
    /** The process of the account authenticator, named ":auth" in the manifest. */
    public static final int PROCESS_AUTH = 2;

    /**
     * Key of a string preference that holds a number; getPaymentMethod parses it.
     */
    public static final String PREF_PAYMENT_METHOD = "prefPaymentMethod";

    public static String playAppKey;
    public static long maxMemory;
    /** How long the wizard's steps slide, in ms. */
    public static long shortAnimDuration = 200;

    /**
     * Must be set before getProcessType, Notifier.scheduleNextDay or anything else that reads it;
     * PurchasePayPal.init reads res the same way.
     */
    public static Context ctx;
    public static Resources res;
    public static SharedPreferences prefs;

    public static ImageCache imageCache, thumbCache, bigThumbCache;
    public static LoadQueue loadQueue;
    public static ZoomWorker mZoomWorker;

    public static int sizeThumb;
    public static int sizeInitialW, sizeInitialH;
    public static int sizeGalleryW, sizeGalleryH;

    /**
     * Tells the process this code runs in by the suffix of its name.
     */
    public static int getProcessType() {
        // Finds this process's own entry by pid; if no entry matches, or its name has neither
        // suffix, the result is PROCESS_MAIN.
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid != pid)
                continue;
            if (info.processName.endsWith(":alrm"))
                return PROCESS_ALRM;
            if (info.processName.endsWith(":auth"))
                return PROCESS_AUTH;
        }
        return PROCESS_MAIN;
    }

    /**
     * The payment method the user chose to remember, as stored in a string preference: 0 free,
     * 1 Google Play, 2 PayPal, or -1 when none is stored.
     */
    public static int getPaymentMethod() {
        // The value is stored as text, so a stored value that is not a whole number makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt(prefs.getString(PREF_PAYMENT_METHOD, "-1"));
    }
}
