/*
 * Static helpers shared by the app's components. At their core is a main-calendar decision. Three
 * hard-coded sibling packages are probed, and when no other one with events support is installed,
 * or the messenger service reports no main calendar, this app stores is_main_calendar and
 * schedules all future event alarms on a background thread. The remaining helpers store the date
 * range and version in default preferences, check runtime permissions, create notification
 * channels on Android 8.0 and later, and encode dates as integers.
 */
package sk.obdelio.app.kalendarpl.utils;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import sk.obdelio.app.kalendarpl.AppConstants;
import sk.obdelio.app.kalendarpl.MessengerServiceConnector;
import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.data.DenMesiacRok;
import sk.obdelio.app.kalendarpl.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarpl.notifications.UdalostNotificationAlarmHelper;

public class AppUtils {

    public static final String TIMEZONE_GMT = "GMT";

    /**
     * Sibling packages with a lower versionCode are ignored when deciding whether this calendar is
     * the only one.
     */
    public static int MIN_APP_VERSION_WITH_EVENTS_TO_CHECK = 310;

    /**
     * These suffixes are appended to the app URI and a dot to form preference keys, e.g. appUri +
     * ".begintime".
     */
    public static String KALENDAR_SHARED_PREFERENCES_BEGIN_TIME_KEY = "begintime";
    public static String KALENDAR_SHARED_PREFERENCES_END_TIME_KEY = "endtime";
    public static String KALENDAR_SHARED_PREFERENCES_VERSION_KEY = "version";


    public static void createSystemData(Context context){
        Calendar mKalendarOd = Calendar.getInstance(TimeZone.getTimeZone(TIMEZONE_GMT));
        // Months are zero-based, so this is 1 February 2016, 00:00 GMT.
        mKalendarOd.set(2016, 1, 1, 0, 0, 0);
        // getInstance keeps the current milliseconds, which would otherwise end up in the stored
        // value.
        mKalendarOd.set(Calendar.MILLISECOND,0);

        Calendar mKalendarDo = Calendar.getInstance(TimeZone.getTimeZone(TIMEZONE_GMT));
        // Month 12 lies past December, and the lenient default Calendar rolls it over to 1 January
        // 2023, 00:00 GMT.
        mKalendarDo.set(2022, 12, 1, 0, 0, 0);
        mKalendarDo.set(Calendar.MILLISECOND,0);

        //KALENDAR_VERZIA
        int verzia = 0;
        // If the app's own package cannot be found, the version stays 0.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            verzia = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e){}


        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putLong(KalendarDataLanguageSpecific.getAppUri()+ "." + KALENDAR_SHARED_PREFERENCES_BEGIN_TIME_KEY,mKalendarOd.getTimeInMillis());
        sharedPreferencesEditor.putLong(KalendarDataLanguageSpecific.getAppUri()+ "." + KALENDAR_SHARED_PREFERENCES_END_TIME_KEY,mKalendarDo.getTimeInMillis());

        sharedPreferencesEditor.putInt(KalendarDataLanguageSpecific.getAppUri()+ "." + KALENDAR_SHARED_PREFERENCES_VERSION_KEY,verzia);
        // commit writes synchronously, so the values are stored by the time the method returns.
        sharedPreferencesEditor.commit();

    }

    /**
     * Starts from true and clears the flag when any sibling package, other than the one matching
     * this app's URI, is installed with a versionCode of at least
     * MIN_APP_VERSION_WITH_EVENTS_TO_CHECK. An absent package throws NameNotFoundException, which
     * is caught and leaves the flag unchanged.
     */
    public static boolean isThereOnlyOneCalendarWithEventsSimpleCheck(final Context context, boolean setMainIfNeeded){

        PackageManager packageManager = context.getPackageManager();

        boolean onlyOne = true;
        final String appUri = KalendarDataLanguageSpecific.getAppUri();


        if (!appUri.equals("sk.obdelio.app.kalendarcz")) {
            try {
                PackageInfo pInfo = packageManager.getPackageInfo("sk.obdelio.app.kalendarcz", 0);
                if (pInfo != null) {
                    int verzia = pInfo.versionCode;
                    if (verzia >= MIN_APP_VERSION_WITH_EVENTS_TO_CHECK) {
                        onlyOne = false;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {}
        }

        if (!appUri.equals("sk.obdelio.app.kalendarpl")) {
            try {
                PackageInfo pInfo = packageManager.getPackageInfo("sk.obdelio.app.kalendarpl", 0);
                if (pInfo != null) {
                    int verzia = pInfo.versionCode;
                    if (verzia >= MIN_APP_VERSION_WITH_EVENTS_TO_CHECK) {
                        onlyOne = false;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        if (!appUri.equals("sk.obdelio.app.kalendarsk")) {
            try {
                PackageInfo pInfo = packageManager.getPackageInfo("sk.obdelio.app.kalendarsk", 0);
                if (pInfo != null) {
                    int verzia = pInfo.versionCode;
                    if (verzia >= MIN_APP_VERSION_WITH_EVENTS_TO_CHECK) {
                        onlyOne = false;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        // The flag and the alarms are set on a separate thread, so the returned value does not
        // wait for them. Once the stored flag is true, this path no longer schedules alarms.
        if (onlyOne && setMainIfNeeded) {
            new Thread(new Runnable() {
                public void run()
                {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    if (!settings.getBoolean("is_main_calendar", false)) {
                        UdalostNotificationAlarmHelper.setAllFutureAlarms(context);

                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("is_main_calendar", true);
                        editor.commit();
                    }
                }
            }).start();
        }


        return onlyOne;
    }

    /**
     * When this is the only calendar, it claims the main role once, guarded by the stored flag.
     * Otherwise it asks the messenger service: the services are bound first, then a background
     * thread waits for the main-calendar answer, claims the role if none is reported, and finally
     * unbinds. That branch does not read the stored flag, so alarms are scheduled each time no
     * main calendar is reported.
     */
    public static void setThisCalendarAsMainIfNeeded(final Context context){
        boolean onlyOne = AppUtils.isThereOnlyOneCalendarWithEventsSimpleCheck(context, false);

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        if (onlyOne) {
            if (!settings.getBoolean("is_main_calendar", false)) {
                new Thread(new Runnable() {
                    public void run() {
                        UdalostNotificationAlarmHelper.setAllFutureAlarms(context);

                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("is_main_calendar", true);
                        editor.commit();
                    }
                }).start();
            }
        } else {
            final MessengerServiceConnector connector = new MessengerServiceConnector(context, true);
            connector.doBindServices();

            // MAINCally treba vyhladat informaciu o nastaveni master kalendara z Messenger service
            new Thread(new Runnable() {
                public void run()
                {
                    // Blocks only this worker thread, not the caller, until the services are bound
                    // and the main-calendar answer has arrived.
                    connector.waitForBoundServicesAndMainCalendarInfo();
                    if (connector.getMainCalendar() == null) {

                        UdalostNotificationAlarmHelper.setAllFutureAlarms(context);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("is_main_calendar", true);
                        editor.commit();
                    }
                    connector.doUnbindServices();
                }
            }).start();
        }
    }

    /**
     * Synchronous variant. When this is the only calendar, it stores the flag as true and returns
     * true without scheduling alarms. Otherwise it returns the stored flag, which is false if
     * never set.
     */
    public static boolean setThisCalendarAsMainIfNeededSimple(final Context context){
        boolean onlyOne = AppUtils.isThereOnlyOneCalendarWithEventsSimpleCheck(context, false);
        final boolean mainCal;

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        if (onlyOne) {
            mainCal = true;
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("is_main_calendar", true);
            editor.commit();
        } else {
            mainCal = settings.getBoolean("is_main_calendar", false);
        }

        return mainCal;
    }

    /**
     * A null permission throws IllegalArgumentException. A RuntimeException raised by the check is
     * caught, and the method then reports PERMISSION_GRANTED.
     */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        int ret = PackageManager.PERMISSION_GRANTED;
        try {
            ret = ContextCompat.checkSelfPermission(context, permission);
        } catch (RuntimeException e) {
        }
        return ret;
    }

    /**
     * Calendar access means both READ_CALENDAR and WRITE_CALENDAR are granted.
     */
    public static boolean isCalendarAccessGranted(Context context) {
        return (checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) &&
                (checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isContactsAccessGranted(Context context) {
        return checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Writes a String into the default preferences; apply() stores it asynchronously.
     */
    public static void savePreference(Context context, String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Short message for the user; must be called on the UI thread.
     */
    public static void showToastOrSnackbar(Activity activity, int stringResId) {
        // Does nothing when the activity is null or finishing.
        if (activity == null || activity.isFinishing()) return;
        Toast.makeText(activity, stringResId, Toast.LENGTH_LONG).show();
    }

    /**
     * The month is zero-based, as returned by Calendar.MONTH.
     */
    public static DenMesiacRok getToday(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int den = calendar.get(Calendar.DAY_OF_MONTH);
        int mesiac = calendar.get(Calendar.MONTH);
        int rok = calendar.get(Calendar.YEAR);

        return new DenMesiacRok(den, mesiac, rok);
    }

    /**
     * Runs only on API 26 and later, where notification channels exist; on older versions the
     * method does nothing.
     */
    public static void createEventsNotificationChannel(Context context){
        // Create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.app_name) + " - " + context.getString(R.string.upozornenia_udalosti);
            // IMPORTANCE_HIGH lets notifications on this channel appear as heads-up alerts.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(AppConstants.EVENTS_NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    public static void createNamedaysNotificationChannel(Context context){
        // Create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.app_name) + " - " + context.getString(R.string.upozornenia_meniny);
            // With low importance, notifications on this channel make no sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(AppConstants.NAMEDAYS_NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }


    public static void createOtherNotificationsChannel(Context context){
        // Create notification channel (DST and equinox/solstice notices)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.app_name) + " - " + context.getString(R.string.upozornenia_ine);
            // Default importance plays a sound but shows no heads-up alert; vibration and light
            // settings are left untouched.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(AppConstants.OTHER_NOTIFICATIONS_NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Packs a date as rok*10000 + mesiac*100 + den with a zero-based month, so a larger value
     * always means a later date. Example: 5 March 2021 has month 2 and gives 5 + 200 + 20210000 =
     * 20210205.
     */
    public static int calendarToInt(Calendar calendar){
        int den = calendar.get(Calendar.DAY_OF_MONTH);
        int mesiac = calendar.get(Calendar.MONTH);
        int rok = calendar.get(Calendar.YEAR);

        return den + mesiac * 100 + rok * 10000;
    }


}
