/*
 * Drives the app's own event storage and reminder scheduling under Robolectric, and checks the
 * results through the shadowed alarm and notification managers. Most tests first call startApp so
 * the app holds the main-calendar role, because the last test shows that without it a saved event
 * gets no reminder alarm. Events are built with the event and timedEvent helpers, saved with
 * KalendarDBHelper and read back one day at a time with readInstance. Only alarms aimed at
 * UdalostNotificationShowBroadcastReceiver are counted, and they are fired by hand. The main
 * looper is idled after each step so that posted work has run before the asserts.
 */
package sk.obdelio.app.kalendarpl;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import host.HostStandIns;
import sk.obdelio.app.kalendarpl.data.DenMesiacRok;
import sk.obdelio.app.kalendarpl.data.Udalost;
import sk.obdelio.app.kalendarpl.data.Udalost.Interval;
import sk.obdelio.app.kalendarpl.data.Udalost.TrvanieOpakovania;
import sk.obdelio.app.kalendarpl.data.Udalost.TypOpakovania;
import sk.obdelio.app.kalendarpl.data.VlastneOpakovanie;
import sk.obdelio.app.kalendarpl.db.KalendarDBHelper;
import sk.obdelio.app.kalendarpl.notifications.UdalostNotificationAlarmHelper;
import sk.obdelio.app.kalendarpl.notifications.UdalostNotificationCreatePendingIntentsAfterRebootJobService;
import sk.obdelio.app.kalendarpl.notifications.UdalostNotificationShowBroadcastReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Own events on the calendar provider (the host stand-in): storage, reminder alarms, their
 * notification, boot and the main-calendar role.
 */
@RunWith(RobolectricTestRunner.class)
public class EventRemindersTest {

    private Application app;
    /**
     * Shadow of the app's AlarmManager, used to list scheduled alarms and to fire them; loseAlarms
     * cancels through the real manager, and the cancelled alarms leave this list.
     */
    private ShadowAlarmManager alarms;
    private NotificationManager notificationManager;

    /**
     * Runs before each test: calendar read and write are granted before HostStandIns.install and
     * before any test starts the app, so every test begins with those permissions.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        HostStandIns.install(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Starts the app's work and waits for it to take the main-calendar role (no sibling installed). */
    private void startApp() {
        MainActivity.startAppWork(app);
        // The role is settled asynchronously, so this polls the shared preference with waitFor,
        // which also idles the looper between checks; the test fails after 60 seconds without the
        // role.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean(MessengerService.IS_MAIN_CALENDAR, false));
    }

    /** The event reminder alarms (start-up and boot also plan the daily tasks and name days). */
    private List<ShadowAlarmManager.ScheduledAlarm> eventAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> list = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Compares the class name of each alarm's saved intent component, so that alarms set
            // for other receivers at start-up or boot are not counted as event reminders.
            if (UdalostNotificationShowBroadcastReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                list.add(alarm);
            }
        }
        return list;
    }

    /** What a reboot does to the alarms: they are gone. */
    private void loseAlarms() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Cancelling by the same PendingIntent removes the alarm from the shadow, so
            // eventAlarms returns nothing afterwards, as after a real reboot.
            alarmManager.cancel(alarm.operation);
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to 60 seconds and fails with "timed out" when the deadline
        // passes; each round idles the main looper so that posted callbacks can change the
        // condition.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked, so callers and their lambdas need not
                // declare InterruptedException.
                throw new RuntimeException(e);
            }
        }
    }

    /** A timed event on the day of cal, 10:00-11:00, with a reminder at 9:30 if withReminder. */
    private static Udalost event(String text, Calendar cal, boolean withReminder, TypOpakovania opakovanie,
                                 TrvanieOpakovania trvanie, int count, VlastneOpakovanie vlastne) {
        int d = cal.get(Calendar.DAY_OF_MONTH), m = cal.get(Calendar.MONTH), y = cal.get(Calendar.YEAR);
        // The Udalost arguments give start, end and reminder as hour, minute, day, month and year,
        // with month 0-based as read from Calendar.MONTH: 10:00, 11:00 and 9:30, all on cal's day,
        // and the repetition also starts that day. When vlastne is null, the custom-repetition
        // values default from cal.
        return new Udalost(0, 0, text, false, 10, 0, d, m, y, 11, 0, d, m, y,
                withReminder, 9, 30, d, m, y, opakovanie, trvanie, count, d, m, y,
                vlastne != null ? vlastne : VlastneOpakovanie.getInitialValues(cal), "");
    }

    private static DenMesiacRok day(Calendar cal, int plusDays) {
        // Works on a clone so the caller's calendar is left unshifted; add rolls month and year,
        // so 31 January plus 1 gives 1 February.
        Calendar c = (Calendar) cal.clone();
        c.add(Calendar.DAY_OF_MONTH, plusDays);
        return new DenMesiacRok(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
    }

    private static Calendar inDays(int days) {
        // Now, in the default zone, moved by the given number of days; callers read only its date
        // fields.
        Calendar c = new GregorianCalendar();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    private List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(notificationManager).getAllNotifications()) {
            // Every posted notification must be on the events channel, so a reminder posted on
            // another channel fails the test instead of being counted.
            assertEquals(AppConstants.EVENTS_NOTIFICATION_CHANNEL_ID, n.getChannelId());
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    @Test
    public void startCreatesChannelsAndCalendarAndTakesMainRoleWithoutSibling() {
        startApp();
        // Start-up must create all three notification channels, one calendar and leave calendar
        // storage enabled.
        for (String channel : new String[]{AppConstants.EVENTS_NOTIFICATION_CHANNEL_ID,
                AppConstants.NAMEDAYS_NOTIFICATION_CHANNEL_ID, "other_notifications_notification_channel"}) {
            assertNotNull(channel, notificationManager.getNotificationChannel(channel));
        }
        assertEquals(1, new KalendarDBHelper(app).getCalendarIds().size());
        assertFalse(MainActivity.calendarStorageDisabled);
    }

    @Test
    public void savedEventIsReadBackAndItsReminderAlarmPostsTheNotification() {
        startApp();
        Calendar tomorrow = inDays(1);
        KalendarDBHelper db = new KalendarDBHelper(app);
        long eventId = db.createEvent(event("Dentysta", tomorrow, true, TypOpakovania.REPEAT_NEVER,
                TrvanieOpakovania.UD_REPEAT_FOREVER, 0, null));
        // createEvent returns the new event's id; a positive value means the insert succeeded.
        assertTrue(eventId > 0);

        ArrayList<Udalost> list = db.readInstance(day(tomorrow, 0));
        assertEquals(1, list.size());
        Udalost read = list.get(0);
        assertEquals("Dentysta", read.text);
        assertEquals(eventId, read.eventId);
        assertTrue(read.upozornenie);
        // A one-off event must not show up on the following day.
        assertEquals(0, db.readInstance(day(tomorrow, 1)).size());

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = eventAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(read.casUpozornenia, scheduled.get(0).getTriggerAtMs());
        // The alarm fires at the stored reminder instant, which is 30 minutes before the 10:00
        // start held in casOd, so 9:30 that day in millis.
        assertEquals(read.casOd - 30 * 60 * 1000, read.casUpozornenia);

        alarms.fireAlarm(scheduled.get(0));
        // Idling lets the receiver started by the fired alarm post its notification, whose text is
        // the time range followed by the event text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("10:00-11:00 Dentysta"), notificationTexts());
    }

    @Test
    public void allDayReminderNotificationIsDatedAtTheDaysLocalMidnight() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is set to Europe/Warsaw and restored in finally, so the midnight
        // comparison below uses that zone and later tests keep the original one.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        try {
            startApp();
            Calendar day = inDays(2), evening = inDays(1);
            int d = day.get(Calendar.DAY_OF_MONTH), m = day.get(Calendar.MONTH), y = day.get(Calendar.YEAR);
            // All-day event two days ahead, with begin and end times 0:00 and a reminder at 20:00
            // the evening before.
            new KalendarDBHelper(app).createEvent(new Udalost(0, 0, "Urodziny mamy", true, 0, 0, d, m, y, 0, 0, d, m, y,
                    true, 20, 0, evening.get(Calendar.DAY_OF_MONTH), evening.get(Calendar.MONTH), evening.get(Calendar.YEAR),
                    TypOpakovania.REPEAT_NEVER, TrvanieOpakovania.UD_REPEAT_FOREVER, 0, d, m, y,
                    VlastneOpakovanie.getInitialValues(day), ""));

            alarms.fireAlarm(eventAlarms().get(0));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("Urodziny mamy"), notificationTexts());
            // The notification's when is the event day's local midnight, not the 20:00 reminder
            // instant; GregorianCalendar(y, m, d) builds it in the default zone, which is now
            // Warsaw.
            assertEquals(new GregorianCalendar(y, m, d).getTimeInMillis(),
                    shadowOf(notificationManager).getAllNotifications().get(0).when);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void repeatingEventAppearsOnlyOnTheDaysOfItsRule() {
        startApp();
        // Own weekly repetition on Mondays and Thursdays, three times, from the next Monday.
        Calendar monday = inDays(1);
        // Moves forward from tomorrow to the first Monday, so the series never starts today and
        // its reminders stay in the future.
        while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            monday.add(Calendar.DAY_OF_MONTH, 1);
        }
        boolean[] days = new boolean[7];
        days[0] = true;
        // Weekday flags are indexed from 0; with a start on a Monday, flags 0 and 3 match offsets
        // 0 and 3 in the loop below.
        days[3] = true;
        VlastneOpakovanie vlastne = VlastneOpakovanie.getInitialValues(monday);
        vlastne.interval = Interval.WEEKLY;
        vlastne.selectedDaysOfWeek = days;
        KalendarDBHelper db = new KalendarDBHelper(app);
        db.createEvent(event("Basen", monday, false, TypOpakovania.REPEAT_USER_DEFINED,
                TrvanieOpakovania.UD_REPEAT_COUNT, 3, vlastne));

        for (int i = 0; i < 14; i++) {
            // With a count of 3 the occurrences are Monday (day 0), Thursday (day 3) and the next
            // Monday (day 7); the next Thursday, day 10, would be a fourth and must be empty.
            boolean expected = i == 0 || i == 3 || i == 7;
            assertEquals("day " + i, expected ? 1 : 0, db.readInstance(day(monday, i)).size());
        }
    }

    @Test
    public void deletingEventCancelsItsAlarms() {
        startApp();
        Calendar start = inDays(1);
        KalendarDBHelper db = new KalendarDBHelper(app);
        db.createEvent(event("Trening", start, true, TypOpakovania.REPEAT_DAILY,
                TrvanieOpakovania.UD_REPEAT_COUNT, 3, null));
        // Daily for three occurrences, each with a reminder, so three alarms.
        assertEquals(3, eventAlarms().size());

        Udalost second = db.readInstance(day(start, 1)).get(0);
        // Deleting through the second occurrence returns 1 and removes the whole series: every
        // alarm goes, and the first day is empty too.
        assertEquals(1, db.deleteEvent(second));
        assertTrue(eventAlarms().isEmpty());
        assertEquals(0, db.readInstance(day(start, 0)).size());
    }

    @Test
    public void bootReceiverAndItsJobSetTheAlarmsAgain() {
        startApp();
        Calendar tomorrow = inDays(1);
        new KalendarDBHelper(app).createEvent(event("Lekarz", tomorrow, true, TypOpakovania.REPEAT_NEVER,
                TrvanieOpakovania.UD_REPEAT_FOREVER, 0, null));
        // The original trigger time is kept so it can be compared with the alarm rebuilt after
        // boot.
        long reminder = eventAlarms().get(0).getTriggerAtMs();
        loseAlarms();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(301);
        assertEquals(UdalostNotificationCreatePendingIntentsAfterRebootJobService.class.getName(), job.getService().getClassName());
        // The boot broadcast only schedules job 301 for the rebuild service; no reminder alarm
        // exists until that job runs.
        assertTrue(eventAlarms().isEmpty());

        UdalostNotificationCreatePendingIntentsAfterRebootJobService service =
                Robolectric.buildService(UdalostNotificationCreatePendingIntentsAfterRebootJobService.class).create().get();
        // The job is run by hand with no parameters; returning true means the work carries on, so
        // the test waits until the job reports finished before it checks that the same trigger
        // time is back.
        assertTrue(service.onStartJob(null));
        waitFor(() -> shadowOf(service).getIsJobFinished());
        assertEquals(1, eventAlarms().size());
        assertEquals(reminder, eventAlarms().get(0).getTriggerAtMs());
    }

    @Test
    public void afterBootMissedRemindersWithinTheSetPeriodAreShownAndFutureAlarmsSetAgain() {
        startApp();
        KalendarDBHelper db = new KalendarDBHelper(app);
        long now = System.currentTimeMillis();
        // Reminder 2 h ago (event in 1 h), one 2 days ago (event tomorrow), one in the future.
        db.createEvent(timedEvent("Zebranie", now + 3600000L, now - 2 * 3600000L));
        db.createEvent(timedEvent("Stare", now + 24 * 3600000L, now - 48 * 3600000L));
        db.createEvent(timedEvent("Jutro", now + 26 * 3600000L, now + 25 * 3600000L));
        // Only Jutro's reminder lies in the future, so only it gets an alarm when saved; the two
        // past reminders get none.
        assertEquals(1, eventAlarms().size());
        loseAlarms();

        UdalostNotificationAlarmHelper.setAlarmsAfterBoot(app);
        shadowOf(Looper.getMainLooper()).idle();
        // After a reboot, Jutro's alarm is set again and the reminder missed 2 hours ago, for an
        // event still ahead, is shown; the one from 2 days ago is outside the period and is not
        // shown.
        assertEquals(1, eventAlarms().size());
        List<String> texts = notificationTexts();
        assertEquals(1, texts.size());
        assertTrue(texts.get(0), texts.get(0).endsWith("Zebranie"));

        // With the missed_events setting "none" nothing missed is shown.
        notificationManager.cancelAll();
        // commit writes synchronously, so the next setAlarmsAfterBoot call already reads "none".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("missed_events", "none").commit();
        UdalostNotificationAlarmHelper.setAlarmsAfterBoot(app);
        assertTrue(notificationTexts().isEmpty());
    }

    private static Udalost timedEvent(String text, long begin, long reminder) {
        Calendar b = new GregorianCalendar();
        b.setTimeInMillis(begin);
        Calendar r = new GregorianCalendar();
        r.setTimeInMillis(reminder);
        // A one-off event that begins and ends at the same minute, begin, with its reminder at
        // reminder; both instants are split in the default zone and their seconds are dropped.
        return new Udalost(0, 0, text, false,
                b.get(Calendar.HOUR_OF_DAY), b.get(Calendar.MINUTE), b.get(Calendar.DAY_OF_MONTH), b.get(Calendar.MONTH), b.get(Calendar.YEAR),
                b.get(Calendar.HOUR_OF_DAY), b.get(Calendar.MINUTE), b.get(Calendar.DAY_OF_MONTH), b.get(Calendar.MONTH), b.get(Calendar.YEAR),
                true, r.get(Calendar.HOUR_OF_DAY), r.get(Calendar.MINUTE), r.get(Calendar.DAY_OF_MONTH), r.get(Calendar.MONTH), r.get(Calendar.YEAR),
                TypOpakovania.REPEAT_NEVER, TrvanieOpakovania.UD_REPEAT_FOREVER, 0,
                b.get(Calendar.DAY_OF_MONTH), b.get(Calendar.MONTH), b.get(Calendar.YEAR),
                VlastneOpakovanie.getInitialValues(b), "");
    }

    @Test
    public void setMainCalendarMessageMakesThisAppMainAndSetsItsFutureAlarms() {
        KalendarDBHelper db = new KalendarDBHelper(app);
        // startApp is not called here, so the main-calendar preference stays unset while the event
        // is saved.
        db.init();
        // Not main yet: the saved event's alarms are asked of the main calendar, which nobody is.
        db.createEvent(event("Urodziny", inDays(2), true, TypOpakovania.REPEAT_NEVER,
                TrvanieOpakovania.UD_REPEAT_FOREVER, 0, null));
        // That asking binds its own connector and unbinds it when done; wait for it, so its
        // thread neither overlaps this test's connector nor outlives the test.
        waitFor(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());

        MessengerServiceConnector connector = new MessengerServiceConnector(app, true);
        connector.doBindServices();
        // Only the PL service gets bound; the test waits until it is connected and its
        // main-calendar answer has arrived, and getMainCalendar is null because no app holds the
        // role.
        assertFalse(connector.mIsBoundCZ || connector.mIsBoundSK);
        waitFor(() -> connector.mServicePL != null && connector.isMainCalendarPL != null);
        assertNull(connector.getMainCalendar());
        assertTrue(eventAlarms().isEmpty());

        connector.setMainCalendar("sk.obdelio.app.kalendarpl");
        shadowOf(Looper.getMainLooper()).idle();
        // Naming this package as the main calendar sets the preference and makes the app set
        // alarms for its future events, so the saved event's reminder now appears.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(MessengerService.IS_MAIN_CALENDAR, false));
        assertEquals(1, eventAlarms().size());
        // Unbinding here keeps the connection from outliving the test.
        connector.doUnbindServices();
    }
}
