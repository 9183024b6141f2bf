/*
 * A job that recreates the event notification alarms on a worker thread and then reports itself
 * finished without rescheduling.
 */
package sk.obdelio.app.kalendarpl.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class UdalostNotificationCreatePendingIntentsAfterRebootJobService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                UdalostNotificationAlarmHelper.setAlarmsAfterBoot(getApplicationContext());

                UdalostNotificationCreatePendingIntentsAfterRebootJobService.this.jobFinished(params, false);
            }
        });
        thread.start();

        // true tells the scheduler that work continues after this returns; jobFinished ends the
        // job, and onStopJob returning false asks for no retry.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
