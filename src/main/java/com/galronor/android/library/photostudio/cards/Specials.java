/*
 * Arms up to three alarms and shows a notice when each fires. The index of a notice ties
 * DAYS_BEFORE, TITLES and TEXTS together and is also the alarm's request code and intent extra, so
 * the three arrays must stay the same length and DAYS_BEFORE must end with the notice closest to
 * the day.
 */
package com.galronor.android.library.photostudio.cards;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galronor.android.library.photostudio.R;

import java.util.Calendar;

/**
 * Seasonal notices: three before Valentine's Day (two weeks, one week and three days before,
 * in the morning), each armed as an alarm that reaches this receiver in the alarm process.
 */
public class Specials extends BroadcastReceiver {
    private static final String CHANNEL_ID = "specials";
    private static final int NOTIFICATION_ID = 2;
    private static final String EXTRA_NOTICE = "notice";

    private static final int[] DAYS_BEFORE = {14, 7, 3};
    private static final int HOUR = 10;
    private static final int[] TITLES = {R.string.valentine_notif_title_1, R.string.valentine_notif_title_2, R.string.valentine_notif_title_last};
    private static final int[] TEXTS = {R.string.valentine_notif_text_1, R.string.valentine_notif_text_2, R.string.valentine_notif_text_last};

    /**
     * Arms the notices of the coming season, skipping those already past. Once the last notice of
     * this year is past, the season is next year's. Calling it again replaces the same alarms.
     */
    public static void scheduleNotifications(Context context) {
        long now = System.currentTimeMillis();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The last notice is the latest, so once it has passed every notice this year has; from
        // the morning of the 3-days-before notice on, all three are armed for next year.
        if (noticeTime(year, DAYS_BEFORE.length - 1) <= now)
            year++;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int notice = 0; notice < DAYS_BEFORE.length; notice++) {
            long when = noticeTime(year, notice);
            if (when <= now)
                continue;
            // Each notice gets its own request code because extras do not make PendingIntents
            // distinct; with one code the three alarms would collapse into one.
            Intent intent = new Intent(context, Specials.class).putExtra(EXTRA_NOTICE, notice);
            PendingIntent operation = PendingIntent.getBroadcast(context, notice, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.set(AlarmManager.RTC_WAKEUP, when, operation);
        }
    }

    /**
     * Re-arms the alarms that the reboot cleared: the notices and a pending reminder.
     */
    public static void scheduleAfterBoot(Context context) {
        scheduleNotifications(context);
        Notifier.reschedule(context);
    }

    private static long noticeTime(int year, int notice) {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes seconds and milliseconds, so the same year and notice always give the same
        // time, in the default time zone.
        calendar.clear();
        calendar.set(year, Calendar.FEBRUARY, 14, HOUR, 0);
        // add rolls back across the month, so 14 days before lands in January.
        calendar.add(Calendar.DAY_OF_MONTH, -DAYS_BEFORE[notice]);
        return calendar.getTimeInMillis();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int notice = intent.getIntExtra(EXTRA_NOTICE, -1);
        // A missing extra reads as -1 and is ignored. All notices share one id, so a later one
        // replaces an earlier one still shown.
        if (notice >= 0 && notice < TITLES.length)
            Notifier.post(context, CHANNEL_ID, R.string.notif_channel_specials, R.string.notif_channel_specials_desc, NOTIFICATION_ID,
                    R.drawable.not_postcard, TITLES[notice], TEXTS[notice]);
    }
}
