/*
 * Robolectric tests of the name-day notification. MeninyNotificationAlarmHelper sets an alarm
 * whose PendingIntent targets MeninyNotificationShowBroadcastReceiver. The tests fire that alarm
 * by hand, then wait while the receiver counts contacts on its own thread and posts or cancels
 * notification id 1. A direct call to DailyTasksUtils checks that birthdays are counted only once
 * subscription data has been saved. A shadow of AlarmManager that can refuse exact alarms checks
 * that a refused set is retried, and that once today's notification has been shown the next alarm
 * is for tomorrow.
 */
package sk.obdelio.app.kalendarpl.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import host.ContactsProviderStandIn;
import host.HostStandIns;
import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.SynchronousWorkManager;
import sk.obdelio.app.kalendarpl.dailytasks.DailyTasksUtils;
import sk.obdelio.app.kalendarpl.data.DenMesiacRok;
import sk.obdelio.app.kalendarpl.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarpl.versionpro.ProUtils;

@RunWith(RobolectricTestRunner.class)
public class NamedayNotificationsTest {

    private Application app;
    /**
     * Shadow used to read posted notifications back by id; every test here looks at id 1.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostStandIns.install(app);
        // Contacts permission is granted so the counting code can query the contacts the tests
        // add.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        SynchronousWorkManager.install(app);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        // Undoes the install from setUp, so the WorkManager set up for one test does not carry
        // into the next.
        SynchronousWorkManager.uninstall();
    }

    @Test
    public void namedayAlarmShowsCountOfContactsWithTodaysName() {
        // written without diacritics, which are ignored by default
        ContactsProviderStandIn.addContact(app, KalendarDataLanguageSpecific.normalize(todaysName()), "Nowak", null);
        ContactsProviderStandIn.addContact(app, "Nikt", "Nowak", null);

        fireNamedayAlarm();

        waitFor(() -> notifications.getNotification(1) != null);
        // One matching contact gives the name-day label followed by "(1)".
        assertEquals(app.getString(R.string.meniny) + " (1)", text(notifications.getNotification(1)));
    }

    @Test
    public void namedayAlarmCancelsNotificationWhenNoContactHasNameday() {
        ContactsProviderStandIn.addContact(app, "Nikt", "Nowak", null);
        // Posts notification 1 on the name-day channel first, so firing the alarm with no matching
        // contact must remove it.
        app.getSystemService(NotificationManager.class).notify(1,
                new Notification.Builder(app, "namedays_notification_channel").setSmallIcon(R.drawable.ic_stat_notify_kalendar).build());

        fireNamedayAlarm();

        waitFor(() -> notifications.getNotification(1) == null);
    }

    @Test
    public void birthdayNamedayNotificationCountsBirthdaysOnlyInPro() {
        Calendar today = Calendar.getInstance();
        // Calendar months count from zero, hence the +1. Locale.ROOT keeps ASCII digits, and the
        // year 1990 is arbitrary, so only today's month and day matter.
        String birthday = String.format(Locale.ROOT, "1990-%02d-%02d", today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        ContactsProviderStandIn.addContact(app, "Nikt", "Nowak", birthday);
        ContactsProviderStandIn.addContact(app, todaysName(), "Kowalska", null);

        DailyTasksUtils.createBirthdayNamedayNotificationConditionally(app, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Before any subscription only the name day is counted, even though a contact also has a
        // birthday today.
        assertEquals("Imieniny (1)", text(notifications.getNotification(1)));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ProUtils.saveSubscriptionData("1", app);
        // After subscription data is saved, the same call also counts the birthday contact.
        DailyTasksUtils.createBirthdayNamedayNotificationConditionally(app, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Urodziny (1), imieniny (1)", text(notifications.getNotification(1)));
    }

    @Test
    @Config(shadows = RefusingAlarmManager.class)
    public void namedayAlarmIsSetAgainAfterARefusedSetAndForTomorrowOnceTodaysWasShown() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        RefusingAlarmManager.refuse = true;
        try {
            MeninyNotificationAlarmHelper.setOrCancelAlarms(app, false);
        } finally {
            // Reset in finally, so a failing call cannot leave the static flag set for later steps
            // or tests.
            RefusingAlarmManager.refuse = false;
        }
        assertNull(alarms.getNextScheduledAlarm());
        MeninyNotificationAlarmHelper.setOrCancelAlarms(app, false);
        // A refused set left nothing scheduled, and the next call does schedule; the refusal is
        // not recorded as an alarm that was set.
        assertNotNull(alarms.getNextScheduledAlarm());

        // today's notification was shown, then the device restarted: its alarms are gone
        MeninyNotificationAlarmHelper.saveLastTimeNotificationWasShown(app);
        MeninyNotificationAlarmHelper.cancelAlarms(app);
        MeninyNotificationAlarmHelper.setOrCancelAlarms(app, false);
        // The expected trigger is 00:03:30.000 local time on the day after today.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 3);
        tomorrow.set(Calendar.SECOND, 30);
        tomorrow.set(Calendar.MILLISECOND, 0);
        assertEquals(tomorrow.getTimeInMillis(), alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    /** An alarm manager that refuses exact alarms, as without the exact-alarm permission. */
    @Implements(AlarmManager.class)
    public static class RefusingAlarmManager extends ShadowAlarmManager {
        /**
         * Static, because Robolectric creates the shadow instance itself; the test switches it
         * around a single call.
         */
        static boolean refuse;

        @Implementation
        @Override
        protected void setExactAndAllowWhileIdle(int type, long triggerAtTime, PendingIntent operation) {
            // Throws the same SecurityException type the platform throws when exact alarms are not
            // allowed; otherwise it calls super so the alarm is recorded.
            if (refuse) throw new SecurityException("exact alarms not allowed");
            super.setExactAndAllowWhileIdle(type, triggerAtTime, operation);
        }
    }

    /** One of today's names, one with diacritics if there is one. */
    private static String todaysName() {
        Calendar c = Calendar.getInstance();
        // The names come as one comma-separated string, so each part is trimmed before it is
        // compared.
        String[] names = KalendarDataLanguageSpecific.getMeninyNesklonovane(
                new DenMesiacRok(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR))).split(",");
        for (String name : names) {
            // A name that differs from its normalized form has diacritics, which is what makes the
            // contact added without them a real test.
            if (!name.trim().equals(KalendarDataLanguageSpecific.normalize(name.trim()))) {
                return name.trim();
            }
        }
        // Falls back to the first name when none of today's names has diacritics.
        return names[0].trim();
    }

    /** Sets the name-day alarm as after a boot and lets it go off. */
    private void fireNamedayAlarm() {
        MeninyNotificationAlarmHelper.setOrCancelAlarms(app, false);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm must target the receiver through an immutable PendingIntent. send() then
        // delivers it as the alarm manager would when it goes off.
        assertEquals(MeninyNotificationShowBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(alarm.operation).isImmutable());
        try {
            alarm.operation.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
    }

    /** The receiver counts on a thread of its own. */
    private static void waitFor(BooleanSupplier condition) {
        // Allows up to 60 seconds. The condition is checked before each idle of the main looper
        // and 20 ms sleep, so the receiver's thread can post its result.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static String text(Notification notification) {
        // Returns the notification's main text as set in its extras.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
