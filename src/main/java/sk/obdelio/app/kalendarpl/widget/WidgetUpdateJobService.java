/*
 * Runs a scheduled widget update job, which WidgetUpdater creates when power save mode is off.
 * onStartJob first checks that a widget is placed. It then reads the update type and optional
 * count from the job extras on a new thread, calls WidgetUpdateExecutor and reports completion.
 */
package sk.obdelio.app.kalendarpl.widget;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;
import android.util.Log;

public class WidgetUpdateJobService extends JobService {
    private static final String TAG = WidgetUpdateJobService.class.getSimpleName();

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG,"in onStartJob");

        // Returning false tells the scheduler the job is already done, so no thread starts.
        if (!WidgetHelper.isAnyWidgetActive(getApplicationContext())) {
            // no widget active, so no need to start any service or thread
            return false;
        }

        // The work runs off the main thread. Returning true keeps the job open until jobFinished
        // is called.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                PersistableBundle persistableBundle = params.getExtras();
                int updateType = persistableBundle.getInt(WidgetUpdateExecutor.JOB_EXTRAS_UPDATE_TYPE, WidgetConstants.WIDGET_UPDATE_TYPE_FULL_UPDATE);
                int namedayBirthdayCount = persistableBundle.getInt(WidgetUpdateExecutor.JOB_EXTRAS_NAMEDAY_BIRTHDAY_COUNT, WidgetUpdateExecutor.NAMEDAY_BIRTHDAY_COUNT_NOT_AVAILABLE);
                WidgetUpdateExecutor.prepareDataAndInitiateWidgetUpdate(getApplicationContext(), updateType, namedayBirthdayCount);
                // Passing false asks the scheduler not to reschedule this finished job.
                jobFinished(params, false);
            }
        });
        thread.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job stopped by the system is not rescheduled.
        return false;
    }
}
