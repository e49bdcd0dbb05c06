/*
 * Posts each message as a separate auto-cancelling notification with big-text style. On API 26 and
 * later it first makes sure the channel exists.
 */
package com.galronor.android.library.common.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.galronor.android.library.common.R;

/**
 * Shows push messages as notifications on the "zcm" channel.
 */
class CloudNotifier
{
    private static final String CHANNEL_ID = "zcm";

    // Each message gets its own id, so none replaces another. The start differs between processes.
    private static int sNextId = (int) System.currentTimeMillis();

    /**
     * Tapping the notification starts the intent; with a null intent it only closes.
     */
    static void notifyNow(Context ctx, int iconRes, String title, String message, Intent intent)
    {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists leaves it in place and only updates its name and
        // description, so repeating this on every call is harmless.
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, ctx.getString(R.string.notif_channel_zcm), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(ctx.getString(R.string.notif_channel_zcm_desc));
            nm.createNotificationChannel(channel);
        }

        int id;
        // Locked so concurrent calls in one process never take the same id.
        synchronized (CloudNotifier.class)
        {
            id = sNextId++;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                        .setSmallIcon(iconRes)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setAutoCancel(true);
        if (intent != null)
        {
            // Needed because the activity is started from a context that may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The notification id doubles as the request code, so each notification gets its own
            // PendingIntent and FLAG_UPDATE_CURRENT does not overwrite another notification's
            // extras.
            builder.setContentIntent(PendingIntent.getActivity(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        nm.notify(id, builder.build());
    }
}
