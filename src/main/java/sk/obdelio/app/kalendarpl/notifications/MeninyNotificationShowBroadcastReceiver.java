/*
 * Handles the nameday alarm broadcast. Under a class-wide lock it holds a partial wake lock,
 * cancels the old repeating service alarm once, schedules the next alarm through
 * MeninyNotificationAlarmHelper and refreshes the calendar pending intents. When contacts access
 * is granted, it counts the rows of the nameday cursor on a worker thread kept alive by goAsync.
 * It then posts a notification with that count, or cancels it when the count is 0, and records the
 * shown date that the helper checks so the notification is not shown twice in one day.
 */
package sk.obdelio.app.kalendarpl.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import sk.obdelio.app.kalendarpl.MainActivity;
import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarpl.db.CursorLoaderMeniny;

public class MeninyNotificationShowBroadcastReceiver extends BroadcastReceiver {

    /**
     * The lock is static, so every receiver instance in the process shares it; it serializes the
     * synchronous part of onReceive, not the worker thread started inside it.
     */
    private static final Object broadcastReceiverlock = new Object();

    private static String ACTION_MENINY_NOTIFICATION_DELETE = "kalendar.intent.action.MeninyNotificationDelete";

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("kalendarsk1", "MeninyNotificationShowBroadcastReceiver.onReceive");

        synchronized (broadcastReceiverlock) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MeninyNotificationShowBroadcastReceiver:wakelocktag");
            // The partial wake lock keeps the CPU running until the notification is handled; each
            // branch below releases it, either at the end of the worker thread or directly.
            wakeLock.acquire();

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            boolean alreadyDeletedOnFirstDayAlarm = sp.getBoolean("meniny_notification_repeating_alarm_already_deleted", false);

            // One-time cleanup: the first run cancels the alarm that targets
            // MeninyNotificationShowService with request code 1 and then sets the flag, so later
            // runs skip this. Building the same PendingIntent with FLAG_UPDATE_CURRENT yields one
            // that matches the registered alarm, so AlarmManager.cancel removes it.
            if (alreadyDeletedOnFirstDayAlarm == false) {
                Intent intentService = new Intent(context, MeninyNotificationShowService.class);
                PendingIntent menginyNotificationRepeatingAlarm = PendingIntent.getService(context, 1, intentService, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(menginyNotificationRepeatingAlarm);
                menginyNotificationRepeatingAlarm.cancel();

                final SharedPreferences.Editor e = sp.edit();
                e.putBoolean("meniny_notification_repeating_alarm_already_deleted", true);
                e.commit();
            }

            // true makes the helper plan the next alarm for 00:03:30 tomorrow instead of one
            // minute ahead, so this receiver does not trigger itself again today.
            MeninyNotificationAlarmHelper.setOrCancelAlarms(context, true);

            MainActivity.checkIfCalendarAccessJustGrantedAndCreatePendingIntents(context, false);

            if (MainActivity.isContactsAccessGranted(context) == true) {
                // goAsync lets the broadcast outlive onReceive so the query runs off the main
                // thread; result.finish() must be called once the work ends.
                final PendingResult result = goAsync();

                new Thread() {
                    public void run() {
                        Cursor meniny = CursorLoaderMeniny.loadMeninyCursor(context);

                        int pocetMeninovcov = 0;

                        // A null cursor leaves the count at 0, which cancels the notification.
                        if (meniny != null) {
                            pocetMeninovcov = meniny.getCount();
                            meniny.close();
                        }

                        createMeninyNotification(context, pocetMeninovcov);

                        wakeLock.release();
                        result.finish();
                    }
                }.start();
            } else {
                // Without contacts access, no notification is shown or cancelled and no shown date
                // is stored.
                wakeLock.release();
            }
        }
    }

    private void createMeninyNotification(Context context, int pocetMeninovcov) {
        // With no names, any notification under this id is removed and no shown date is saved, so
        // a later boot or time-change run may still schedule one for today.
        if (pocetMeninovcov == 0) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(NotificationHelper.BIRTHDAY_NAMEDAY_NOTIFICATION_ID);
            return;
        }

        // DELETE INTENT
        Intent deleteNotificationIntent = new Intent(context, MeninyNotificationDeleteBroadcastReceiver.class);
        deleteNotificationIntent.setAction(ACTION_MENINY_NOTIFICATION_DELETE);
        // Dismissing the notification fires MeninyNotificationDeleteBroadcastReceiver, which saves
        // today as clicked or deleted.
        PendingIntent deletePendingNotificationIntent = PendingIntent.getBroadcast(context, NotificationHelper.BIRTHDAY_NAMEDAY_DELETE_PENDING_INTENT_REQUEST_CODE, deleteNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // BUILDER
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "namedays_notification_channel")
                        .setTicker(context.getString(R.string.app_name) + " - " + context.getString(R.string.upozornenie))
                        .setAutoCancel(true) // dismiss
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_icon))
                        .setSmallIcon(R.drawable.ic_stat_notify_kalendar)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(context.getString(R.string.meniny) + " (" + pocetMeninovcov + ")")
                        .setDeleteIntent(deletePendingNotificationIntent)
                        .setCategory(NotificationCompat.CATEGORY_REMINDER)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setGroup(KalendarDataLanguageSpecific.getAppUri() + ".namedays")
                        .setDefaults(NotificationCompat.DEFAULT_LIGHTS);

        // CONTENT INTENT
        Intent contentNotificationIntent = new Intent(context, MainActivity.class);
        contentNotificationIntent.putExtra("show_fragment", 1);
        // This ensures that navigating backward from the Activity leads out of your app to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(MainActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(contentNotificationIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one content PendingIntent across runs and
        // replaces its extras.
        mBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id replaces an earlier notification posted under it instead of adding a new
        // one.
        mNotificationManager.notify(NotificationHelper.BIRTHDAY_NAMEDAY_NOTIFICATION_ID, mBuilder.build());

        // The date is saved only after notify, so it marks a notification that was actually
        // posted.
        MeninyNotificationAlarmHelper.saveLastTimeNotificationWasShown(context);
    }
}
