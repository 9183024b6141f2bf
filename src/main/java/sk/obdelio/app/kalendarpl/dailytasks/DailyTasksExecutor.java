package sk.obdelio.app.kalendarpl.dailytasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.Calendar;

import sk.obdelio.app.kalendarpl.MainActivity;
import sk.obdelio.app.kalendarpl.contactslist.util.Utils;
import sk.obdelio.app.kalendarpl.notifications.CreateUdalostNotificationWorker;
import sk.obdelio.app.kalendarpl.utils.AppUtils;
import sk.obdelio.app.kalendarpl.widget.WidgetConstants;
import sk.obdelio.app.kalendarpl.widget.WidgetUpdater;

/**
 * Runs once a day the tasks nothing else runs: the full widget refresh, the birthday/nameday
 * notification, the DST and equinox/solstice notices and the event notifications. The day of the
 * last run is kept in "daily_tasks_last_excution_date" (read by CalendarChangedObserverJobService);
 * the next run is an alarm just after midnight that reaches TimeChangedReceiver.
 */
public class DailyTasksExecutor {

    private static final String TAG = "DailyTasksExecutor";

    private static final String DAILY_TASKS_LAST_EXECUTION_DATE = "daily_tasks_last_excution_date";
    private static final String ACTION_DAILY_TASKS = "kalendar.intent.action.DailyTasks";
    private static final int DAILY_TASKS_REQUEST_CODE = 5001;

    private final Context context;

    public DailyTasksExecutor(Context context) {
        // The application context is kept so the executor never holds on to an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Runs the tasks when they have not run today yet, or always when force is set. A run plans
     * the next one; replan plans it also when nothing was due (after a clock or time zone change
     * the planned time is stale).
     */
    public void executeDailyTasksIfNecessary(boolean force, boolean replan) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int todayInt = AppUtils.calendarToInt(Calendar.getInstance());
        // The default 0 never equals a packed date (the year alone adds millions), so the first
        // call ever is always due. E.g. 15 March 2020 packs to 20200215.
        boolean due = force || prefs.getInt(DAILY_TASKS_LAST_EXECUTION_DATE, 0) != todayInt;

        Log.d(TAG, "executeDailyTasksIfNecessary, due=" + due);

        if (due) {
            WidgetUpdater.updateWidgets(context, WidgetConstants.WIDGET_UPDATE_TYPE_FULL_UPDATE, null, 2000L);
            DailyTasksUtils.createBirthdayNamedayNotificationConditionally(context, false);
            DailyTasksUtils.createOtherNotificationConditionally(context, true, false);
            creteEventNotifications(context, false);

            // Written only after the task calls return; commit() is synchronous, so the day is
            // stored before the next run is planned.
            prefs.edit().putInt(DAILY_TASKS_LAST_EXECUTION_DATE, todayInt).commit();
        }

        // A call that was not due plans nothing unless replan is set, so the alarm already set
        // stays as it is.
        if (due || replan) {
            planNextExecution(context, false);
        }
    }

    /**
     * Enqueues CreateUdalostNotificationWorker, which sets the event alarms (after a boot when
     * isInvokedByBootCompleted). Safe off the main thread.
     */
    public static void creteEventNotifications(Context context, boolean isInvokedByBootCompleted) {
        WorkRequest request = new OneTimeWorkRequest.Builder(CreateUdalostNotificationWorker.class)
                .setInputData(new Data.Builder()
                        .putBoolean(CreateUdalostNotificationWorker.IS_INVOKED_BY_BOOT_COMPLETED_PARAM, isInvokedByBootCompleted)
                        .build())
                .build();

        // Same workaround as DailyTasksUtils: initialize WorkManager once if it was never
        // initialized, then retry.
        try {
            WorkManager.getInstance(context).enqueue(request);
        } catch (IllegalStateException e) {
            Log.e(TAG, "WorkManager.getInstance failed -> workaround: trying to initialize WorkManager (create event notifications)");
            try {
                // WorkManager then gives its JobScheduler jobs ids only from 2000 to 9999.
                WorkManager.initialize(context, new Configuration.Builder()
                        .setMinimumLoggingLevel(android.util.Log.INFO)
                        .setJobSchedulerJobIdRange(2000, 9999)
                        .build());
            } catch (Exception e1) {
                Log.e(TAG, "WorkManager.initialize failed (create event notifications)");
            }
            // The retry is outside the try: if getInstance still throws, the exception reaches the
            // caller.
            WorkManager.getInstance(context).enqueue(request);
        }
    }

    /**
     * Sets the alarm of the next run: just after the coming midnight, or in a minute when soon is
     * set (after a boot, so the tasks due today run without waiting for midnight). The alarm is
     * an explicit broadcast to TimeChangedReceiver; a newer plan replaces the older one.
     */
    public static void planNextExecution(Context context, boolean soon) {
        Calendar when = Calendar.getInstance();
        if (soon) {
            when.add(Calendar.MINUTE, 1);
        } else {
            // The fields are set before the day is added, e.g. a call at 22:15 gives 00:00:30 of
            // the next day. Adding DAY_OF_YEAR on the last day of a year moves to the first day of
            // the next.
            when.set(Calendar.HOUR_OF_DAY, 0);
            when.set(Calendar.MINUTE, 0);
            when.set(Calendar.SECOND, 30);
            when.set(Calendar.MILLISECOND, 0);
            when.add(Calendar.DAY_OF_YEAR, 1);
        }

        Intent intent = new Intent(context, TimeChangedReceiver.class);
        intent.setAction(ACTION_DAILY_TASKS);
        // Same request code, component and action each time, so FLAG_UPDATE_CURRENT returns the
        // same PendingIntent and the new alarm replaces the one set before.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, DAILY_TASKS_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            // setExactAndAllowWhileIdle also fires in Doze; from KitKat set() may be delayed, so
            // setExact is used there.
            if (Utils.hasMarshmallow()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pendingIntent);
            } else if (Utils.hasKitkat())
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pendingIntent);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pendingIntent);
        } catch (Exception ex) {
            // When setting fails, no next run is planned here; the user sees a warning only if one
            // of those screens has focus.
            MainActivity.showWarningIfMainActivityOrEditEventsActivityHasWindowFocus();
        }
    }
}
