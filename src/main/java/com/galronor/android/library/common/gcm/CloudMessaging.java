/*
 * Receives cloud push messages and turns them into notifications, either right away or at a time
 * set in the message. getInstance builds one shared object, and only when Play Services is
 * available and a sender id is present in the manifest meta-data. registerIfNeeded reuses a
 * registration id stored in the default SharedPreferences; that id is keyed to the app version
 * code. When no usable id exists, it registers on a background thread. consumeMessage checks the
 * message extras and either shows a notification through CloudNotifier or hands the action to
 * CloudScheduler. executePending later fires the due actions, deletes them and reschedules.
 * Default icon, title and target activity live in the same preferences.
 */
package com.galronor.android.library.common.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galronor.android.library.common.R;
import com.galronor.android.library.common.xcpt.ZException;

import java.util.Calendar;
import java.util.List;

public class CloudMessaging
{
    public static final String EXTRA_CLOUDMESSAGE = "cloud_message";

    /**
     * Highest protocol number accepted in the Protocol extra; messages with a higher number are
     * rejected.
     */
    private static final int CURRENT_PROTOCOL = 1;

    private static final String KEY_PROTOCOL = "Protocol";
    private static final String KEY_MSGTYPE = "Type";
    private static final String KEY_TIMESTAMP = "When";
    private static final String KEY_TITLE = "Title";
    private static final String KEY_ACTIVITY = "Activity";
    private static final String KEY_ACTEXTRA = "ActExtra";
    private static final String KEY_LINKURL = "LinkURL";
    private static final String KEY_MESSAGE = "Message";

    private static final String MSGTYPE_NOTIFY = "NOTIFY";
    private static final String MSGTYPE_LINK = "LINK";

    public static final int TYPE_NOTIFY = 0;
    public static final int TYPE_LINK = 1;

    /**
     * Number of leading characters that getWhen reads as year, month, day, hour and minute digits.
     */
    private static final int TIMESTAMP_LENGTH = 12;

    private static final String PREF_REG_ID = "gcm_reg_id";
    /**
     * Stores the app version code that was current when the id was saved, so a version change
     * forces a new registration.
     */
    private static final String PREF_REG_VERSION = "gcm_reg_ver";

    private static final String PREF_ICON = "com.galronor.android.library.common.gcm.default_icon";
    private static final String PREF_TITLE = "com.galronor.android.library.common.gcm.default_title";
    private static final String PREF_ACTIVITY = "com.galronor.android.library.common.gcm.default_activity";
    private static final String PREF_EXTRA = "com.galronor.android.library.common.gcm.default_extra";

    /**
     * Set only after a sender id is found, so a failed getInstance call leaves nothing cached and
     * the next call tries again.
     */
    private static CloudMessaging mInstance;

    private Context mContext;
    private SharedPreferences mPrefs;
    private GoogleCloudMessaging mGCM;
    /**
     * In-memory copy of the registration id; stays null until a stored id matches the current
     * version or a background registration succeeds.
     */
    private String mRegId;
    private ICloudMessageFilter mFilter;
    private String mSenderId;

    public static CloudMessaging getInstance(Context context)
    {
        if (mInstance != null)
            return mInstance;

        // Returns null rather than throwing, so callers must check for null before use.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS)
            return null;

        CloudMessaging instance = new CloudMessaging();
        // The application context is kept instead of the caller's context, so an Activity passed
        // in is not held by the singleton.
        instance.mContext = context.getApplicationContext();
        instance.mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        instance.mGCM = GoogleCloudMessaging.getInstance(context);

        try
        {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (bundle != null)
                instance.mSenderId = bundle.getString("com.galronor.android.library.common.gms.sender_id");
        }
        catch (Exception e)
        {
            // Any failure while reading the meta-data is treated like a missing value, which leads
            // to the RuntimeException below.
            instance.mSenderId = null;
        }

        if (instance.mSenderId == null)
            throw new RuntimeException("Meta-data \"com.galronor.android.library.common.gms.sender_id\" not set!");

        mInstance = instance;
        return instance;
    }

    public void registerIfNeeded()
    {
        // Once an id is known, no stored lookup or network registration is repeated for this
        // instance.
        if (mRegId != null)
            return;
        mRegId = getRegistrationId();
        // If the background registration fails, mRegId stays null, so the next call tries again.
        if (mRegId == null)
            registerAsync();
    }

    public void setNotificationIcon(int resid)
    {
        // commit writes synchronously, so the value is on disk before the method returns.
        mPrefs.edit().putInt(PREF_ICON, resid).commit();
    }

    public void setNotificationTitle(String title)
    {
        mPrefs.edit().putString(PREF_TITLE, title).commit();
    }

    public void setNotificationTarget(String activityClass, String pushExtra)
    {
        mPrefs.edit().putString(PREF_ACTIVITY, activityClass).putString(PREF_EXTRA, pushExtra).commit();
    }

    public void setFilter(ICloudMessageFilter filter)
    {
        mFilter = filter;
    }

    /**
     * If the package lookup fails, the version counts as 0. Example: an id saved under version 5
     * is ignored once the app reports version 6, and null tells the caller to register again.
     */
    private String getRegistrationId()
    {
        int ver;
        try
        {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            ver = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException nnfe)
        {
            ver = 0;
        }

        String id = mPrefs.getString(PREF_REG_ID, null);
        if (id == null)
            return null;
        if (mPrefs.getInt(PREF_REG_VERSION, 0) == ver)
            return id;

        return null;
    }

    private void setRegistrationId(Context context, String regId)
    {
        int ver;
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ver = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException nnfe)
        {
            ver = 0;
        }

        // The id and its version code are written in one commit so they cannot get out of step.
        mPrefs.edit().putString(PREF_REG_ID, regId).putInt(PREF_REG_VERSION, ver).commit();
        mRegId = regId;
    }

    private void registerAsync()
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // The blocking register call runs off the caller's thread. The new id is saved
                    // only when CloudReporter.sendId returns true. sendId also gets the previously
                    // stored id, which may be null.
                    String regId = mGCM.register(mSenderId);
                    if (CloudReporter.sendId(mContext, regId, mPrefs.getString(PREF_REG_ID, null)))
                        setRegistrationId(mContext, regId);
                }
                catch (Exception e)
                {
                    // that's OK, will do next time instead
                }
            }
        });
        thread.start();
    }

    public void consumeMessage(Intent intent) throws ZException
    {
        String messageType = mGCM.getMessageType(intent);
        // Send-error, deleted and unknown message types each end in a distinct ZException before
        // any extras are read.
        if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR))
            throw new ZException(R.string.ze_gcm_msgerror);
        if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_DELETED))
            throw new ZException(R.string.ze_gcm_msgdeleted);
        if (!messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE))
            throw new ZException(R.string.ze_gcm_msgunknown);

        Bundle extras = intent.getExtras();
        if (extras == null || extras.isEmpty())
            throw new ZException(R.string.ze_gcm_msgempty);
        // Validate protocol version
        String protocol = extras.getString(KEY_PROTOCOL);
        int protoNum;
        try
        {
            // A missing Protocol becomes 0 and non-numeric text fails. With CURRENT_PROTOCOL at 1,
            // only "1" passes: "0", "2" and a missing value are all rejected.
            protoNum = (protocol == null ? 0 : Integer.parseInt(protocol));
        }
        catch (NumberFormatException e)
        {
            throw new ZException(R.string.ze_gcm_msgunknown);
        }
        if (protoNum == 0 || protoNum > CURRENT_PROTOCOL)
            throw new ZException(R.string.ze_gcm_msgunknown);

        String msgType = extras.getString(KEY_MSGTYPE);
        if (msgType == null)
            throw new ZException(R.string.ze_gcm_msgunknown);
        int type;
        if (msgType.equals(MSGTYPE_NOTIFY))
            type = TYPE_NOTIFY;
        else if (msgType.equals(MSGTYPE_LINK))
            type = TYPE_LINK;
        else
            throw new ZException(R.string.ze_gcm_msgunknown);

        // Parsed before the message text is checked. A fixed time already in the past drops the
        // message silently, with no exception.
        long when = getWhen(extras);
        if (when != 0 && when < System.currentTimeMillis())
            return;

        String msg = extras.getString(KEY_MESSAGE);
        if (msg == null)
            throw new ZException(R.string.ze_gcm_msgunknown);
        String title = extras.getString(KEY_TITLE);
        String activity = extras.getString(KEY_ACTIVITY);
        String actExtra = extras.getString(KEY_ACTEXTRA);
        String link = extras.getString(KEY_LINKURL);

        // Check filter
        if (mFilter != null && mFilter.isInvalid(extras))
            return;

        if (when == 0)
        {
            // Notify now!
            if (type == TYPE_NOTIFY)
            {
                // A title from the message wins over the stored or app-label default. The tap
                // target comes from getNotificationIntent(activity, actExtra), which falls back
                // step by step.
                CloudNotifier.notifyNow(mContext, getNotificationIcon(),
                                title != null ? title : getNotificationTitle(), msg,
                                getNotificationIntent(activity, actExtra));
            }
            // For links always trigger ACTION_VIEW only
            if (type == TYPE_LINK)
            {
                // Link messages ignore Activity and ActExtra; the intent only views LinkURL, and
                // is null when no link was sent.
                CloudNotifier.notifyNow(mContext, getNotificationIcon(),
                                title != null ? title : getNotificationTitle(), msg,
                                getNotificationIntent(link));
            }
        }
        else
        {
            // For later delivery, the icon is resolved now. The title is passed as received,
            // possibly null; executePending applies the default title when the action fires.
            CloudScheduler sched = CloudScheduler.getInstance(mContext);
            sched.scheduleAction(mContext, type, when, getNotificationIcon(), title, msg, activity, actExtra, link);
            sched.close();
        }
    }

    /**
     * Returns 0 for the literal "now". Otherwise it reads the first 12 characters as yyyyMMddHHmm
     * in the device's default time zone, and ignores any characters after them. Missing, short or
     * non-numeric values raise ze_gcm_msgunknown.
     */
    private long getWhen(Bundle extras) throws ZException
    {
        String when = extras.getString(KEY_TIMESTAMP);
        if (when == null)
            throw new ZException(R.string.ze_gcm_msgunknown);
        if (when.equals("now"))
            return 0;
        if (when.length() < TIMESTAMP_LENGTH)
            throw new ZException(R.string.ze_gcm_msgunknown);

        try
        {
            int year = Integer.parseInt(when.substring(0, 4));
            // Calendar months are zero-based, so "01" becomes 0 and "12" becomes 11.
            int month = Integer.parseInt(when.substring(4, 6)) - 1;
            int day = Integer.parseInt(when.substring(6, 8));
            int hour = Integer.parseInt(when.substring(8, 10));
            int minute = Integer.parseInt(when.substring(10, 12));
            Calendar calendar = Calendar.getInstance();
            // clear zeroes seconds and milliseconds, so the result falls exactly on the minute.
            // Calendar is lenient by default, so out-of-range fields roll over instead of failing.
            calendar.clear();
            calendar.set(year, month, day, hour, minute);
            return calendar.getTimeInMillis();
        }
        catch (Throwable e)
        {
            throw new ZException(R.string.ze_gcm_msgunknown);
        }
    }

    private int getNotificationIcon()
    {
        // 0 means no icon was set, so the application's own icon is used.
        int res = mPrefs.getInt(PREF_ICON, 0);
        if (res != 0)
            return res;
        ApplicationInfo appInfo = mContext.getApplicationInfo();
        return appInfo.icon;
    }

    private String getNotificationTitle()
    {
        // Falls back to the application label when setNotificationTitle was never called.
        String title = mPrefs.getString(PREF_TITLE, null);
        if (title != null)
            return title;
        ApplicationInfo appInfo = mContext.getApplicationInfo();
        return appInfo.loadLabel(mContext.getPackageManager()).toString();
    }

    /**
     * Returns null for a null link, so link notifications without a URL carry no intent.
     */
    private Intent getNotificationIntent(String link)
    {
        if (link == null)
            return null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        return intent;
    }

    /**
     * Tries three targets in order: the activity named in the message, the default set by
     * setNotificationTarget, then the app's launch intent, which can itself be null.
     */
    private Intent getNotificationIntent(String activity, String extra)
    {
        Intent intent = getIntentForTarget(activity, extra);
        if (intent != null)
            return intent;

        intent = getIntentForTarget(mPrefs.getString(PREF_ACTIVITY, null), mPrefs.getString(PREF_EXTRA, null));
        if (intent != null)
            return intent;

        return getDefaultIntent();
    }

    /**
     * Returns null when no activity is named or none resolves, so a bad class name falls through
     * to the next choice instead of failing on tap.
     */
    private Intent getIntentForTarget(String activity, String extra)
    {
        if (activity == null)
            return null;

        Intent intent = new Intent();
        intent.setClassName(mContext, activity);
        if (extra != null)
            intent.putExtra(EXTRA_CLOUDMESSAGE, extra);
        // CLEAR_TOP brings an existing instance of the target forward and closes activities above
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        List<ResolveInfo> list = mContext.getPackageManager().queryIntentActivities(intent, 0);
        if (list.size() == 0)
            return null;

        return intent;
    }

    private Intent getDefaultIntent()
    {
        // getLaunchIntentForPackage returns null when the package has no launcher activity.
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        if (intent != null)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Shows every action due at or before one captured time, then deletes up to that same time, so
     * actions that fall due in between are kept for the next run. If the scheduler cannot be
     * opened, the method returns silently.
     */
    public void executePending()
    {
        long now = System.currentTimeMillis();
        CloudScheduler sched;
        try
        {
            sched = CloudScheduler.getInstance(mContext);
        }
        catch (ZException e)
        {
            return;
        }

        List<CloudScheduler.PendingAction> actions = sched.getPendingActions(now);
        if (actions == null || actions.isEmpty())
        {
            // Even with nothing due, reschedule still runs before closing so the next wake-up
            // stays set.
            sched.reschedule(mContext);
            sched.close();
            return;
        }

        for (CloudScheduler.PendingAction action : actions)
        {
            if (action.type == TYPE_NOTIFY)
            {
                // Defaults for title and target are applied here at fire time, as for an immediate
                // notification.
                CloudNotifier.notifyNow(mContext, getNotificationIcon(), action.title != null ? action.title : getNotificationTitle(), action.message,
                                getNotificationIntent(action.activity, action.activityExtra));
            }
            else if (action.type == TYPE_LINK)
            {
                CloudNotifier.notifyNow(mContext, getNotificationIcon(), action.title != null ? action.title : getNotificationTitle(), action.message,
                                getNotificationIntent(action.linkUrl));
            }
        }

        sched.deletePendingActions(now);
        sched.reschedule(mContext);
        sched.close();
    }

    /**
     * Package-private. It only resets the scheduler's wake-up, doing nothing if the scheduler
     * cannot be opened.
     */
    void reschedulePending()
    {
        CloudScheduler sched;
        try
        {
            sched = CloudScheduler.getInstance(mContext);
        }
        catch (ZException e)
        {
            return;
        }

        sched.reschedule(mContext);
        sched.close();
    }
}
