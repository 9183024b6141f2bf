/*
 * Requests a widget update, either as a scheduled job for WidgetUpdateJobService or, in power save
 * mode, as a broadcast to WidgetUpdateBroadcastReceiver. Before scheduling it inspects pending
 * jobs: ids 101, 102 and 103 belong to full, event reminder and nameday reminder updates. A new
 * full update cancels all three, and a reminder is dropped when a pending full update will already
 * compute its data. A static lock serializes these checks and the scheduling.
 */
package sk.obdelio.app.kalendarpl.widget;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

public class WidgetUpdater {
    private static final String TAG = WidgetUpdater.class.getSimpleName();
    private static Object lock = new Object();

    /**
     * A null namedayBirthdayFlag means no count is carried, so the executor later queries
     * contacts. delay is in milliseconds and applies only on the job path.
     */
    public static void updateWidgets(Context context, int updateType, Boolean namedayBirthdayFlag, long delay){

        if (!WidgetHelper.isAnyWidgetActive(context)) {
            // no widget active, so no need to start any service or thread
            return;
        }

        synchronized (lock){

            // a full update cancels all pending widget jobs; reminder updates are skipped
            // when a pending full update job already covers them
            JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
            ArrayList<Integer> allJobIdsToRemove = new ArrayList<>();
            boolean foundFullUpdateJob = false;
            int namedayBirthdayCount = WidgetUpdateExecutor.NAMEDAY_BIRTHDAY_COUNT_NOT_AVAILABLE;
            if (allPendingJobs != null) {
                for (JobInfo jobInfo: allPendingJobs){
                    if (jobInfo.getId() == 101){
                        foundFullUpdateJob = true;
                        // Keeps the count stored in the pending full job, so the nameday check
                        // below knows whether that job will query contacts itself.
                        namedayBirthdayCount = jobInfo.getExtras().getInt(WidgetUpdateExecutor.JOB_EXTRAS_NAMEDAY_BIRTHDAY_COUNT, WidgetUpdateExecutor.NAMEDAY_BIRTHDAY_COUNT_NOT_AVAILABLE);
                    }
                    if ((jobInfo.getId() == 101 || jobInfo.getId() == 102 || jobInfo.getId() == 103)){
                        allJobIdsToRemove.add(jobInfo.getId());
                    }
                }
            }
            // Every pending 101, 102 and 103 job collected above is cancelled before the new full
            // job is scheduled.
            if (updateType == WidgetConstants.WIDGET_UPDATE_TYPE_FULL_UPDATE) {
                // cancel all jobs
                for (Integer jobIdToRemove: allJobIdsToRemove){
                    jobScheduler.cancel(jobIdToRemove);
                }
            }
            // A pending full update also looks up events, so an event reminder would add nothing.
            if (updateType == WidgetConstants.WIDGET_UPDATE_TYPE_EVENT_REMINDER_UPDATE && foundFullUpdateJob) {
                // do not continue
                return;
            }
            // The reminder is skipped only when the pending full job carries no count and will
            // query contacts itself. If that job carries a stored count, the reminder is still
            // scheduled.
            if (updateType == WidgetConstants.WIDGET_UPDATE_TYPE_NAMEDAY_REMINDER_UPDATE &&
                    foundFullUpdateJob && namedayBirthdayCount == WidgetUpdateExecutor.NAMEDAY_BIRTHDAY_COUNT_NOT_AVAILABLE) {
                // do not continue
                return;
            }
            // Types with no case here, such as the automatic update, keep job id 0.
            int jobId = 0;
            switch (updateType){
                case WidgetConstants.WIDGET_UPDATE_TYPE_FULL_UPDATE:
                    jobId = 101;
                    break;
                case WidgetConstants.WIDGET_UPDATE_TYPE_EVENT_REMINDER_UPDATE:
                    jobId = 102;
                    break;
                case WidgetConstants.WIDGET_UPDATE_TYPE_NAMEDAY_REMINDER_UPDATE:
                    jobId = 103;
                    break;
            }
            final PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            boolean powerSaveModeOn = powerManager.isPowerSaveMode();
            if (powerSaveModeOn){
                // in power save mode, update through a broadcast instead of a scheduled job
                Intent intent = new Intent(context, WidgetUpdateBroadcastReceiver.class);
                intent.setPackage(context.getPackageName());
                intent.putExtra(WidgetUpdateExecutor.JOB_EXTRAS_UPDATE_TYPE, updateType);

                if (namedayBirthdayFlag != null) {
                    // The Boolean becomes a count of 1 or 0, which the executor maps back to TRUE
                    // or FALSE. The job id and delay are not used on this broadcast path.
                    intent.putExtra(WidgetUpdateExecutor.JOB_EXTRAS_NAMEDAY_BIRTHDAY_COUNT, namedayBirthdayFlag ? 1 : 0);
                }

                context.sendBroadcast(intent);
            }else{
                ComponentName serviceComponent = new ComponentName(context, WidgetUpdateJobService.class);
                final JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceComponent);
                // The job may not run before delay ms and must run by delay plus 5000 ms; for
                // example, a delay of 2000 gives a window of 2000 to 7000 ms.
                builder.setMinimumLatency(delay);
                builder.setOverrideDeadline(delay + 5000);
                builder.setRequiresCharging(false);
                PersistableBundle persistableBundle = new PersistableBundle();
                persistableBundle.putInt(WidgetUpdateExecutor.JOB_EXTRAS_UPDATE_TYPE, updateType);
                if (namedayBirthdayFlag != null) {
                    persistableBundle.putInt(WidgetUpdateExecutor.JOB_EXTRAS_NAMEDAY_BIRTHDAY_COUNT, namedayBirthdayFlag ? 1 : 0);
                }
                builder.setExtras(persistableBundle);
                // Scheduling with an id that is already pending replaces that job, so each of the
                // ids keeps at most one pending job.
                jobScheduler.schedule(builder.build());
            }
        }
    }
}
