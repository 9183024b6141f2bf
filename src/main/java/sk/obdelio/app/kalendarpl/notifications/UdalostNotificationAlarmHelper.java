package sk.obdelio.app.kalendarpl.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import sk.obdelio.app.kalendarpl.AppConstants;
import sk.obdelio.app.kalendarpl.MainActivity;
import sk.obdelio.app.kalendarpl.MessengerService;
import sk.obdelio.app.kalendarpl.MessengerServiceConnector;
import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarpl.data.Udalost;
import sk.obdelio.app.kalendarpl.db.KalendarDBHelper;
import sk.obdelio.app.kalendarpl.utils.AppUtils;

/**
 * Reminder alarms of the events: one exact alarm per instance at its reminder time, received by
 * UdalostNotificationShowBroadcastReceiver, which posts the event notification. Only the app
 * holding the main-calendar role (pref is_main_calendar) sets them; setAlarm hands the work to it.
 */
public class UdalostNotificationAlarmHelper {
    static final String ACTION_UDALOST_NOTIFICATION_SHOW = "kalendar.intent.action.UdalostNotificationShow";
    static final String ACTION_UDALOST_NOTIFICATION_DELETE = "kalendar.intent.action.UdalostNotificationDelete";
    static final String EXTRA_EVENT_ID = "eventId";
    static final String EXTRA_CAS_UDALOSTI = "casUdalosti";
    /**
     * Put on the intent a tapped event notification opens MainActivity with.
     */
    public static final String EXTRA_NOTIFICATION_CLICKED = "udalost_notification_clicked";

    /**
     * 86,400,000 ms; the L keeps the products long, e.g. 14 * DAY = 1,209,600,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Arranges the alarms of a just saved event: here if this app is the main calendar, otherwise
     * through the messenger services (the main calendar's service sets them).
     */
    public static void setAlarm(Context context, Udalost udalost, final long eventId, long casUdalostiMin) {
        final long now = System.currentTimeMillis();
        // Without a given start time, instances are taken from now. now is also passed as the
        // earliest reminder, so reminders already past get no alarm.
        final long casOd = (casUdalostiMin == NotificationHelper.NO_TIME) ? now : casUdalostiMin;
        final long casMax = getEndOfCalendarMillis();
        final Context appContext = context.getApplicationContext();

        if (PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(MessengerService.IS_MAIN_CALENDAR, false)) {
            createPendingIntents(appContext, eventId, casOd, casMax, now);
        } else {
            withBoundServices(appContext, new ConnectorJob() {
                public void run(MessengerServiceConnector connector) {
                    connector.createPendingIntents(eventId, casOd, casMax, now);
                }
            });
        }
    }

    private interface ConnectorJob {
        void run(MessengerServiceConnector connector);
    }

    /**
     * Runs job once the messenger services are bound. The connector's handlers need a Looper and
     * its service fields are set and cleared by binding and unbinding, so both happen on the main
     * thread; the wait blocks, so it and the job run on a new thread.
     */
    private static void withBoundServices(final Context appContext, final ConnectorJob job) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            public void run() {
                final MessengerServiceConnector connector = new MessengerServiceConnector(appContext, false);
                connector.doBindServices();
                new Thread(new Runnable() {
                    public void run() {
                        connector.waitForBoundServices();
                        job.run(connector);
                        // Unbinding is posted only after the job returns, so the services stay
                        // bound for the whole job.
                        mainHandler.post(new Runnable() {
                            public void run() {
                                connector.doUnbindServices();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Sets an alarm for each instance of the event beginning in [casUdalostiMin, casMax] whose
     * reminder is not before casUpozorneniaMin.
     */
    public static void createPendingIntents(Context context, long eventId, long casUdalostiMin, long casMax, long casUpozorneniaMin) {
        ArrayList<Udalost> instances = new KalendarDBHelper(context).readInstance(casUdalostiMin, casMax, eventId);
        for (Udalost udalost : instances) {
            // The query result is checked again: an instance gets an alarm only if it starts in
            // the range, has a reminder, and does not remind before casUpozorneniaMin.
            if (udalost.casOd < casUdalostiMin || !udalost.upozornenie || udalost.casUpozornenia < casUpozorneniaMin) {
                continue;
            }
            if (!createPendingIntent(context, udalost)) {
                // After the first failure the rest are skipped; every further attempt would show
                // the warning again.
                return;
            }
        }
    }

    /**
     * Sets the alarms of all future reminders; an alarm already set is replaced, not doubled.
     */
    public static void setFutureAlarms(Context context) {
        long now = System.currentTimeMillis();
        ArrayList<Udalost> instances = new KalendarDBHelper(context).readUdalostFutureInstancesWithRemindersUntilEndOfCalendar(now);
        for (Udalost udalost : instances) {
            if (!udalost.upozornenie || udalost.casUpozornenia < now) {
                continue;
            }
            if (!createPendingIntent(context, udalost)) {
                return;
            }
        }
    }

    public static void setAllFutureAlarms(Context context) {
        setFutureAlarms(context);
    }

    /**
     * Cancels the alarms of all future reminders (this app is no longer the main calendar).
     */
    public static void cancelFutureAlarms(Context context) {
        ArrayList<Udalost> instances = new KalendarDBHelper(context).readUdalostFutureInstancesWithRemindersUntilEndOfCalendar(System.currentTimeMillis());
        for (Udalost udalost : instances) {
            // Cancelling needs only eventId and casOd, which rebuild the same data URI the alarm
            // was set with.
            cancelPendingIntent(context, udalost.eventId, udalost.casOd);
        }
    }

    /**
     * Alarms are lost on reboot: sets them again and shows the reminders that fell due while the
     * device was off, within the period of the missed_events setting and not before the last
     * tap on or removal of an event notification.
     */
    public static void setAlarmsAfterBoot(Context context) {
        long now = System.currentTimeMillis();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String missedEvents = sp.getString("missed_events", "1_day");
        long missedFrom = now;
        // Unknown values leave missedFrom at now, so no missed reminder is shown. "2_weeks" starts
        // 1,209,600,000 ms back.
        if ("1_day".equals(missedEvents)) {
            missedFrom = now - DAY;
        } else if ("2_weeks".equals(missedEvents)) {
            missedFrom = now - 14 * DAY;
        }
        // Reminders before the last tap or removal were already seen; the default 0 keeps the
        // whole period.
        missedFrom = Math.max(missedFrom, sp.getLong(NotificationHelper.UDALOST_NOTIFICATION_LAST_CLICKED_OR_DELETED, 0));

        // A last tap stored later than now (clock moved back) would push missedFrom past now; the
        // min keeps the query start at most now, and then nothing is shown as missed.
        ArrayList<Udalost> instances = new KalendarDBHelper(context).readUdalostFutureInstancesWithRemindersUntilEndOfCalendar(Math.min(missedFrom, now));
        boolean alarmsSet = true;
        for (Udalost udalost : instances) {
            if (!udalost.upozornenie) {
                continue;
            }
            if (udalost.casUpozornenia >= now) {
                // A failed alarm stops further alarms, but missed reminders later in the list are
                // still shown.
                if (alarmsSet) {
                    alarmsSet = createPendingIntent(context, udalost);
                }
            } else if (udalost.casUpozornenia >= missedFrom) {
                showNotification(context, udalost);
            }
        }
    }

    /**
     * Cancels the alarms of all instances of the event (called before it is deleted).
     */
    public static void cancelAlarm(Context context, Udalost udalost) {
        ArrayList<Udalost> instances = new KalendarDBHelper(context).readInstance(System.currentTimeMillis(), getEndOfCalendarMillis(), udalost.eventId);
        for (Udalost instance : instances) {
            cancelPendingIntent(context, instance.eventId, instance.casOd);
        }
    }

    /**
     * Posts the notification of an event instance on the events channel.
     */
    static void showNotification(Context context, Udalost udalost) {
        Uri data = getInstanceUri(udalost.eventId, udalost.casOd);

        Intent deleteIntent = new Intent(context, UdalostNotificationShowBroadcastReceiver.class);
        deleteIntent.setAction(ACTION_UDALOST_NOTIFICATION_DELETE);
        deleteIntent.setData(data);
        // All delete intents share the request code; the instance URI in the data keeps them
        // apart.
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, NotificationHelper.UDALOST_PENDING_INTENT_REQUEST_CODE, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The calendar opens at the event's day.
        Calendar c = new GregorianCalendar();
        if (udalost.celyDen) {
            // Read in GMT, an all-day casOd yields its own date; in a zone west of GMT the local
            // reading would fall on the day before.
            c.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        c.setTimeInMillis(udalost.casOd);
        // An all-day event's casOd is midnight GMT; its notification shows the day's local midnight.
        long when = udalost.celyDen ? Udalost.convertToMillis(0, 0, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR)) : udalost.casOd;
        Intent contentIntent = new Intent(context, MainActivity.class);
        contentIntent.setData(data);
        contentIntent.putExtra("show_fragment", 0);
        contentIntent.putExtra("day", c.get(Calendar.DAY_OF_MONTH));
        contentIntent.putExtra("month", c.get(Calendar.MONTH));
        contentIntent.putExtra("year", c.get(Calendar.YEAR));
        contentIntent.putExtra(EXTRA_NOTIFICATION_CLICKED, true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(contentIntent);
        PendingIntent contentPendingIntent = stackBuilder.getPendingIntent(NotificationHelper.EVENT_REQUEST_CODE, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String text = udalost.getFormatedString(context);
        // On Android 8+ a notification on a channel that does not exist is not shown; creating an
        // existing channel again only updates its name and description.
        AppUtils.createEventsNotificationChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppConstants.EVENTS_NOTIFICATION_CHANNEL_ID)
                .setTicker(context.getString(R.string.app_name) + " - " + context.getString(R.string.upozornenie))
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_icon))
                .setSmallIcon(R.drawable.ic_stat_notify_kalendar)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setWhen(when)
                .setContentIntent(contentPendingIntent)
                .setDeleteIntent(deletePendingIntent)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setGroup(KalendarDataLanguageSpecific.getAppUri() + ".events");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification per instance: the tag tells them apart.
        notificationManager.notify(data.toString(), NotificationHelper.UDALOST_NOTIFICATION_ID, builder.build());
    }

    /**
     * Remembers when an event notification was last tapped or removed, here and in the sibling
     * calendars.
     */
    public static void saveLastClickedOrDeleted(Context context) {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(NotificationHelper.UDALOST_NOTIFICATION_LAST_CLICKED_OR_DELETED, now);
        editor.commit();

        if (!AppUtils.isThereOnlyOneCalendarWithEventsSimpleCheck(context, false)) {
            withBoundServices(context.getApplicationContext(), new ConnectorJob() {
                public void run(MessengerServiceConnector connector) {
                    connector.setUdalostNotificationLastClickedOrDeletedForOtherCalendars(now);
                }
            });
        }
    }

    /**
     * Returns false when the alarm could not be set (e.g. too many alarms).
     */
    private static boolean createPendingIntent(Context context, Udalost udalost) {
        // The same intent and request code give the same PendingIntent, so setting an instance
        // again replaces its alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NotificationHelper.UDALOST_PENDING_INTENT_REQUEST_CODE,
                getShowIntent(context, udalost.eventId, udalost.casOd), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            // From Android 12, exact alarms need a permission the user can revoke; without it
            // setExactAndAllowWhileIdle throws SecurityException.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                // Exact alarms not allowed: the reminder still comes, a little later.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, udalost.casUpozornenia, pendingIntent);
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, udalost.casUpozornenia, pendingIntent);
            }
        } catch (Exception ex) {
            // Cancelling the PendingIntent too leaves no trace of the failed alarm, so a later
            // FLAG_NO_CREATE lookup finds nothing.
            pendingIntent.cancel();
            MainActivity.showWarningIfMainActivityOrEditEventsActivityHasWindowFocus();
            return false;
        }
        return true;
    }

    private static void cancelPendingIntent(Context context, long eventId, long casUdalosti) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NotificationHelper.UDALOST_PENDING_INTENT_REQUEST_CODE,
                getShowIntent(context, eventId, casUdalosti), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // FLAG_NO_CREATE gives null when no such PendingIntent exists, so nothing is created just
        // to cancel it.
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            // The PendingIntent itself is cancelled as well, so later lookups with FLAG_NO_CREATE
            // return null.
            pendingIntent.cancel();
        }
    }

    /**
     * The data URI names the instance, so each instance has its own PendingIntent and the same
     * one is found again to replace or cancel it.
     */
    private static Intent getShowIntent(Context context, long eventId, long casUdalosti) {
        Intent intent = new Intent(context, UdalostNotificationShowBroadcastReceiver.class);
        intent.setAction(ACTION_UDALOST_NOTIFICATION_SHOW);
        intent.setData(getInstanceUri(eventId, casUdalosti));
        // Extras take no part in matching PendingIntents; the receiver reads the id and time from
        // them, while the data URI only tells instances apart.
        intent.putExtra(EXTRA_EVENT_ID, eventId);
        intent.putExtra(EXTRA_CAS_UDALOSTI, casUdalosti);
        return intent;
    }

    private static Uri getInstanceUri(long eventId, long casUdalosti) {
        // E.g. eventId 42 and time 1700000000000 give "<appUri>:udalostAlarm#42_1700000000000".
        return Uri.fromParts(KalendarDataLanguageSpecific.getAppUri(), "udalostAlarm", eventId + "_" + casUdalosti);
    }

    /**
     * The last day the calendar shows, moved to the following Sunday (as KalendarDBHelper reads
     * the future reminders).
     */
    private static long getEndOfCalendarMillis() {
        // GregorianCalendar uses the default time zone; month 11 is December.
        Calendar endOfCurrentCalendar = new GregorianCalendar(2027, 11, 31, 23, 59, 59);
        endOfCurrentCalendar.set(Calendar.MILLISECOND, 0);
        // That last day is a Friday, so two days are added; a Sunday would be kept as it is.
        while (endOfCurrentCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            endOfCurrentCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return endOfCurrentCalendar.getTimeInMillis();
    }
}
