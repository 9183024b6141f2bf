/*
 * Refreshes name-day reminder widgets when contact data changes.
 * createContactsContentObserverJobService schedules job 202 with a content trigger on
 * ContactsContract.Data.CONTENT_URI and everything below it. Each run starts a background thread
 * that updates the widgets, schedules the trigger again and then calls jobFinished.
 */
package sk.obdelio.app.kalendarpl.widget;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.provider.ContactsContract;
import android.util.Log;

public class ContactsContentObserverJobService extends JobService {
    private static final String TAG = ContactsContentObserverJobService.class.getSimpleName();

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG, "in onStartJob");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = getApplication().getApplicationContext();
                WidgetUpdater.updateWidgets(context, WidgetConstants.WIDGET_UPDATE_TYPE_NAMEDAY_REMINDER_UPDATE, null, 5000l);
                // Content-URI jobs fire once, so rescheduling before jobFinished is what keeps
                // later contact edits triggering updates.
                createContactsContentObserverJobService(context); //re-register ContactsContract.Data.CONTENT_URI notification
                jobFinished(params, false);
            }
        }).start();
        // true keeps the job active until the worker thread calls jobFinished.
        return true;
    }

    public static void createContactsContentObserverJobService(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName serviceName = new ComponentName(context, ContactsContentObserverJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(202, serviceName);
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(ContactsContract.Data.CONTENT_URI,
                android.app.job.JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        scheduler.schedule(builder.build());
    }


    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
