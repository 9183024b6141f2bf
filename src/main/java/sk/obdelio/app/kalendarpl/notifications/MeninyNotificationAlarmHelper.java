package sk.obdelio.app.kalendarpl.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Calendar;

import sk.obdelio.app.kalendarpl.utils.AppUtils;
import sk.obdelio.app.kalendarpl.MainActivity;
import sk.obdelio.app.kalendarpl.contactslist.util.Utils;
import sk.obdelio.app.kalendarpl.data.KalendarDataLanguageSpecific;

public class MeninyNotificationAlarmHelper {
    private static final String ACTION_MENINY_NOTIFICATION_SHOW = "kalendar.intent.action.MeninyNotificationShow";

    /**
     * Reads the same "meniny_notifications" key as saveLastClickedOrDeletedNotification,
     * defaulting to on, so a fresh install schedules alarms. Synchronized so a boot, a time change
     * and the show receiver cannot interleave the check-then-create in createPendingIntent.
     */
    public synchronized static void setOrCancelAlarms(Context context, boolean runFromBroadcastReceiver) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean meninyNotificationsSettingSwitchedOn = sp.getBoolean("meniny_notifications", true);

        if (meninyNotificationsSettingSwitchedOn) {
            setAlarms(context, runFromBroadcastReceiver);
        } else {
            cancelAlarms(context);
        }
    }

    private static void setAlarms(Context context, boolean runFromBroadcastReceiver) {
        Calendar calNow = Calendar.getInstance();
        int dnes = AppUtils.calendarToInt(calNow); // namedays sa k nemu viazu
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int lastClickedOrDeleted = sp.getInt("notification_last_clicked_or_deleted", 0);

        // Only a non-receiver call (boot, time change) may fire today's notification soon, and
        // only if it was not shown today yet; the receiver itself always reschedules for
        // tomorrow, otherwise it would keep re-arming itself every minute.
        if (runFromBroadcastReceiver == false && lastClickedOrDeleted != dnes && getLastTimeNotificationWasShown(context) != dnes)
        /* dnesna notifikacia este nebola odkliknuta ani zmazana:
        		- ak sa dnes este nezobrazila, naplanujem ju o minutu,
        		- ak je o minutu uz zajtra, naplanujem ju na zajtra 00:03:30
        */ {
            int aktualnyDen = calNow.get(Calendar.DAY_OF_MONTH);
            // The one-minute probe detects midnight: at 23:59:30 the day changes, so the alarm
            // goes to 00:03:30 of the new day instead.
            calNow.add(Calendar.MINUTE, 1);
            int nasledujuciDen = calNow.get(Calendar.DAY_OF_MONTH);

            if (aktualnyDen == nasledujuciDen) {
                // nastavim alarm o minutu
                createPendingIntent(context, calNow, 1);
            } else {  // o minutu je uz zajtra, nastavim 00:03:30 nasledujuceho dna
                // calNow was already moved past midnight, so no extra day is added here, unlike
                // the else branch below.
                calNow.set(Calendar.HOUR_OF_DAY, 0);
                calNow.set(Calendar.MINUTE, 3);
                calNow.set(Calendar.SECOND, 30);
                calNow.set(Calendar.MILLISECOND, 0);
                createPendingIntent(context, calNow, 1);
            }
        } else { // namedays alarm nastavim na zajtra 00:03:30
            calNow.set(Calendar.HOUR_OF_DAY, 0);
            calNow.set(Calendar.MINUTE, 3);
            calNow.set(Calendar.SECOND, 30);
            calNow.set(Calendar.MILLISECOND, 0);
            // Added after zeroing the time, so the result is always tomorrow 00:03:30 regardless
            // of the current hour.
            calNow.add(Calendar.DAY_OF_YEAR, 1);
            createPendingIntent(context, calNow, 1);
        }
    }

    /**
     * Returns false only when the alarm could not be set; an already-existing matching
     * PendingIntent counts as success and is left untouched.
     */
    private static boolean createPendingIntent(Context context, Calendar callendar, int requestCode) {
        Intent notificationShowIntent = new Intent(context, MeninyNotificationShowBroadcastReceiver.class);
        notificationShowIntent.setAction(ACTION_MENINY_NOTIFICATION_SHOW);

        // The date goes into the data URI so alarms for different days are distinct PendingIntents
        // even with the same request code; cancelAlarms rebuilds exactly this URI to find them.
        notificationShowIntent.setData(Uri.fromParts(KalendarDataLanguageSpecific.getAppUri(), "namedayAlarm", "" + AppUtils.calendarToInt(callendar))); // pridavam data, aby toto bol individualny intent a mohol existovat aj iny pre znacku >request code
        // FLAG_NO_CREATE only looks up an existing match, so repeated calls for the same day never
        // reschedule or duplicate it.
        PendingIntent pendingNotificationShowIntent = PendingIntent.getBroadcast(context, requestCode, notificationShowIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        if (pendingNotificationShowIntent == null) { // daky este nie je; nastavim ho
            pendingNotificationShowIntent = PendingIntent.getBroadcast(context, requestCode, notificationShowIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            try {
                if (Utils.hasMarshmallow()) {
                    // Idle-allowed exact alarms keep the notification near 00:03:30 under Doze;
                    // older platforms fall back to exact, then inexact alarms.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, callendar.getTimeInMillis(), pendingNotificationShowIntent);
                } else if (Utils.hasKitkat())
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, callendar.getTimeInMillis(), pendingNotificationShowIntent);
                else
                    alarmManager.set(AlarmManager.RTC_WAKEUP, callendar.getTimeInMillis(), pendingNotificationShowIntent);
            } catch (Exception ex) {
                // Scheduling failure is surfaced to the user only if one of those activities is in
                // front; no retry happens here. The unscheduled PendingIntent is dropped, so a later
                // call does not take it for a set alarm.
                pendingNotificationShowIntent.cancel();
                MainActivity.showWarningIfMainActivityOrEditEventsActivityHasWindowFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * Only today's and tomorrow's alarms are cancelled, since setAlarms never schedules further
     * ahead; an alarm kept from an older date is not matched.
     */
    public static void cancelAlarms(Context context) {
        Calendar calWhen = Calendar.getInstance();
        int dnes = AppUtils.calendarToInt(calWhen); // namedays sa k nemu viazu
        // Day is added after dnes was taken, so calWhen now holds tomorrow for the second URI.
        calWhen.add(Calendar.DAY_OF_MONTH, 1);
        int zajtra = AppUtils.calendarToInt(calWhen);

        Intent notificationShowIntent = new Intent(context, MeninyNotificationShowBroadcastReceiver.class);
        notificationShowIntent.setAction(ACTION_MENINY_NOTIFICATION_SHOW);

        notificationShowIntent.setData(Uri.fromParts(KalendarDataLanguageSpecific.getAppUri(), "namedayAlarm", "" + dnes)); // pridavam data, aby toto bol individualny intent a mohol existovat aj iny pre znacku >request code
        // Request code 1 and the same action and URI must match createPendingIntent, or cancel
        // finds nothing.
        PendingIntent pendingNotificationShowIntent = PendingIntent.getBroadcast(context, 1, notificationShowIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingNotificationShowIntent);
        pendingNotificationShowIntent.cancel();

        notificationShowIntent = new Intent(context, MeninyNotificationShowBroadcastReceiver.class);
        notificationShowIntent.setAction(ACTION_MENINY_NOTIFICATION_SHOW);

        notificationShowIntent.setData(Uri.fromParts(KalendarDataLanguageSpecific.getAppUri(), "namedayAlarm", "" + zajtra)); // pridavam data, aby toto bol individualny intent a mohol existovat aj iny pre znacku >request code
        pendingNotificationShowIntent = PendingIntent.getBroadcast(context, 1, notificationShowIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingNotificationShowIntent);
        pendingNotificationShowIntent.cancel();
    }

    public static void saveLastClickedOrDeletedNotification(Context context, boolean forceSave) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean meninyNotificationsSettingSwitchedOn = sp.getBoolean("meniny_notifications", true);

        // forceSave lets the delete receiver record the dismissal even when notifications are
        // switched off.
        if (forceSave || meninyNotificationsSettingSwitchedOn) {
            int dnes = AppUtils.calendarToInt(Calendar.getInstance());

            final SharedPreferences.Editor e = sp.edit();
            e.putInt("notification_last_clicked_or_deleted", dnes);
            e.commit();
        }
    }

    public static void saveLastTimeNotificationWasShown(Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int dnes = AppUtils.calendarToInt(Calendar.getInstance());

        final SharedPreferences.Editor e = sp.edit();
        // The key name says planned alarm, but it holds the day the notification was actually
        // posted; readers rely on that day value.
        e.putInt("meniny_last_planned_alarm", dnes);
        e.commit();
    }

    public static int getLastTimeNotificationWasShown(Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 means never shown, which never equals a real day value, so a first run always counts
        // as not yet shown today.
        return sp.getInt("meniny_last_planned_alarm", 0);
    }
}
