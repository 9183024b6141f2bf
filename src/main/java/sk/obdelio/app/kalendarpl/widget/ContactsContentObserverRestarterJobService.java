/*
 * Starts ContactsContentObserverService and finishes at once with false, leaving no background
 * work pending. ContactsContentObserverService schedules this job as id 201 from onTaskRemoved, so
 * the service starts again after the app's task is removed.
 */
package sk.obdelio.app.kalendarpl.widget;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ContactsContentObserverRestarterJobService extends JobService {
    private static final String TAG = ContactsContentObserverRestarterJobService.class.getSimpleName();

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG, "in onStartJob");
        Context ctx = getApplicationContext();
        Intent i = new Intent(ctx, ContactsContentObserverService.class);
        ctx.startService(i);
        return false;
    }


    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
