/*
 * Background work that posts, updates or removes the single birthday and nameday notification.
 * doWork reads the two notification preferences, both on by default, gets a cursor with counts
 * from CursorLoaderBirthdaysNamedays, closes the cursor and passes the counts to
 * createMeninyNotification. That method cancels the notification when both counts are zero.
 * Otherwise it posts the notification under BIRTHDAY_NAMEDAY_NOTIFICATION_ID, so each new post
 * replaces the previous one. Dismissing it notifies
 * BirthdayNamedayNotificationDeleteBroadcastReceiver, and tapping it opens MainActivity.
 */
package sk.obdelio.app.kalendarpl.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import sk.obdelio.app.kalendarpl.MainActivity;
import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarpl.db.CursorLoaderBirthdaysNamedays;

public class CreateBirthdayNamedayNotificationWorker extends Worker {

    /**
     * Action set on the delete intent that is sent to
     * BirthdayNamedayNotificationDeleteBroadcastReceiver.
     */
    private final static String ACTION_BIRTHDAY_NAMEDAY_NOTIFICATION_DELETE = "kalendar.intent.action.MeninyNotificationDelete";

    private final Context context;

    public CreateBirthdayNamedayNotificationWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showBirthdays = sharedPref.getBoolean("narodeniny_notifications", true);
        boolean showNamedays = sharedPref.getBoolean("meniny_notifications", true);

        CursorLoaderBirthdaysNamedays.NamedayBirthdayCursorAndCounts cursorAndCounts =
                CursorLoaderBirthdaysNamedays.getNamedayBirthdayCursorAndCount(context, showBirthdays,
                showNamedays);

        Cursor cursOutput = cursorAndCounts.getCursor();
        int numberOfBirthdays = 0;
        int numberOfNamedays = 0;

        // A null cursor leaves both counts at zero, and that cancels the notification.
        if (cursOutput != null) {
            numberOfBirthdays = cursorAndCounts.getBirthdayCount();
            numberOfNamedays = cursorAndCounts.getNamedayCount();
            cursOutput.close();
        }

        createMeninyNotification(context, numberOfBirthdays, numberOfNamedays);

        return Result.success();
    }

    private void createMeninyNotification(Context context, int numberOfBirthdays, int numberOfNamedays) {

        // With nothing to report, any notification posted earlier under the same ID is removed.
        if (numberOfBirthdays == 0 && numberOfNamedays == 0) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(NotificationHelper.BIRTHDAY_NAMEDAY_NOTIFICATION_ID);
            return;
        }

        // The explicit receiver class and package keep the broadcast inside this app.
        // FLAG_UPDATE_CURRENT with the fixed request code reuses one PendingIntent across runs.
        Intent intentNotificationDelete = new Intent(context, BirthdayNamedayNotificationDeleteBroadcastReceiver.class);
        intentNotificationDelete.setPackage(context.getPackageName());
        intentNotificationDelete.setAction(ACTION_BIRTHDAY_NAMEDAY_NOTIFICATION_DELETE);
        PendingIntent pendingIntentNotificationDelete = PendingIntent.getBroadcast(context,
                NotificationHelper.BIRTHDAY_NAMEDAY_DELETE_PENDING_INTENT_REQUEST_CODE, intentNotificationDelete, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String notificationSuffix = "";

        if (numberOfBirthdays != 0) {
            notificationSuffix += context.getString(R.string.narodeniny) + " (" + numberOfBirthdays + ")";
        }

        // For example, 2 birthdays and 1 nameday give the narodeniny text followed by (2), a
        // comma, and then the meniny text followed by (1).
        if (numberOfBirthdays != 0 && numberOfNamedays != 0) {
            notificationSuffix += ", ";
        }

        if (numberOfNamedays != 0) {
            notificationSuffix += context.getString(R.string.meniny) + " (" + numberOfNamedays + ")";
        }

        // Capitalises the first letter of whichever resource text comes first.
        if (notificationSuffix.length() > 0) {
            notificationSuffix = notificationSuffix.substring(0, 1).toUpperCase() + notificationSuffix.substring(1);
        }

        // Auto-cancel removes the notification when it is tapped, while the delete intent is sent
        // when the user dismisses it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "namedays_notification_channel")
                .setTicker(context.getString(R.string.app_name) + " - " + context.getString(R.string.upozornenie))
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_icon))
                .setSmallIcon(R.drawable.ic_stat_notify_kalendar)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(notificationSuffix)
                .setDeleteIntent(pendingIntentNotificationDelete)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setGroup(KalendarDataLanguageSpecific.getAppUri() + ".namedays")
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS);

        // allows returning to the app after opening notification
        Intent targetIntent = new Intent(context, MainActivity.class);
        targetIntent.putExtra("show_fragment", 1);
        // The back stack built from MainActivity's declared parents controls where Back leads
        // after the notification opens the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(targetIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(NotificationHelper.BIRTHDAY_NAMEDAY_REQUEST_CODE, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NotificationHelper.BIRTHDAY_NAMEDAY_NOTIFICATION_ID, builder.build());
    }
}
