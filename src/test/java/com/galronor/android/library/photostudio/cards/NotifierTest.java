/*
 * Covers the scheduled notices: Notifier's day-later reminder about unfinished cards and the
 * seasonal notices from Specials. Both arm alarms through AlarmManager. The tests find those
 * alarms by the receiver class in each saved intent, fire them by sending the pending intent and
 * draining the main looper, and then read the posted notifications from the shadow manager.
 */
package com.galronor.android.library.photostudio.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.galronor.android.library.photostudio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
    private Context ctx;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void init() {
        ctx = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The alarms armed for a receiver (the application arms the seasonal ones at start). */
    private List<ShadowAlarmManager.ScheduledAlarm> alarmsOf(Class<?> receiver) {
        // Filters by receiver because alarms for other receivers are armed at the same time.
        List<ShadowAlarmManager.ScheduledAlarm> of = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
                of.add(alarm);
        return of;
    }

    /** Delivers the alarm's broadcast as the system does when the alarm goes off. */
    static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reminderIsPostedADayLaterOnlyWhileAnUnfinishedCardRemains() throws Exception {
        long before = System.currentTimeMillis();
        // Called twice, yet exactly one alarm must remain, and it must fall at least a day after
        // the clock read before the calls.
        Notifier.scheduleNextDay();
        Notifier.scheduleNextDay();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarmsOf(Notifier.class);
        assertEquals(1, scheduled.size());
        assertTrue(scheduled.get(0).triggerAtTime >= before + AlarmManager.INTERVAL_DAY);

        // With no unfinished card, firing the alarm posts nothing.
        fire(scheduled.get(0));
        assertEquals(0, notifications.size());

        CardStorage storage = CardStorage.getInstance();
        try {
            // close runs in finally so the storage is released even if createCard throws.
            storage.createCard(Templates.getArray(ctx)[0]);
        } finally {
            storage.close();
        }
        // The same alarm, fired again, now finds the unfinished card and posts the reminder on the
        // "notifier" channel.
        fire(scheduled.get(0));
        Notification reminder = notifications.getAllNotifications().get(0);
        assertEquals("Your card is waiting", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("notifier", reminder.getChannelId());
        assertEquals(R.drawable.not_unfinished, reminder.getSmallIcon().getResId());
        // Tapping the reminder opens ActPostcardManager.
        assertEquals("com.galronor.android.library.photostudio.ui.ActPostcardManager",
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void valentineNoticesAreArmedForTheDaysAheadAndPosted() throws Exception {
        long now = System.currentTimeMillis();
        // Called twice; between one and three alarms are allowed, depending on how many of the
        // three days are still ahead.
        Specials.scheduleNotifications(ctx);
        Specials.scheduleNotifications(ctx);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarmsOf(Specials.class);
        assertTrue(scheduled.size() >= 1 && scheduled.size() <= 3);

        Set<String> days = new HashSet<>();
        ShadowAlarmManager.ScheduledAlarm last = scheduled.get(0);
        Calendar calendar = Calendar.getInstance();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            // Every alarm must lie in the future and within 366 days.
            assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime < now + 366 * AlarmManager.INTERVAL_DAY);
            calendar.setTimeInMillis(alarm.triggerAtTime);
            // Calendar months start at 0, hence the +1; the string is month/day followed by the
            // hour.
            String day = (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.get(Calendar.HOUR_OF_DAY);
            assertTrue(day, Set.of("1/31 10", "2/7 10", "2/11 10").contains(day));
            // add returns false for a repeat, so the second call must not arm a day twice.
            assertTrue(days.add(day));
            // The latest armed notice is the one fired, and it must carry the last-chance title.
            if (alarm.triggerAtTime > last.triggerAtTime)
                last = alarm;
        }

        fire(last);
        Notification notice = notifications.getAllNotifications().get(0);
        assertEquals("Last chance for Valentine's Day", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("specials", notice.getChannelId());
        assertEquals(R.drawable.not_postcard, notice.getSmallIcon().getResId());
    }
}
