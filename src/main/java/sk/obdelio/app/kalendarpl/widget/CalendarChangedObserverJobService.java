/*
 * Refreshes widgets when calendar content changes, as a JobService with content-URI triggers.
 * createCalendarChangedObserverJobService schedules job 210, and
 * cancelCalendarChangedObserverJobService removes it by the same id. Content-URI jobs fire once
 * per schedule, so onStartJob schedules the job again on every run. When uptime passes 30 seconds,
 * a background thread picks a full or an event-reminder-only update. The choice depends on whether
 * the stored daily-task date equals today. The thread then calls WidgetUpdater.updateWidgets and
 * jobFinished.
 */
package sk.obdelio.app.kalendarpl.widget;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.Log;

import java.util.Calendar;

import sk.obdelio.app.kalendarpl.utils.AppUtils;

public class CalendarChangedObserverJobService extends JobService {
    private static final String TAG = CalendarChangedObserverJobService.class.getSimpleName();

    public CalendarChangedObserverJobService() {
    }

    public static void createCalendarChangedObserverJobService(Context context) {
        ComponentName serviceName = new ComponentName(context, CalendarChangedObserverJobService.class);
        // Scheduling again with the same id 210 replaces the pending job rather than adding a
        // second one.
        JobInfo.Builder builder = new JobInfo.Builder(210, serviceName);
        Uri calendarUri = Uri.parse("content://com.android.calendar/");
        // FLAG_NOTIFY_FOR_DESCENDANTS lets changes anywhere below CalendarContract.CONTENT_URI
        // trigger the job. The second trigger, with flag 0, matches only its exact URI.
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(CalendarContract.CONTENT_URI,
                android.app.job.JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(calendarUri,
                0));

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    public static void cancelCalendarChangedObserverJobService(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(210);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG, "in onStartJob");
        boolean jobStarted = false;
        long elapsedRealtimeMs = SystemClock.elapsedRealtime();
        long elapsedRealtimes = elapsedRealtimeMs / 1000;
        // Seconds come from integer division; e.g. 25000 ms gives 25, so the job returns false and
        // no thread starts.
        if (elapsedRealtimes > 30) {
            jobStarted = true;
            // The update runs off the main thread. Returning true keeps the job active until the
            // thread calls jobFinished.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 3 = all but daily tasks, 1 = all including daily tasks
                    int actionType = haveDailyTasksBeenExecutedToday() ? WidgetConstants.WIDGET_UPDATE_TYPE_EVENT_REMINDER_UPDATE : WidgetConstants.WIDGET_UPDATE_TYPE_FULL_UPDATE;
                    Context context = getApplication().getApplicationContext();
                    WidgetUpdater.updateWidgets(context, actionType, null, 3000l);
                    jobFinished(params, false);
                }
            }).start();
        }
        // This runs even when the uptime check skips the update, so the trigger stays armed either
        // way.
        createCalendarChangedObserverJobService(getApplication().getApplicationContext()); //re-register CalendarContract.CONTENT_URI notification
        return jobStarted; // for threads
    }

    private boolean haveDailyTasksBeenExecutedToday() {
        int today = AppUtils.calendarToInt(Calendar.getInstance());
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing key reads as 0. The stored value must use the same encoding as
        // AppUtils.calendarToInt for the comparison to match.
        int lastExecutionDate = sharedPref.getInt("daily_tasks_last_excution_date", 0);
        return today == lastExecutionDate;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to retry a job stopped early. The worker thread
        // is not interrupted here.
        return false;
    }
}
