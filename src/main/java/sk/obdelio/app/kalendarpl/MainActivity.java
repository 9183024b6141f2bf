package sk.obdelio.app.kalendarpl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import sk.obdelio.app.kalendarpl.contactslist.ui.ContactsListFragment;
import sk.obdelio.app.kalendarpl.dailytasks.DailyTasksExecutor;
import sk.obdelio.app.kalendarpl.data.KalendarData;
import sk.obdelio.app.kalendarpl.data.MesiacRok;
import sk.obdelio.app.kalendarpl.db.KalendarDBHelper;
import sk.obdelio.app.kalendarpl.exportimport.ExportImportActivity;
import sk.obdelio.app.kalendarpl.notifications.MeninyNotificationAlarmHelper;
import sk.obdelio.app.kalendarpl.notifications.NotificationHelper;
import sk.obdelio.app.kalendarpl.notifications.UdalostNotificationAlarmHelper;
import sk.obdelio.app.kalendarpl.utils.AppUtils;
import sk.obdelio.app.kalendarpl.versionpro.GetProActivity;
import sk.obdelio.app.kalendarpl.versionpro.ProUtils;
import sk.obdelio.app.kalendarpl.versionpro.UpdateProWorker;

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
    /**
     * Makes sure the lifecycle callbacks are registered only once per process.
     */
    private static boolean activityTrackingStarted = false;

    /**
     * Request codes of the calendar permission asked before a day's events (the long-press on a
     * day, the day dialog's Edit) or the new-event form (the day dialog's New, the menu) open.
     */
    public static final int REQUEST_CODE_EDIT_EVENTS = 203;
    public static final int REQUEST_CODE_NEW_EVENT = 204;

    /**
     * The month pages of the live activity; notifyCalendarDataSetChanged redraws them.
     */
    private static SviatkyAPrazdninyFragmentPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private int themeId;

    private static final String CONTACTS_FRAGMENT_TAG = "contactsFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, and themeId is kept so onResume can tell
        // when it changed.
        themeId = ProUtils.getApplicationTheme(this);
        setTheme(themeId);
        // before super.onCreate, which brings back the pages of a recreated activity
        isProActive = ProUtils.isVersionPro(this);
        KalendarData.init();
        super.onCreate(savedInstanceState);
        // The static outlives the activity. The new instance starts with no dialog counted.
        showingDayDialog = false;
        startAppWork(this);
        if (getIntent() != null && getIntent().getBooleanExtra(UdalostNotificationAlarmHelper.EXTRA_NOTIFICATION_CLICKED, false)) {
            UdalostNotificationAlarmHelper.saveLastClickedOrDeleted(this);
        }

        setContentView(R.layout.activity_swipe);
        viewPager = findViewById(R.id.pager);
        // The static is pointed at the newest activity's adapter; onDestroy clears it only if it
        // still belongs to that activity.
        pagerAdapter = new SviatkyAPrazdninyFragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Only on a fresh start. On a restore, the pager keeps its page and the FragmentManager
        // brings back the contacts fragment, so only the pager is hidden.
        if (savedInstanceState == null) {
            showMonth(getIntent());
            showFragment(getIntent());
        } else if (getSupportFragmentManager().findFragmentByTag(CONTACTS_FRAGMENT_TAG) != null) {
            viewPager.setVisibility(View.GONE);
        }

        // The pro state is refreshed at most once a day.
        if (!UpdateProWorker.isUpdatedToday(this)) {
            WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.from(UpdateProWorker.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaced so that getIntent() returns the latest intent.
        setIntent(intent);
        showMonth(intent);
        showFragment(intent);
    }

    /**
     * show_fragment 1 (the birthday and name-day notifications) shows the contacts view and
     * records the notification as clicked today; otherwise the month pages are shown.
     */
    private void showFragment(Intent intent) {
        // A missing extra counts as 0, so any intent without show_fragment 1 takes an open
        // contacts view away.
        boolean showContacts = intent != null && intent.getIntExtra("show_fragment", 0) == 1;
        if (showContacts) {
            NotificationHelper.saveBirthdayNamedayNotificationLastClickedOrDeletedDate(this, false);
            MeninyNotificationAlarmHelper.saveLastClickedOrDeletedNotification(this, false);
        }
        showContactsView(showContacts);
    }

    /**
     * Puts the contacts view over the month pages, or takes it away.
     */
    private void showContactsView(boolean show) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment contacts = fragmentManager.findFragmentByTag(CONTACTS_FRAGMENT_TAG);
        if (show && contacts == null) {
            // commitNow, not commit, so the findFragmentByTag in onPrepareOptionsMenu after
            // invalidateOptionsMenu already sees the change.
            fragmentManager.beginTransaction().add(android.R.id.content, new ContactsListFragment(), CONTACTS_FRAGMENT_TAG).commitNow();
        } else if (!show && contacts != null) {
            fragmentManager.beginTransaction().remove(contacts).commitNow();
        }
        viewPager.setVisibility(show ? View.GONE : View.VISIBLE);
        invalidateOptionsMenu();
    }

    /**
     * Shows the month of the extras day, month (0-based) and year with show_fragment 0 (DST and
     * equinox notices), otherwise the current month; dates outside the calendar's months show its
     * first or last month.
     */
    private void showMonth(Intent intent) {
        Calendar today = Calendar.getInstance();
        int month = today.get(Calendar.MONTH);
        int year = today.get(Calendar.YEAR);
        // The extras carry a 0-based month, while zobrazitelneMesiace holds 1-based months, hence
        // month + 1 below.
        if (intent != null && intent.getIntExtra("show_fragment", 0) == 0 && intent.hasExtra("year")) {
            month = intent.getIntExtra("month", month);
            year = intent.getIntExtra("year", year);
        }

        // When no page matches, a year before kalendarRokZac shows the first page and any other
        // year shows the last one.
        int page = (year < KalendarData.kalendarRokZac) ? 0 : KalendarData.zobrazitelneMesiace.size() - 1;
        for (int i = 0; i < KalendarData.zobrazitelneMesiace.size(); i++) {
            MesiacRok mesiacRok = KalendarData.zobrazitelneMesiace.get(i);
            if (mesiacRok.mesiac == month + 1 && mesiacRok.rok == year) {
                page = i;
                break;
            }
        }
        viewPager.setCurrentItem(page, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the style was changed in the settings, or pro started or ended
        if (themeId != ProUtils.getApplicationTheme(this)) {
            // Returns at once; the new instance reads the theme and pro state again.
            recreate();
            return;
        }
        boolean pro = ProUtils.isVersionPro(this);
        // Each page clears eventDataChanged when it redraws, so the pages next to the shown one
        // would keep old events: all pages are rebuilt here.
        if (pro != isProActive || eventDataChanged) {
            isProActive = pro;
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Compared by isNewDate when the pages are shown again.
        lastShownDate = AppUtils.calendarToInt(Calendar.getInstance());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static only if no newer activity has set its own adapter.
        if (pagerAdapter == viewPager.getAdapter()) {
            pagerAdapter = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean contactsShown = getSupportFragmentManager().findFragmentByTag(CONTACTS_FRAGMENT_TAG) != null;
        menu.findItem(R.id.action_show_contacts).setVisible(!contactsShown);
        menu.findItem(R.id.action_show_calendar).setVisible(contactsShown);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_search_nameday) {
            startActivity(new Intent(this, SearchNamedayActivity.class));
            return true;
        } else if (itemId == R.id.action_export_import) {
            startActivity(new Intent(this, ExportImportActivity.class));
            return true;
        } else if (itemId == R.id.action_add_event) {
            Calendar today = Calendar.getInstance();
            // Stored before the checks, because when the permission has to be asked,
            // onRequestPermissionsResult reads the date from here.
            requestPermissionDay = today.get(Calendar.DAY_OF_MONTH);
            requestPermissionMonth = today.get(Calendar.MONTH);
            requestPermissionYear = today.get(Calendar.YEAR);
            // The storage check runs only when access is already granted; otherwise it runs after
            // the permission result.
            if (isCalendarAccessGrantedWithAlertDialog(this, REQUEST_CODE_NEW_EVENT) && isCalendarStorageEnabledWithAlertDialog(this)) {
                startForRequestedDay(NewEventActivity.class);
            }
            return true;
        } else if (itemId == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (itemId == R.id.action_about) {
            showAboutDialog();
            return true;
        } else if (itemId == R.id.action_show_contacts) {
            showContactsView(true);
            return true;
        } else if (itemId == R.id.action_show_calendar) {
            showContactsView(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Name and version; with pro the pro title and icon, without it a button to GetProActivity.
     */
    private void showAboutDialog() {
        View view = getLayoutInflater().inflate(isProActive ? R.layout.about_dialog_pro : R.layout.about_dialog, null);
        ((TextView) view.findViewById(R.id.aplikacia)).setText(isProActive ? ProUtils.getVersionProTitle(this) : getString(R.string.app_name));
        // Stays empty if the lookup fails.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //vlastny balik je vzdy najdeny
        }
        ((TextView) view.findViewById(R.id.verzia)).setText(getString(R.string.version) + " " + versionName);

        // Built with create() rather than show() so the button listener below can dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        if (!isProActive) {
            view.findViewById(R.id.version_pro).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    startActivity(new Intent(MainActivity.this, GetProActivity.class));
                }
            });
        }
        dialog.show();
    }

    /**
     * True when the calendar permissions are granted; otherwise explains why they are needed and
     * asks for them with requestCode (onRequestPermissionsResult goes on).
     */
    public boolean isCalendarAccessGrantedWithAlertDialog(Context context, final int requestCode) {
        if (isCalendarAccessGranted(context)) {
            return true;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.accessToCalendarNeeded)
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // The answer arrives in onRequestPermissionsResult with this requestCode.
                        requestPermissions(new String[]{android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR}, requestCode);
                    }
                })
                .show();
        // False also while the permission is being asked; the action goes on only in
        // onRequestPermissionsResult.
        return false;
    }

    /**
     * False, with a message, when the app's own calendar could not be created.
     */
    public boolean isCalendarStorageEnabledWithAlertDialog(Context context) {
        if (!calendarStorageDisabled) {
            return true;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.calendarStorageDisabledTitle)
                .setMessage(R.string.calendarStorageDisabledInfo)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are left to the super call.
        if (requestCode != REQUEST_CODE_EDIT_EVENTS && requestCode != REQUEST_CODE_NEW_EVENT) {
            return;
        }
        if (!isCalendarAccessGranted(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.accessToCalendarNotGranted)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        // the app's calendar is created now that the provider may be used
        checkIfCalendarAccessJustGrantedAndCreatePendingIntents(this, true);
        // Checked after the calendar is created, since its creation is what may set
        // calendarStorageDisabled.
        if (!isCalendarStorageEnabledWithAlertDialog(this)) {
            return;
        }
        startForRequestedDay(requestCode == REQUEST_CODE_EDIT_EVENTS ? EditEventsActivity.class : NewEventActivity.class);
    }

    private void startForRequestedDay(Class<?> activityClass) {
        Intent i = new Intent(this, activityClass);
        i.putExtra("day", requestPermissionDay);
        i.putExtra("month", requestPermissionMonth);
        i.putExtra("year", requestPermissionYear);
        startActivity(i);
    }

    /**
     * The app's start-up work: notification channels, the system data, the app's own calendar
     * and the main-calendar role (which sets the event reminder alarms).
     */
    static void startAppWork(Context context) {
        // Only the application context is used, so the statics, threads and callbacks set up from
        // here never hold an activity.
        Context appContext = context.getApplicationContext();
        startActivityTracking(appContext);

        AppUtils.createEventsNotificationChannel(appContext);
        AppUtils.createNamedaysNotificationChannel(appContext);
        AppUtils.createOtherNotificationsChannel(appContext);

        AppUtils.createSystemData(appContext);
        id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Runs on every start. The check below calls init again only when access has just been
        // granted.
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
        // A missing value counts as not granted, so the first call with access already granted
        // sets the alarms.
        boolean wasGranted = sp.getBoolean("calendar_access_granted", false);
        boolean granted = isCalendarAccessGranted(context);
        if (granted == wasGranted) {
            return;
        }
        // Both changes are stored. After a revoke only false is written, so a later grant sets the
        // alarms again.
        sp.edit().putBoolean("calendar_access_granted", granted).commit();
        if (!granted) {
            return;
        }
        new KalendarDBHelper(context).init();
        if (sp.getBoolean(MessengerService.IS_MAIN_CALENDAR, false)) {
            // Both calls in this class pass true.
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
        // Posted to the main looper so the dialog is shown on the main thread. resumedActivity is
        // read only when the post runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Activity activity = resumedActivity.get();
                // The activity in front may have gone, be finishing, or lack focus by then.
                if (activity == null || activity.isFinishing() || !activity.hasWindowFocus()) {
                    return;
                }
                if (!(activity instanceof MainActivity) && !(activity instanceof EditEventsActivity)) {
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
        // Also set when no activity is alive, so the pages redraw on the next resume.
        eventDataChanged = true;
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private static void startActivityTracking(Context appContext) {
        // Only an Application can register lifecycle callbacks; any other context does nothing
        // here.
        if (activityTrackingStarted || !(appContext instanceof Application)) {
            return;
        }
        activityTrackingStarted = true;
        ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                // A weak reference, so the static does not keep a destroyed activity alive.
                resumedActivity = new WeakReference<Activity>(activity);
            }

            public void onActivityPaused(Activity activity) {
                // Clears only if the paused activity is the one stored, so a newer activity that
                // resumed first stays stored.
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
