/*
 * Passes each received push intent to CloudMessaging, which checks and handles it.
 */
package com.galronor.android.library.common.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galronor.android.library.common.xcpt.ZException;

/**
 * Receives the push messages (com.google.android.c2dm.intent.RECEIVE) and hands them to
 * CloudMessaging. A message it refuses is dropped.
 */
public class CloudPushReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        CloudMessaging gcm = CloudMessaging.getInstance(context);
        // Without an instance the message is ignored.
        if (gcm == null)
            return;
        try
        {
            gcm.consumeMessage(intent);
        }
        catch (ZException e)
        {
            // A refusal is only logged as a warning; the broadcast still ends normally.
            Log.w("CloudMessaging", "Push message dropped: " + e.getMessage());
        }
    }
}
