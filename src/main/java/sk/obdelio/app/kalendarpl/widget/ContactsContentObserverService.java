/*
 * Sticky service holding a single ContentObserver on ContactsContract.Contacts.CONTENT_URI.
 * onStartCommand registers the observer only when none exists, and onDestroy unregisters it, both
 * inside a static lock. When the app's task is removed, it unregisters the observer. It then
 * schedules ContactsContentObserverRestarterJobService, which starts this service again.
 */
package sk.obdelio.app.kalendarpl.widget;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;

public class ContactsContentObserverService extends Service {
    private static final String TAG = ContactsContentObserverService.class.getSimpleName();
    /**
     * Static, so one lock is shared by every instance of the service.
     */
    private static Object lock = new Object();
    private ContactsContentObserver contactsContentObserver = null;

    public ContactsContentObserverService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "in onStartCommand");
        synchronized (lock) {
            super.onStartCommand(intent, flags, startId);

            // The null check means repeated startService calls reuse the existing observer instead
            // of registering a duplicate.
            if (contactsContentObserver == null) {
                contactsContentObserver = new ContactsContentObserver(new Handler(), getApplicationContext());
                getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contactsContentObserver);
            }
            // START_STICKY asks the system to recreate the service after it is killed.
            // onStartCommand then runs again, possibly with a null intent.
            return Service.START_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        synchronized (lock) {
            if (contactsContentObserver != null) {
                getContentResolver().unregisterContentObserver(contactsContentObserver);
                // Clearing the field lets a later onStartCommand register a fresh observer.
                contactsContentObserver = null;
            }
            super.onDestroy();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        if (contactsContentObserver != null) {
            getContentResolver().unregisterContentObserver(contactsContentObserver);
            contactsContentObserver = null;
        }
        Context ctx = getApplicationContext();
        ComponentName serviceName = new ComponentName(ctx, ContactsContentObserverRestarterJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(201, serviceName);
        // With a 500 ms minimum latency and a 700 ms deadline, the restart job runs between 500
        // and 700 ms after scheduling.
        builder.setMinimumLatency(500);
        builder.setOverrideDeadline(700);
        JobScheduler jobScheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
        super.onTaskRemoved(rootIntent);
    }
}
