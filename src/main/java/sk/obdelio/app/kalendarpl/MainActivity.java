package sk.obdelio.app.kalendarpl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import sk.obdelio.app.kalendarpl.dailytasks.DailyTasksExecutor;
import sk.obdelio.app.kalendarpl.db.KalendarDBHelper;
import sk.obdelio.app.kalendarpl.notifications.UdalostNotificationAlarmHelper;
import sk.obdelio.app.kalendarpl.utils.AppUtils;

/**
 * The launcher activity. Besides its screen it holds the state the other classes share
 * (storage flag, changed events, pro flag, the date asked for while the calendar permission is
 * requested) and starts the app's background work (startAppWork).
 */
public class MainActivity extends AppCompatActivity {

    /**
     * True when the provider refused to create the app's own calendar (KalendarDBHelper).
     */
    public static boolean calendarStorageDisabled = false;
    /**
     * Set by the event screens after a change; the month pages redraw on resume and clear it.
     */
    public static boolean eventDataChanged = false;
    public static boolean isProActive = false;
    /**
     * Only one day dialog at a time; the dialog clears it when it goes away.
     */
    public static boolean showingDayDialog = false;
    /**
     * Device id (ANDROID_ID) the trial is bound to.
     */
    public static String id = null;

    /**
     * The date (month 0-based) whose events are opened once the calendar permission is granted.
     */
    public static int requestPermissionDay;
    public static int requestPermissionMonth;
    public static int requestPermissionYear;

    /**
     * The day (AppUtils.calendarToInt) the pages were last seen on.
     */
    private static int lastShownDate = AppUtils.calendarToInt(Calendar.getInstance());

    /**
     * The activity in front, if any; the alarm warning is shown only on MainActivity or
     * EditEventsActivity.
     */
    private static WeakReference<Activity> resumedActivity = new WeakReference<Activity>(null);
    private static boolean activityTrackingStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showingDayDialog = false;
        startAppWork(this);
        if (getIntent() != null && getIntent().getBooleanExtra(UdalostNotificationAlarmHelper.EXTRA_NOTIFICATION_CLICKED, false)) {
            UdalostNotificationAlarmHelper.saveLastClickedOrDeleted(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        lastShownDate = AppUtils.calendarToInt(Calendar.getInstance());
    }

    /**
     * The app's start-up work: notification channels, the system data, the app's own calendar
     * and the main-calendar role (which sets the event reminder alarms).
     */
    static void startAppWork(Context context) {
        Context appContext = context.getApplicationContext();
        startActivityTracking(appContext);

        AppUtils.createEventsNotificationChannel(appContext);
        AppUtils.createNamedaysNotificationChannel(appContext);
        AppUtils.createOtherNotificationsChannel(appContext);

        AppUtils.createSystemData(appContext);
        id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        new KalendarDBHelper(appContext).init();
        checkIfCalendarAccessJustGrantedAndCreatePendingIntents(appContext, true);
        AppUtils.setThisCalendarAsMainIfNeeded(appContext);

        // Runs the daily tasks if they have not run today and plans the next run.
        new DailyTasksExecutor(appContext).executeDailyTasksIfNecessary(false, true);
    }

    /**
     * True when the day changed since the pages were last seen, or the events changed.
     */
    public static boolean isNewDate() {
        return eventDataChanged || lastShownDate != AppUtils.calendarToInt(Calendar.getInstance());
    }

    public static boolean isCalendarAccessGranted(Context context) {
        return AppUtils.isCalendarAccessGranted(context);
    }

    public static boolean isContactsAccessGranted(Context context) {
        return AppUtils.isContactsAccessGranted(context);
    }

    /**
     * Compares the calendar access with the state stored in "calendar_access_granted". When it
     * was just granted, the app's calendar is created and, if this app is the main calendar, the
     * reminder alarms of the events already there are set. With inNewThread the alarms are set
     * on a new thread.
     */
    public static void checkIfCalendarAccessJustGrantedAndCreatePendingIntents(final Context context, boolean inNewThread) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean wasGranted = sp.getBoolean("calendar_access_granted", false);
        boolean granted = isCalendarAccessGranted(context);
        if (granted == wasGranted) {
            return;
        }
        sp.edit().putBoolean("calendar_access_granted", granted).commit();
        if (!granted) {
            return;
        }
        new KalendarDBHelper(context).init();
        if (sp.getBoolean(MessengerService.IS_MAIN_CALENDAR, false)) {
            if (inNewThread) {
                new Thread(new Runnable() {
                    public void run() {
                        UdalostNotificationAlarmHelper.setFutureAlarms(context);
                    }
                }).start();
            } else {
                UdalostNotificationAlarmHelper.setFutureAlarms(context);
            }
        }
    }

    /**
     * Called when an alarm could not be set (too many alarms); warns only if MainActivity or
     * EditEventsActivity is in front and has the window focus. May be called from any thread.
     */
    public static void showWarningIfMainActivityOrEditEventsActivityHasWindowFocus() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Activity activity = resumedActivity.get();
                if (activity == null || activity.isFinishing() || !activity.hasWindowFocus()) {
                    return;
                }
                if (!(activity instanceof MainActivity) && !"EditEventsActivity".equals(activity.getLocalClassName())) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.too_many_pending_intents_title)
                        .setMessage(R.string.too_many_pending_intents_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * The calendar data changed (settings, import): the pages redraw.
     */
    public static void notifyCalendarDataSetChanged() {
        eventDataChanged = true;
    }

    private static void startActivityTracking(Context appContext) {
        if (activityTrackingStarted || !(appContext instanceof Application)) {
            return;
        }
        activityTrackingStarted = true;
        ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                resumedActivity = new WeakReference<Activity>(activity);
            }

            public void onActivityPaused(Activity activity) {
                if (resumedActivity.get() == activity) {
                    resumedActivity = new WeakReference<Activity>(null);
                }
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
