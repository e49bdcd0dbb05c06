/*
 * Reminds the user of unfinished cards through an alarm and a notification. arm stores the due
 * time in the default preferences and sets one alarm aimed at this receiver. onReceive clears that
 * time, counts unfinished cards in CardStorage and posts a notice when there is at least one. post
 * is shared with Specials, which passes its own channel and id.
 */
package com.galronor.android.library.photostudio.cards;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.ui.ActPostcardManager;

/**
 * The "finish your card" reminder. scheduleNextDay arms an alarm a day ahead; the alarm reaches
 * this receiver in the alarm process, which posts the reminder while unfinished cards remain.
 */
public class Notifier extends BroadcastReceiver {
    private static final String CHANNEL_ID = "notifier";
    /**
     * Posting with this id again replaces a reminder still shown; Specials uses 2, so its notices
     * stand beside it.
     */
    private static final int NOTIFICATION_ID = 1;
    /** When the armed reminder is due, kept so that a reboot can re-arm it; absent when none is. */
    private static final String PREF_DUE = "notifier_due";

    /**
     * Arms the reminder a day from now. A later call replaces the alarm.
     */
    public static void scheduleNextDay() {
        // Reads Globals.ctx, which must already be set.
        arm(Globals.ctx, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
    }

    /**
     * Re-arms a reminder that was pending when the device went down, at once if its time passed.
     */
    static void reschedule(Context ctx) {
        long due = PreferenceManager.getDefaultSharedPreferences(ctx).getLong(PREF_DUE, 0);
        // Zero means no reminder is pending, since onReceive removes the key when one fires.
        if (due != 0)
            arm(ctx, Math.max(due, System.currentTimeMillis()));
    }

    private static void arm(Context ctx, long when) {
        // commit writes synchronously, so the due time is stored before the alarm is set.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong(PREF_DUE, when).commit();
        // The same request code and intent give the same PendingIntent each time, so am.set
        // replaces any earlier alarm instead of adding one.
        PendingIntent operation = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, Notifier.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, when, operation);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cleared first, so a reboot after this point does not re-arm a reminder that already
        // fired.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_DUE).commit();
        int unfinished;
        try {
            CardStorage storage = CardStorage.getInstance();
            try {
                unfinished = storage.getUnfinishedCards().length;
            } finally {
                storage.close();
            }
        } catch (ZException e) {
            return;
        }
        if (unfinished > 0)
            post(context, CHANNEL_ID, R.string.notif_channel_notifier, R.string.notif_channel_notifier_desc, NOTIFICATION_ID,
                    R.drawable.not_unfinished, R.string.postcard_notif_unfinished_title, R.string.postcard_notif_unfinished_text);
    }

    /**
     * Posts a notice with the given icon that opens the card manager, on the given channel.
     */
    static void post(Context ctx, String channelId, int channelName, int channelDesc, int id, int icon, int title, int text) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating one whose id already exists does not add a
        // second.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(channelId, ctx.getString(channelName), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(ctx.getString(channelDesc));
            nm.createNotificationChannel(channel);
        }
        Intent open = new Intent(ctx, ActPostcardManager.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String message = ctx.getString(text);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId)
                .setSmallIcon(icon)
                .setContentTitle(ctx.getString(title))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(PendingIntent.getActivity(ctx, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true);
        nm.notify(id, builder.build());
    }
}
