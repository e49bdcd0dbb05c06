package com.galronor.android.library.photostudio;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.galronor.android.library.common.xcpt.ZException;

/**
 * Sets the process state as the application's onCreate does, for tests of the library alone.
 */
public class TestGlobals {
    public static Context init() {
        Context ctx = RuntimeEnvironment.getApplication();
        ZException.setContext(ctx);
        Globals.maxMemory = Runtime.getRuntime().maxMemory();
        Globals.ctx = ctx;
        Globals.res = ctx.getResources();
        Globals.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return ctx;
    }
}
