/*
 * Runs DailyTasksExecutor with Calendar.getInstance mocked to fixed moments, so results do not
 * depend on the day the test runs. The first test checks what one run leaves behind: today's date
 * in preferences, work tagged with CreateUdalostNotificationWorker, and an alarm aimed at
 * TimeChangedReceiver. It also checks that a second run on the same day adds nothing, and how the
 * time-changed and boot broadcasts plan the next run. The second test checks that the summer-time
 * and equinox notices appear as notification 3 on their days and only once per day. WorkManager
 * runs synchronously, as in the other tests.
 */
package sk.obdelio.app.kalendarpl.dailytasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

import host.HostStandIns;
import sk.obdelio.app.kalendarpl.SynchronousWorkManager;
import sk.obdelio.app.kalendarpl.notifications.CreateUdalostNotificationWorker;
import sk.obdelio.app.kalendarpl.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class DailyTasksTest {

    /**
     * Preference key under which the tests expect the day of the last run, stored as an int from
     * calendarToInt. Its spelling is kept exactly as it stands.
     */
    private static final String LAST_EXECUTION = "daily_tasks_last_excution_date";

    private Application app;
    private SharedPreferences prefs;
    private NotificationManager notificationManager;
    /**
     * Shadow of the alarm service, used to list the alarms that runs have scheduled.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostStandIns.install(app);
        SynchronousWorkManager.install(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        notificationManager = app.getSystemService(NotificationManager.class);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    @After
    public void tearDown() {
        SynchronousWorkManager.uninstall();
    }

    @Test
    public void dailyTasksRunOncePerDayAndAgainAfterTimeChangeOrBoot() throws Exception {
        // a fixed clock (an ordinary day, noon), so the planned times do not depend on when the test runs
        try (MockedStatic<Calendar> clock = mockStatic(Calendar.class, CALLS_REAL_METHODS)) {
            // Each call gets a new GregorianCalendar, so code that changes the instance it
            // receives cannot shift later reads. Other static Calendar methods stay real because
            // of CALLS_REAL_METHODS.
            clock.when(Calendar::getInstance).thenAnswer(i -> new GregorianCalendar(2025, Calendar.MAY, 14, 12, 0));
            long now = new GregorianCalendar(2025, Calendar.MAY, 14, 12, 0).getTimeInMillis();
            int today = AppUtils.calendarToInt(new GregorianCalendar(2025, Calendar.MAY, 14));
            // The next run is expected 30 s after the coming midnight. From noon that is now +
            // 43,200,000 + 30,000 ms.
            long justAfterMidnight = new GregorianCalendar(2025, Calendar.MAY, 15, 0, 0, 30).getTimeInMillis();

            new DailyTasksExecutor(app).executeDailyTasksIfNecessary(false, false);

            assertEquals(today, prefs.getInt(LAST_EXECUTION, 0));
            // WorkManager runs synchronously, so the tagged work is already recorded when the
            // future's get returns.
            assertFalse(WorkManager.getInstance(app).getWorkInfosByTag(CreateUdalostNotificationWorker.class.getName()).get().isEmpty());
            ShadowAlarmManager.ScheduledAlarm next = dailyTasksAlarm();
            assertEquals(justAfterMidnight, next.triggerAtTime);

            // already run today: nothing runs, nothing is planned
            app.getSystemService(AlarmManager.class).cancel(next.operation);
            // The pending alarm was cancelled first, so a null result proves that this same-day
            // run scheduled nothing.
            new DailyTasksExecutor(app).executeDailyTasksIfNecessary(false, false);
            assertNull(dailyTasksAlarm());

            // the clock is set to a day on which they have not run
            prefs.edit().putInt(LAST_EXECUTION, 0).commit();
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            // The broadcast is only delivered when the main looper runs. The preference was reset
            // to 0 just before, so the receiver's run counts as due.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(today, prefs.getInt(LAST_EXECUTION, 0));
            assertEquals(justAfterMidnight, dailyTasksAlarm().triggerAtTime);

            // after a boot they run a minute later
            app.getSystemService(AlarmManager.class).cancel(dailyTasksAlarm().operation);
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            // After a boot, the run is planned one minute from the mocked now, which is 12:00 plus
            // 60,000 ms, so 12:01.
            assertEquals(now + 60000, dailyTasksAlarm().triggerAtTime);
        }
    }

    @Test
    public void dstAndEquinoxNoticesShowOnTheirDaysOncePerDay() {
        // Each later stub on this mock replaces the earlier answer, so one try block covers both
        // days.
        try (MockedStatic<Calendar> clock = mockStatic(Calendar.class, CALLS_REAL_METHODS)) {
            // Saturday before summer time begins
            clock.when(Calendar::getInstance).thenAnswer(i -> new GregorianCalendar(2025, Calendar.MARCH, 29, 0, 1));
            assertOtherNoticeOncePerDay("Zmiana czasu na letni", "jutro");

            // March equinox
            clock.when(Calendar::getInstance).thenAnswer(i -> new GregorianCalendar(2025, Calendar.MARCH, 20, 0, 1));
            assertOtherNoticeOncePerDay("Równonoc wiosenna", "dziś");
        }
    }

    private void assertOtherNoticeOncePerDay(String title, String text) {
        ShadowNotificationManager notifications = shadowOf(notificationManager);
        new DailyTasksExecutor(app).executeDailyTasksIfNecessary(false, false);
        Notification notice = notifications.getNotification(3);
        assertEquals(title, notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        notificationManager.cancelAll();
        // The notification was cancelled, yet this second call on the same mocked day, with its
        // first argument true, must not post notice 3 again.
        new DailyTasksExecutor(app).executeDailyTasksIfNecessary(true, false);
        assertNull(notifications.getNotification(3));
    }

    private ShadowAlarmManager.ScheduledAlarm dailyTasksAlarm() {
        // Returns the first scheduled alarm whose PendingIntent targets TimeChangedReceiver, or
        // null when there is none. The same-day check depends on that null.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (TimeChangedReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }
}
