/*
 * Posts the app's daily notifications, gated by preference switches and by per-day date stamps
 * kept in the default SharedPreferences. The birthday/nameday path only enqueues a one-time
 * WorkManager job and leaves building the notification to that worker. The other path checks
 * tomorrow for a daylight-saving change and the calendar date for an equinox or solstice, and
 * builds those notifications itself. Both of those notifications share one channel, one group and
 * one notification id, so a later post replaces an earlier one still on screen.
 */
package sk.obdelio.app.kalendarpl.dailytasks;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import sk.obdelio.app.kalendarpl.MainActivity;
import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarpl.notifications.CreateBirthdayNamedayNotificationWorker;
import sk.obdelio.app.kalendarpl.notifications.NotificationHelper;
import sk.obdelio.app.kalendarpl.utils.AppUtils;
import sk.obdelio.app.kalendarpl.utils.DSTCalculator;
import sk.obdelio.app.kalendarpl.utils.EquinoxSolsticeCalculator;

public class DailyTasksUtils {

    private static final String TAG = "DailyTasksUtils";

    /**
     * Enqueues the worker unless both notification switches are off, the stored stamp equals today
     * (ignored when forceNoCheck is true), or contacts access is missing. Both switches default to
     * true, so an unset preference counts as enabled.
     */
    public static void createBirthdayNamedayNotificationConditionally(Context context, boolean forceNoCheck) {

        Log.d(TAG, "creating nameday notification conditionally");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean narodeniny_notifications = prefs.getBoolean("narodeniny_notifications", true);
        boolean meniny_notifications = prefs.getBoolean("meniny_notifications", true);

        int todayInt = AppUtils.calendarToInt(Calendar.getInstance());
        boolean alreadyShownOrClickedOrDeleted = prefs.getInt("notification_last_clicked_or_deleted", 0) == todayInt;

        if (!meniny_notifications && !narodeniny_notifications) {
            return;
        }

        if (alreadyShownOrClickedOrDeleted && !forceNoCheck) {
            return;
        }

        // Without contacts access nothing is scheduled and no stamp is written, so a later call
        // can still schedule the job.
        if (AppUtils.isContactsAccessGranted(context)) {

            WorkRequest request = new OneTimeWorkRequest.Builder(CreateBirthdayNamedayNotificationWorker.class)
                    .setInitialDelay(0, TimeUnit.MILLISECONDS)
                    .build();

            // WorkManager.getInstance throws IllegalStateException when WorkManager has not been
            // initialized; the catch initializes it by hand and retries.
            try {
                WorkManager.getInstance(context).enqueue(request);
            } catch (IllegalStateException e) {
                Log.e(TAG, "WorkManager.getInstance failed -> workaround: trying to initialize WorkManager (create birthday/nameday notifications)");

                // Logs at INFO and above and keeps the job ids WorkManager hands to JobScheduler
                // between 2000 and 9999.
                final Configuration config = new Configuration.Builder()
                        .setMinimumLoggingLevel(android.util.Log.INFO)
                        .setJobSchedulerJobIdRange(2000, 9999)
                        .build();

                try {
                    // A failure here, for example when WorkManager was already initialized, is
                    // only logged and the retry below still runs.
                    WorkManager.initialize(context, config);
                } catch (Exception e1) {
                    Log.e(TAG, "WorkManager.initialize failed (create birthday/nameday notifications)");
                }

                // This retry sits outside both catch blocks, so if WorkManager is still
                // unavailable the exception reaches the caller.
                WorkManager.getInstance(context).enqueue(request);
            }
        }
    }



    /**
     * Runs two checks in turn: a daylight-saving change tomorrow when the summer_time switch is
     * on, and, only if check_solstice is true, an equinox or solstice. no_check_alreadyShown lets
     * the DST part run again on a stamped day, but the solstice part always stops on a stamped
     * day.
     */
    public static void createOtherNotificationConditionally(Context context, boolean check_solstice, boolean no_check_alreadyShown) {

        Log.d(TAG, "creating other notification conditionally");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean summer_time = prefs.getBoolean("summer_time", true);

        Calendar calendar = Calendar.getInstance();

        int todayInt = AppUtils.calendarToInt(calendar);
        // Read once, before either branch records anything, so a DST notification posted below
        // does not block the solstice check in the same call.
        boolean alreadyShown = prefs.getInt("other_notification_last_shown", 0) == todayInt;

        if (summer_time && (!alreadyShown || no_check_alreadyShown)) {

            // Calendar.MONTH is 0-based, so for 30 March the calculator receives (30, 2, year).
            int dstChangeTomorrow = DSTCalculator.dstChangeTomorrow(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));

            // 0 = no change, 1 = summer time begins, otherwise summer time ends
            if (dstChangeTomorrow != DSTCalculator.DST_NO_CHANGE) {

                String dstType;
                if (dstChangeTomorrow == DSTCalculator.DST_SUMMER_TIME_BEGINS) {
                    dstType = context.getString(R.string.summer_time_begin);
                } else {
                    dstType = context.getString(R.string.summer_time_end);
                }

                // Upper-cases only the first character; the length check keeps substring from
                // throwing on an empty resource string.
                if (dstType != null && dstType.length() > 0) {
                    dstType = dstType.substring(0,1).toUpperCase() + dstType.substring(1);
                }

                // Moves the shared calendar to tomorrow so the notification opens the day of the
                // change; the solstice code below reads this same calendar afterwards.
                calendar.add(Calendar.DAY_OF_MONTH, 1);

                createDstNotification(context, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR), dstType);

                NotificationHelper.saveOtherNotificationLastShown(context, true);
            }
        }


        // These three early returns each end the method; the third ignores no_check_alreadyShown.
        if (!check_solstice) return;

        if (!prefs.getBoolean("solstice_equinox", true)) return;

        if (alreadyShown) return;

        // Taken from the calendar as it stands now, which is one day ahead if the DST branch above
        // ran.
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        // The calculator gets a 1-based month here, while the notification and its intent below
        // get the 0-based one.
        int identifyEquinoxOrSolstice = EquinoxSolsticeCalculator.identifyEquinoxOrSolstice(day, month + 1, year);

        // -1 = no event, 1 = March equinox, 2 = June solstice, 3 = September equinox, 4 = December solstice
        if (identifyEquinoxOrSolstice == EquinoxSolsticeCalculator.NONE) return;

        String eventBriefName;

        if (identifyEquinoxOrSolstice == EquinoxSolsticeCalculator.MARCH_EQUINOX) {
            eventBriefName = context.getString(R.string.march_equinox_notification_text);
        } else if (identifyEquinoxOrSolstice == EquinoxSolsticeCalculator.SEPTEMBER_EQUINOX) {
            eventBriefName = context.getString(R.string.september_equinox_notification_text);
        } else if (identifyEquinoxOrSolstice == EquinoxSolsticeCalculator.JUNE_SOLSTICE) {
            eventBriefName = context.getString(R.string.june_solstice_notification_text);
        } else if (identifyEquinoxOrSolstice == EquinoxSolsticeCalculator.DECEMBER_SOLSTICE) {
            eventBriefName = context.getString(R.string.december_solstice_notification_text);
        } else {
            // Reached only for a code other than the four named constants, giving a notification
            // with an empty title.
            eventBriefName = "";
        }

        // Uses the same notification id as the DST notification, so when both fire in one call
        // this one replaces it.
        createEquinoxSolsticeNotification(context, day, month, year, eventBriefName);

        NotificationHelper.saveOtherNotificationLastShown(context, true);
    }




    /**
     * Posts the "tomorrow" notification titled with the DST text; tapping it opens MainActivity
     * with the given day, 0-based month and year as extras.
     */
    private static void createDstNotification(Context context, int day, int month, int year, String dstType) {

        Log.d(TAG, "in createDstNotification");

        // On Android 8 and later the notification only appears if a channel with this id exists.
        // The group key is the app URI plus ".other", shared with the solstice notification.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "other_notifications_notification_channel")
                .setTicker(context.getString(R.string.app_name) + " - " + context.getString(R.string.upozornenia_ine))
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_icon))
                .setSmallIcon(R.drawable.ic_stat_notify_kalendar)
                .setContentTitle(dstType)
                .setContentText(context.getString(R.string.tomorrow))
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setGroup(KalendarDataLanguageSpecific.getAppUri() + ".other")
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS);

        final Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("show_fragment", 0);
        intent.putExtra("day", day);
        intent.putExtra("month", month);
        intent.putExtra("year", year);

        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // This ensures that navigating backward from the Activity leads out of your application to the Home screen.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);

        // A request code distinct from the solstice one keeps the two PendingIntents apart; with
        // the same code and an equal intent, FLAG_UPDATE_CURRENT would overwrite the other's date
        // extras, since extras do not count toward intent equality. Android 12 and later require a
        // mutability flag such as FLAG_IMMUTABLE.
        int requestCode = NotificationHelper.DST_REQUEST_CODE;
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                requestCode,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);

        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Shared with the equinox/solstice notification, so posting one replaces the other.
        int notificationId = NotificationHelper.OTHER_NOTIFICATION_ID;
        manager.notify(notificationId, mBuilder.build());
    }



    /**
     * Built the same way as createDstNotification, but titled with the event name, showing the
     * "today" text and using its own request code.
     */
    private static void createEquinoxSolsticeNotification(Context context, int day, int month, int year, String eventName) {

        Log.d(TAG, "in createEquinoxSolsticeNotification");

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "other_notifications_notification_channel")
                .setTicker(context.getString(R.string.app_name) + " - " + context.getString(R.string.upozornenia_ine))
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_icon))
                .setSmallIcon(R.drawable.ic_stat_notify_kalendar)
                .setContentTitle(eventName)
                .setContentText(context.getString(R.string.today))
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setGroup(KalendarDataLanguageSpecific.getAppUri() + ".other")
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS);

        final Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("show_fragment", 0);
        intent.putExtra("day", day);
        intent.putExtra("month", month);
        intent.putExtra("year", year);

        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // This ensures that navigating backward from the Activity leads out of your application to the Home screen.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);

        int requestCode = NotificationHelper.EQUINOX_SOLSTICE_REQUEST_CODE;
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                requestCode,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);

        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int notificationId = NotificationHelper.OTHER_NOTIFICATION_ID;
        manager.notify(notificationId, mBuilder.build());
    }
}
