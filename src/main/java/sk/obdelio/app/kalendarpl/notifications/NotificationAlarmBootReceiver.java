/*
 * After each received broadcast, this re-arms the nameday alarm and plans the daily tasks. When
 * the calendar check passes, it schedules a job that recreates the event alarms about 30 seconds
 * later. Finally it caches the current calendar permission in preferences.
 */
package sk.obdelio.app.kalendarpl.notifications;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import sk.obdelio.app.kalendarpl.utils.AppUtils;
import sk.obdelio.app.kalendarpl.MainActivity;
import sk.obdelio.app.kalendarpl.dailytasks.DailyTasksExecutor;

public class NotificationAlarmBootReceiver extends BroadcastReceiver {

    public NotificationAlarmBootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // false lets the helper schedule today's notification one minute ahead if it was neither
        // shown nor dismissed today.
        MeninyNotificationAlarmHelper.setOrCancelAlarms(context, false);

        // Alarms do not survive a reboot: the daily tasks run a minute after boot and then plan
        // their next run.
        DailyTasksExecutor.planNextExecution(context, true);

        if (AppUtils.setThisCalendarAsMainIfNeededSimple(context)) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            ComponentName componentName = new ComponentName(context, UdalostNotificationCreatePendingIntentsAfterRebootJobService.class);
            // Minimum latency and deadline are both 30000 ms, so the job runs about 30 s later.
            // Reusing id 301 replaces a job still pending under that id.
            JobInfo.Builder builder = new JobInfo.Builder(301, componentName);
            builder.setMinimumLatency(30000);
            builder.setOverrideDeadline(30000);
            jobScheduler.schedule(builder.build());
        }

        boolean calendarAccessGranted = MainActivity.isCalendarAccessGranted(context);

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor e = sp.edit();
        // Caches the permission state read just above under calendar_access_granted.
        e.putBoolean("calendar_access_granted", calendarAccessGranted);
        e.commit();
    }
}
