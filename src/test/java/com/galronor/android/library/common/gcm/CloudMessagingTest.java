/*
 * Exercises push-message handling under Robolectric. Broadcasts built like incoming cloud messages
 * are delivered to the app's receivers, the main looper is drained, and then the shadow
 * notification and alarm managers are inspected. A message due now becomes a notification at once.
 * A later one is stored in the actions table of cloudscheduler.db, and an alarm is armed for
 * CloudAlarmReceiver. Registration runs against a local PushBackend whose URL is put into
 * CloudReporter.SERVER_URL. init clears the CloudMessaging singleton by reflection before each
 * test.
 */
package com.galronor.android.library.common.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.galronor.android.library.common.R;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.cards.Notifier;
import com.galronor.android.library.photostudio.cards.Specials;
import com.galronor.android.stubs.PushBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CloudMessagingTest {
    private Context ctx;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void init() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Shadows of the real system services, so everything the app schedules or posts is visible
        // to the assertions.
        alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
        forgetInstance();
    }

    /** The singleton keeps the application it was made with; each test has its own application. */
    private static void forgetInstance() throws Exception {
        // The name must match CloudMessaging's static field; if it is renamed, every test here
        // fails with NoSuchFieldException.
        Field instance = CloudMessaging.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private Intent push(String... extras) {
        // The action, package and category mimic a cloud message so the app's receiver matches it.
        // Extras come as name/value pairs, so an odd count throws at extras[i + 1].
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(ctx.getPackageName()).addCategory(ctx.getPackageName());
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    private void deliver(Intent intent) {
        // sendBroadcast only queues the intent; idling the main looper runs the receivers before
        // the assertions look.
        ctx.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Calendar tomorrow() {
        // Seconds and milliseconds are zeroed because the "When" format has minute precision, and
        // the alarm time is compared exactly with due.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 1);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        return due;
    }

    private static String when(Calendar due) {
        // Locale.US keeps the digits ASCII whatever the default locale is.
        return new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(due.getTime());
    }

    @Test
    public void pushForNowIsShownAtOnce() {
        // Protocol "1" is the only version accepted, as the malformed-push test shows. The
        // notification must use the "zcm" channel.
        deliver(push("Protocol", "1", "Type", "NOTIFY", "When", "now", "Title", "New designs", "Message", "Spring cards are here"));
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("New designs", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Spring cards are here", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("zcm", shown.getChannelId());
    }

    @Test
    public void pushForLaterIsShownWhenItsAlarmFires() throws Exception {
        Calendar due = tomorrow();
        deliver(push("Protocol", "1", "Type", "LINK", "When", when(due), "Message", "Sale today", "LinkURL", "http://example.com/sale"));
        assertEquals(0, notifications.size());
        // Other receivers also have alarms armed, so the loop picks the alarm whose intent targets
        // CloudAlarmReceiver; get(0) is only the fallback.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(CloudAlarmReceiver.class.getName()))
                alarm = a;
        assertEquals(due.getTimeInMillis(), alarm.triggerAtTime);

        // The day passes: the stored message falls due.
        SQLiteDatabase db = ctx.openOrCreateDatabase("cloudscheduler.db", Context.MODE_PRIVATE, null);
        // The clock does not move, so every stored time is shifted back by 172800000 ms, two days,
        // to make the message due when the alarm's broadcast is sent.
        db.execSQL("UPDATE actions SET time = time - 172800000");
        db.close();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = notifications.getAllNotifications().get(0);
        // The push had no Title, so the notification falls back to "Postcards".
        assertEquals("Postcards", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sale today", shown.extras.getString(Notification.EXTRA_TEXT));
        // A LINK message's content intent carries LinkURL as its data.
        assertEquals(Uri.parse("http://example.com/sale"), shadowOf(shown.contentIntent).getSavedIntent().getData());
        // Once the last stored action is handled, no alarm for CloudAlarmReceiver remains armed.
        assertFalse(armed().containsKey(CloudAlarmReceiver.class.getName()));
    }

    private String awaitStoredId(String old) throws InterruptedException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Registration finishes on another thread, so this polls up to 400 times 25 ms, ten
        // seconds, for an id that differs from old. fail throws, so the return after it is never
        // reached.
        for (int i = 0; i < 400; i++) {
            String id = prefs.getString("gcm_reg_id", null);
            if (id != null && !id.equals(old))
                return id;
            Thread.sleep(25);
        }
        fail("no registration id stored");
        return null;
    }

    @Test
    public void registrationIsReportedToTheBackendAndReplacedAfterAnUpdate() throws Exception {
        // Port 0 lets the stub choose a free port.
        PushBackend backend = PushBackend.start(0);
        try {
            CloudReporter.SERVER_URL = backend.url();
            CloudMessaging.getInstance(ctx).registerIfNeeded();
            String first = awaitStoredId(null);
            assertTrue(first.startsWith("YOUR_GCM_SENDER_ID:"));
            // The backend must hold exactly the stored id.
            assertEquals(Set.of(first), backend.getIds());

            // An update of the app makes the stored id stale.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("gcm_reg_ver", 0).commit();
            forgetInstance();
            CloudMessaging.getInstance(ctx).registerIfNeeded();
            String second = awaitStoredId(first);
            assertNotEquals(first, second);
            assertEquals(Set.of(second), backend.getIds());
        } finally {
            backend.stop();
            // The static URL is reset so later tests do not reach a server that has stopped.
            CloudReporter.SERVER_URL = null;
        }
    }

    @Test
    public void bootReArmsTheAlarmsThatTheRebootCleared() throws Exception {
        Calendar due = tomorrow();
        deliver(push("Protocol", "1", "Type", "NOTIFY", "When", when(due), "Message", "Later"));
        // The day-later reminder is armed too, so boot is checked to restore more than one
        // receiver.
        Notifier.scheduleNextDay();
        Map<String, Long> before = armed();

        // The reboot clears every alarm.
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Cancelling each PendingIntent through the real AlarmManager stands for the reboot.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            am.cancel(alarm.operation);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));

        Map<String, Long> after = armed();
        // CloudAlarmReceiver returns at the stored due time. Notifier keeps its original trigger
        // rather than a fresh day from now. Specials is armed again at any time.
        assertEquals(Long.valueOf(due.getTimeInMillis()), after.get(CloudAlarmReceiver.class.getName()));
        assertEquals(before.get(Notifier.class.getName()), after.get(Notifier.class.getName()));
        assertTrue(after.containsKey(Specials.class.getName()));
    }

    private Map<String, Long> armed() {
        // Keyed by receiver class name; when a receiver has several alarms, only the last one
        // listed is kept.
        Map<String, Long> byReceiver = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            byReceiver.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm.triggerAtTime);
        return byReceiver;
    }

    @Test
    public void malformedPushesAreRefusedAndPastOnesDropped() throws Exception {
        CloudMessaging gcm = CloudMessaging.getInstance(ctx);
        // A version of 2, a version that is not a number, and a missing Message must each throw
        // ze_gcm_msgunknown.
        assertRefused(gcm, push("Protocol", "2", "Type", "NOTIFY", "When", "now", "Message", "m"));
        assertRefused(gcm, push("Protocol", "one", "Type", "NOTIFY", "When", "now", "Message", "m"));
        assertRefused(gcm, push("Protocol", "1", "Type", "NOTIFY", "When", "now"));

        // A due time long past is accepted without an exception, but it is neither shown nor
        // scheduled.
        gcm.consumeMessage(push("Protocol", "1", "Type", "NOTIFY", "When", "200001011200", "Message", "m"));
        assertEquals(0, notifications.size());
        assertFalse(armed().containsKey(CloudAlarmReceiver.class.getName()));
    }

    private void assertRefused(CloudMessaging gcm, Intent intent) {
        try {
            gcm.consumeMessage(intent);
            fail("accepted " + intent.getExtras());
        } catch (ZException e) {
            assertEquals(ctx.getString(R.string.ze_gcm_msgunknown), e.getMessage());
        }
    }
}
