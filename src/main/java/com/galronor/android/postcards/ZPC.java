/*
 * Application subclass that sets up the shared Globals state when the process starts. Keys,
 * context, resources, preferences and the memory limit are set first for every process. Processes
 * of type PROCESS_ALRM or PROCESS_AUTH stop after that. Any other process goes on to schedule
 * notifications, create the zoom worker, image cache and load queue, compute the display sizes,
 * install the library callback interfaces and register for cloud messaging. The load queue is
 * created midway but started only as the last step.
 */
package com.galronor.android.postcards;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import com.galronor.android.library.account.soap.ZaRequest;
import com.galronor.android.library.common.gcm.CloudMessaging;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.cards.Specials;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.library.photostudio.io.ImageCache;
import com.galronor.android.library.photostudio.io.LoadQueue;
import com.galronor.android.library.photostudio.io.ZoomWorker;
import com.galronor.android.library.photostudio.ui.ActPostcard;
import com.galronor.android.library.photostudio.ui.ActPostcardManager;

import java.lang.reflect.Field;

public class ZPC extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        ZaRequest.CLIENT_ID = "YOUR_CLIENT_ID";
        ZException.setContext(getApplicationContext());

        Globals.playAppKey = "YOUR_PLAY_LICENSE_KEY";

        // maxMemory is the heap limit in bytes.
        Globals.maxMemory = Runtime.getRuntime().maxMemory();

        // Globals.res must be set before anything that reads it, including the size lookups below
        // and SimpleDlgFrag.create.
        Globals.ctx = getApplicationContext();
        Globals.res = Globals.ctx.getResources();
        Globals.prefs = PreferenceManager.getDefaultSharedPreferences(Globals.ctx);

        int processType = Globals.getProcessType();
        // For these two process types, everything below is skipped, so the cache, queue, worker
        // and sizes stay unset.
        if (processType == Globals.PROCESS_ALRM || processType == Globals.PROCESS_AUTH)
            return;

        Specials.scheduleNotifications(Globals.ctx);

        Globals.mZoomWorker = new ZoomWorker();

        Globals.imageCache = new ImageCache(false);

        Globals.sizeThumb = Globals.res.getDimensionPixelSize(R.dimen.thumb_min_size);

        DisplayMetrics displayMetrics = Globals.res.getDisplayMetrics();
        Globals.sizeInitialW = displayMetrics.widthPixels;
        Globals.sizeInitialH = displayMetrics.heightPixels;
        // The gallery size is 60% of the display, rounded to nearest; for example, 1081 px gives
        // 648.6 + 0.5 = 649.1, which truncates to 649. The display size is read once, in the
        // orientation at startup.
        Globals.sizeGalleryW = (int)((float) Globals.sizeInitialW * 0.6 + 0.5);
        Globals.sizeGalleryH = (int)((float) Globals.sizeInitialH * 0.6 + 0.5);

        Globals.loadQueue = new LoadQueue();

        // Force the overflow menu in the action bar even on devices with a hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // If the field is absent, getDeclaredField throws, and the catch below leaves the
            // menu-key setting unchanged.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex) {
            // Ignore
        }

        // The hooks must be in place before any library activity calls them.
        setInterfaces();

        CloudMessaging gcm = CloudMessaging.getInstance(Globals.ctx);
        // When no instance is returned, registration and the notification icon are both skipped.
        if (gcm != null) {
            gcm.registerIfNeeded();
            gcm.setNotificationIcon(R.drawable.not_postcard);
        }

        Globals.loadQueue.startProcessing();
    }

    /**
     * Plugs app-specific behaviour into the library activities through static setters. Action bar
     * setup does nothing. Preferences open ActPreferences. Picture selection asks for any image
     * type with ACTION_GET_CONTENT and converts the returned URI with FileData.fromUri.
     */
    private void setInterfaces() {
        ActPostcardManager.setActionBarInterface(new ActPostcardManager.IActionBar() {
            @Override
            public void setUpActionBar(ActionBar actionBar) {}

            @Override
            public void startPreferences(Activity activity) {
                Intent intentPrefs = new Intent(getApplicationContext(), ActPreferences.class);
                // The activity is started from the calling activity, not the application context,
                // so it opens in that activity's task.
                activity.startActivity(intentPrefs);
            }
        });
        ActPostcard.setPictureSelectInterface(new ActPostcard.IPictureSelect() {
            @Override
            public Intent getPictureSelectIntent() {
                Intent pic = new Intent(Intent.ACTION_GET_CONTENT);
                pic.setType("image/*");
                return pic;
            }

            @Override
            public FileData getSelectedPictureFile(Intent intent) {
                return FileData.fromUri(intent.getData());
            }
        });
    }
}
