/*
 * Routes its two broadcasts to CloudMessaging. A boot re-arms the pending alarm, and any other
 * action runs the messages that are due.
 */
package com.galronor.android.library.common.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reached in the alarm process by the scheduler's alarm, which shows the messages that are due,
 * and by BOOT_COMPLETED, which re-arms the alarm that the reboot cleared.
 */
public class CloudAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        CloudMessaging gcm = CloudMessaging.getInstance(context);
        // When no CloudMessaging instance is available the broadcast is ignored.
        if (gcm == null)
            return;
        // Any action other than boot, including the alarm's own intent, which has no action, runs
        // the due messages.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            gcm.reschedulePending();
        else
            gcm.executePending();
    }
}
