/*
 * Builds the app's settings screen: the activity hosts one SettingsFragment, and the fragment's
 * onSharedPreferenceChanged turns each preference change into a follow-up action such as a
 * permission request, a location lookup, a widget update or a calendar refresh. Picking an own
 * location for sunrise and sunset is a round trip across both classes. The fragment asks for
 * permission or a fix, and the activity receives the permission and settings-resolution results.
 * The timeout checks then test whether coordinates arrived, and either setOwnLocation finishes the
 * lookup or setBackLocationPref undoes the choice. Static fields (the last confirmed location
 * choice, received coordinates, the progress dialog, the timeout runnables and the service
 * connector) are shared by the activity, the fragment and outside callers, so they outlive a
 * single activity instance. Static helpers resolve the event ringtone and switch all
 * notification-related settings on or off together.
 */
package sk.obdelio.app.kalendarpl;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import sk.obdelio.app.kalendarpl.contactslist.ui.ContactsListFragment;
import sk.obdelio.app.kalendarpl.dailytasks.DailyTasksUtils;
import sk.obdelio.app.kalendarpl.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarpl.utils.AppUtils;
import sk.obdelio.app.kalendarpl.utils.LocationProvider;
import sk.obdelio.app.kalendarpl.utils.MyCoordinates;
import sk.obdelio.app.kalendarpl.versionpro.ProUtils;
import sk.obdelio.app.kalendarpl.widget.WidgetConstants;
import sk.obdelio.app.kalendarpl.widget.WidgetUpdater;

/**
 * Hosts the settings fragment and receives results that the platform delivers to activities
 * (permissions, settings resolution). The fragment calls back into it through the `activity`
 * field, and other code calls in through the public location methods.
 */
public class SettingsActivity extends AppCompatActivity {

    private final static String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Request code used by initiateGettingOfOwnLocation when it asks for location permission, and
     * matched in onRequestPermissionsResult to continue or undo the lookup.
     */
    public final static int PERMISSIONS_REQUEST_LOCATION = 200;
    /**
     * Each POST_NOTIFICATIONS request code names the setting that caused the request. On denial,
     * onRequestPermissionsResult uses the code to switch off only that one setting. 2007 plays the
     * same role for the calendar-access request behind calendar synchronization.
     */
    static final int PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_MENINY_NOTIFICATIONS = 2001;
    static final int PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_NARODENINY_NOTIFICATIONS = 2002;
    static final int PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_SOLSTICE_EQUINOX = 2003;
    static final int PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_SUMMER_TIME = 2004;
    static final int PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_MISSED_EVENTS = 2005;
    static final int PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_CALENDAR_FOR_NOTIFICATION = 2006;
    static final int PERMISSIONS_REQUEST_CALENDAR_ACCESS_SETTINGS_ACTIVITY_CALENDAR_SYNCHRONIZATION = 2007;

    /**
     * The last confirmed location choice, "standard" or "own". A user's new pick is not copied
     * here until it succeeds (setOwnLocation or setDefaultLocationInPreferences).
     * setBackLocationPref restores the list from it after a failure, and onDestroy writes it back
     * as the stored location choice.
     */
    private volatile static String prefLocationOldValue;
    /**
     * Timeout checks for the two ways of getting a location. Each check nulls its own field when
     * it runs, and onDestroy and setOwnLocation hand any runnable still held here to
     * removeCallbacks.
     */
    public static volatile Runnable checkIfApplicationGotGpsInfoRunnable;
    public static volatile Runnable checkIfApplicationGotInfoFromLocationServicesRunnable;
    /**
     * Set by tryToFindAddress as soon as a fix arrives, before any address lookup. A non-null
     * value at timeout lets the check finish with coordinates only instead of reporting failure.
     */
    public static volatile MyCoordinates receivedCoordinates;
    /**
     * Static so the timeout checks and onRestart can see it across instances. A non-null, showing
     * dialog is how the code tells that a location lookup is still pending.
     */
    private static volatile Dialog progressDialog = null;
    /**
     * Replaced with a new instance by initiateGettingOfOwnLocation on every lookup. Null until the
     * first lookup, which onDestroy and the timeout checks allow for.
     */
    public LocationProvider locationProvider;

    /**
     * Preference keys shared by findPreference lookups and direct SharedPreferences reads and
     * writes. A key renamed here must also be renamed in the preference XML resources, or
     * findPreference returns null and the casts that follow fail.
     */
    public static final String MENINY_POUZI_PREZYVKY = "meniny_pouzi_prezyvky";
    public static final String MENINY_IGNORUJ_DIAKRITIKU = "meniny_ignoruj_diakritiku";
    public static final String NARODENINY_NOTIFICATIONS = "narodeniny_notifications";
    public static final String MENINY_NOTIFICATIONS = "meniny_notifications";
    public static final String SOLSTICE_EQUINOX = "solstice_equinox";
    public static final String SUMMER_TIME = "summer_time";
    public static final String MISSED_EVENTS = "missed_events";
    /**
     * Stored values of the MISSED_EVENTS list. "none" means no missed-event notifications, so it
     * is the value written when notification permission is missing or denied.
     */
    public static final String MISSED_EVENTS_NONE = "none";
    public static final String MISSED_EVENTS_1_DAY = "1_day";
    public static final String MISSED_EVENTS_2_WEEKS = "2_weeks";
    public static final String DAILY_WIDGET_STYLE = "daily_widget_style";
    public static final String CALENDAR_STYLE = "calendar_style";
    /**
     * Remember the calendar style last chosen in each edition. Both are written in
     * onSharedPreferenceChanged before the activity is recreated.
     */
    public static final String CALENDAR_STYLE_BASIC_LAST_SELECTED = "calendar_style_basic_last_selected";
    public static final String CALENDAR_STYLE_PRO_LAST_SELECTED = "calendar_style_pro_last_selected";
    public static final String SHOW_VACATION = "show_vacation";
    public static final String CALENDAR_SYNCHRONIZATION = "calendar_synchronization";
    public static final String CALENDAR_FOR_NOTIFICATION = "calendar_for_notification";
    public static final String SYNCHRONIZATION_ACCOUNT = "synchronization_account";
    public static final String WEEK_NUMBERING = "week_numbering";
    public static final String EVENT_SOUND = "event_sound";

    public static final String SHOW_SUNRISE_SUNSET = "show_sunrise_sunset";
    public static final String GET_OWN_LOCATION = "get_own_location";
    /**
     * Values of the location list. LAST_VALID_LOCATION holds whichever of the two last produced
     * stored coordinates; when it says "standard" while the list shows something else, the list is
     * reset on create and restart.
     */
    public static final String SUNRISE_SUNSET_LOCATION_STANDARD = "standard";
    public static final String SUNRISE_SUNSET_LOCATION_OWN = "own";
    public static final String SUNRISE_SUNSET_LOCATION = "sunrise_sunset_location";
    public static final String LAST_VALID_LOCATION = "last_valid_location";

    /**
     * Found by tag or created in onCreate, and cleared in onDestroy. Result handlers dereference
     * it, so they assume the activity has not been destroyed.
     */
    SettingsFragment settingsFragment = null;
    /**
     * Static service connector created and bound in the fragment's onCreate, unbound and nulled in
     * its onDestroy. The change handler uses it to store the calendar chosen for notifications.
     */
    private static MessengerServiceConnector connector = null;
    /**
     * Defaults to true until the calendar-for-notification choice first points at this app's own
     * calendar. While true, that choice does not trigger a notification-permission prompt.
     */
    static final String SETTINGS_ACTIVITY_FIRST_TIME_STARTED = "settings_activity_first_time_started";


    /**
     * After recreation, for example on rotation, the platform restores the fragment under its tag.
     * Looking it up first avoids stacking a second fragment over android.R.id.content, so a new
     * one is added and the title set only on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag("settingsFragment");
        if(settingsFragment == null) {
            Log.d(TAG,"in onCreate() - settingsFragment set");
            settingsFragment = new SettingsFragment();
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, settingsFragment, "settingsFragment")
                    .commit();
            setTitle(getResources().getString(R.string.action_settings));
        }
    }

    /**
     * Returning to the screen re-syncs prefLocationOldValue with the list. This is skipped while a
     * progress dialog exists, because a pending lookup will set the value itself.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG,"in onRestart");
        if((settingsFragment != null) && (progressDialog == null)) {
            Log.d(TAG,"in onRestart -> settingsFragment != null");
            ListPreference prefLocation = (ListPreference)settingsFragment.findPreference(SUNRISE_SUNSET_LOCATION);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String lastValidLocation = sharedPreferences.getString(SettingsActivity.LAST_VALID_LOCATION, SettingsActivity.SUNRISE_SUNSET_LOCATION_STANDARD);
            Log.d(TAG,"in onRestart -> lastValidLocation="+lastValidLocation+", prefLocation.getValue()="+prefLocation.getValue());
            // Same rule as the fragment's onCreate. If the user picked "own" but no own location
            // was ever stored (LAST_VALID_LOCATION still "standard"), the list goes back to
            // "standard". Between onPause and onResume the fragment's change listener is
            // unregistered, so this setValue does not start setStandardLocation.
            if(SUNRISE_SUNSET_LOCATION_STANDARD.equals(lastValidLocation)  &&  (!SUNRISE_SUNSET_LOCATION_STANDARD.equals(prefLocation.getValue()))) {
                prefLocation.setValue(SUNRISE_SUNSET_LOCATION_STANDARD);
                prefLocationOldValue = SUNRISE_SUNSET_LOCATION_STANDARD;
                Log.d(TAG,"in onRestart => resetting prefLocationOldValue back to SUNRISE_SUNSET_LOCATION_STANDARD");
            } else {
                prefLocationOldValue = prefLocation.getValue();
                Log.d(TAG,"in onRestart => setting prefLocationOldValue="+prefLocationOldValue);
            }
        }
    }

    /**
     * Runs on rotation as well as on finish. It stops location work, clears pending timeouts and
     * writes prefLocationOldValue as the stored choice. Example: the user picks "own" and rotates
     * before the fix arrives, so the stored value reverts to "standard".
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "in onDestroy (activity) - called also when screen was rotated");

        if(locationProvider != null) locationProvider.stopLocationUpdates();

        final Handler mProviderHandler = new Handler(Looper.getMainLooper());
        // Each timeout runnable still held is handed to removeCallbacks, because the checks it
        // would run use this activity's dialogs and fragment.
        if(checkIfApplicationGotGpsInfoRunnable != null) mProviderHandler.removeCallbacks(checkIfApplicationGotGpsInfoRunnable);
        if(checkIfApplicationGotInfoFromLocationServicesRunnable != null) mProviderHandler.removeCallbacks(checkIfApplicationGotInfoFromLocationServicesRunnable);

        Log.d(TAG, "onDestroy() saving SUNRISE_SUNSET_LOCATION=" + prefLocationOldValue);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putString(SUNRISE_SUNSET_LOCATION, prefLocationOldValue);
        // commit writes synchronously, so the reverted value is on disk before the new instance's
        // fragment reads it in onCreate.
        edit.commit();

        // Dismissing here also nulls the static dialog, so a later onRestart or timeout check does
        // not treat a lookup from this destroyed instance as pending.
        dismissProgressDialog();

        settingsFragment = null;
    }

    /**
     * Only the location-settings resolution is handled. The add-account screen started from
     * showCreateAccountDialog has no follow-up here, and result codes other than OK and CANCELED
     * are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case LocationProvider.REQUEST_LOCATION_CHECK_SETTINGS: // location settings resolution
            {
                if (resultCode == RESULT_OK) {
                    Log.e(TAG,"User agreed to make required location settings changes.");
                    // The user turned on the required location settings, so the lookup is started
                    // again through the existing provider.
                    locationProvider.getAndStoreCurrentLocation(getApplicationContext());
                }
                else if (resultCode == RESULT_CANCELED) {
                    Log.e(TAG, "User chose not to make required location settings changes.");
                    // The choice is undone before the dialog is shown, so the list already shows
                    // the old value behind the dialog.
                    settingsFragment.setBackLocationPref();

                    AlertDialog.Builder alertDialogBuilder =
                            new AlertDialog.Builder(this).setTitle(R.string.location_services_not_turned_on_title)
                                    .setMessage(getApplicationContext().getResources().getString(R.string.location_services_not_turned_on_message))
                                    .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new
                                            DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface,

                                                                    int i) {
                                                }
                                            });

                    // Create the AlertDialog object and show it
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // Touching outside does not close the dialog; the back key still can, and
                    // either way nothing further happens.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            }
            break;
        }
    }

    /**
     * Public entry point for location code that cannot open the settings-resolution screen. The
     * location choice is reverted first, then the user is told that location services could not be
     * turned on.
     */
    public void showNotAbleToStartLocationSettingsDialog()
    {
        Log.d("OWN_LOCATION", "in showNotAbleToStartLocationSettingsDialog => calling setBackLocationPref()");
        settingsFragment.setBackLocationPref();

        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this).setTitle(R.string.turning_on_location_services_not_successful_title)
                        .setMessage(getApplicationContext().getResources().getString(R.string.turning_on_location_services_not_successful_message))
                        .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface,

                                                        int i) {
                                    }
                                });

        // Create the AlertDialog object and show it
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Same pattern for location services that are not available: revert the choice, then explain
     * with a dialog that the user must acknowledge.
     */
    public void showGoogleServicesNotAvailableDialog()
    {
        Log.d("OWN_LOCATION", "in showGoogleServicesNotAvailableDialog => calling setBackLocationPref()");
        settingsFragment.setBackLocationPref();

        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this).setTitle(R.string.google_services_not_available_title)
                        .setMessage(getApplicationContext().getResources().getString(R.string.google_services_not_available_message))
                        .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface,

                                                        int i) {
                                    }
                                });

        // Create the AlertDialog object and show it
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Timeout check for the listener-based lookup. The runnable field is nulled first because this
     * runnable has now run and nothing needs to remove it.
     */
    public void checkIfApplicationGotGpsInfo()
    {
        checkIfApplicationGotGpsInfoRunnable = null;

        // The condition reduces to "the progress dialog exists and is showing". If setOwnLocation
        // or onDestroy already dismissed it, the lookup is over and the check does nothing.
        if((progressDialog != null) && ((progressDialog == null) || (progressDialog != null) && (progressDialog.isShowing())))
        {
            if(locationProvider != null) {
                locationProvider.stopLocationListener();
            }

            Log.d(TAG, "checkIfApplicationGotGpsInfo() - before setting own location");

            // A fix may have arrived while the address lookup is still running. In that case the
            // lookup finishes with coordinates only instead of failing, and setOwnLocation
            // dismisses the dialog.
            if((receivedCoordinates != null) && (getSettingsFragment() != null)) {
                Log.d(TAG, "checkIfApplicationGotGpsInfo() - calling setOwnLocation");
                getSettingsFragment().setOwnLocation(receivedCoordinates, null);
            }
            else {
                // With no fix, the pending-lookup marker is cleared, the list is restored to the
                // last confirmed choice if the fragment still exists, and a GPS-unavailable
                // message is shown.
                dismissProgressDialog();
                Log.d(TAG, "in checkIfApplicationGotGpsInfo => settingsFragment=" + settingsFragment);
                if (settingsFragment != null) {
                    Log.d(TAG, "in checkIfApplicationGotGpsInfo => calling setBackLocationPref()");
                    settingsFragment.setBackLocationPref();
                }

                AlertDialog.Builder alertDialogBuilder =
                        new AlertDialog.Builder(this).setTitle(R.string.gps_not_available_title)
                                .setMessage(getApplicationContext().getResources().getString(R.string.gps_not_available_message))
                                .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface,

                                                                int i) {
                                            }
                                        });

                // Create the AlertDialog object and show it
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        }
        else
        {
            Log.d(TAG, "checkIfApplicationGotGpsInfo() progressDialog == null || (progressDialog != null && !progressDialog.isShowing())");
        }
    }

    /**
     * Timeout check for the lookup through location services. It has the same structure as
     * checkIfApplicationGotGpsInfo, but stops the location callback and shows the
     * location-services timeout message.
     */
    public void checkIfApplicationGotInfoFromLocationServices()
    {
        checkIfApplicationGotInfoFromLocationServicesRunnable = null;

        if((progressDialog != null) && ((progressDialog == null) || (progressDialog != null) && (progressDialog.isShowing()))) {

            if(locationProvider != null) {
                // The callback is stopped before the result is decided, so a late fix cannot call
                // back after this check has reported failure.
                locationProvider.stopLocationCallback();
            }

            Log.d(TAG, "checkIfApplicationGotInfoFromLocationServices() - before setting own location (only coordinates)");

            if((receivedCoordinates != null) && (getSettingsFragment() != null)) {
                Log.d(TAG, "checkIfApplicationGotInfoFromLocationServices() - calling setOwnLocation (only coordinates)");
                getSettingsFragment().setOwnLocation(receivedCoordinates, null);
            }
            else {  // if location was obtained in time then receivedCoordinates is not null; if not, null
                dismissProgressDialog();
                Log.d(TAG, "in checkIfApplicationGotInfoFromLocationServices => settingsFragment=" + settingsFragment);
                if (settingsFragment != null) {
                    Log.d(TAG, "in checkIfApplicationGotInfoFromLocationServices => calling setBackLocationPref()");
                    settingsFragment.setBackLocationPref();
                }

                AlertDialog.Builder alertDialogBuilder =
                        new AlertDialog.Builder(this).setTitle(R.string.google_services_timeout_title)
                                .setMessage(getApplicationContext().getResources().getString(R.string.google_services_timeout_message))
                                .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface,

                                                                int i) {
                                            }
                                        });

                // Create the AlertDialog object and show it
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        }
        else {
            Log.d(TAG, "checkIfApplicationGotInfoFromLocationServices() progressDialog == null || (progressDialog != null && !progressDialog.isShowing())");
        }
    }

    /**
     * Continues whichever request the code names: the location lookup, one of the notification
     * settings, or calendar synchronization. An unknown code is left to the superclass call above.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // An empty grantResults array, which happens when the request is cancelled, is treated
            // as a denial.
            case PERMISSIONS_REQUEST_LOCATION:
                // Only grantResults[0] is checked, which is ACCESS_COARSE_LOCATION, the first
                // entry in the array requested by initiateGettingOfOwnLocation.
                Log.i(TAG, "in onRequestPermissionsResult(): case PERMISSIONS_REQUEST_LOCATION:"); // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "in onRequestPermissionsResult(): PERMISSION_GRANTED");

                    // instantaneous location update
                    locationProvider.getAndStoreCurrentLocation(getApplicationContext());

                } else {
                    // permission denied: restore the previous location setting
                    Log.i(TAG, "in onRequestPermissionsResult(): not PERMISSION_GRANTED");
                    // With the permission denied, the list is reverted to prefLocationOldValue,
                    // and a dialog explains that location access was refused.
                    settingsFragment.setBackLocationPref();

                    AlertDialog.Builder alertDialogBuilder =
                            new AlertDialog.Builder(this).setTitle(R.string.access_to_location_denied_title)
                                    .setMessage(getApplicationContext().getResources().getString(R.string.access_to_location_denied_message))
                                    .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new
                                            DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface,

                                                                    int i) {
                                                }
                                            });

                    // Create the AlertDialog object and show it
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }

                return;

            // All six notification codes share one handler. Granting affects the related settings
            // as a group, because the permission covers the whole app, but denial switches off
            // only the setting whose code is given.
            case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_MENINY_NOTIFICATIONS:
            case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_NARODENINY_NOTIFICATIONS:
            case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_SOLSTICE_EQUINOX:
            case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_SUMMER_TIME:
            case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_MISSED_EVENTS:
            case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_CALENDAR_FOR_NOTIFICATION:
                CheckBoxPreference menyNotificationsPref = (CheckBoxPreference) settingsFragment.findPreference(MENINY_NOTIFICATIONS);
                CheckBoxPreference narodeninyNotificationsPref = (CheckBoxPreference) settingsFragment.findPreference(NARODENINY_NOTIFICATIONS);
                CheckBoxPreference solsticeEquinoxPref = (CheckBoxPreference) settingsFragment.findPreference(SOLSTICE_EQUINOX);
                CheckBoxPreference summerTimePref = (CheckBoxPreference) settingsFragment.findPreference(SUMMER_TIME);
                ListPreference missedEventsPref = (ListPreference) settingsFragment.findPreference(MISSED_EVENTS);
                ListPreference calendarForNotificationPref = (ListPreference) settingsFragment.findPreference(CALENDAR_FOR_NOTIFICATION);
                CharSequence[]  calendarForNotificationPrefEntryValues = calendarForNotificationPref.getEntryValues();
                // otherCalendarFound is false when the list is empty or holds only this app's own
                // value. Example: values [own] gives false, and values [own, other] gives true.
                boolean otherCalendarFound = true;
                if((calendarForNotificationPrefEntryValues.length == 0) || ((calendarForNotificationPrefEntryValues.length == 1) && (KalendarDataLanguageSpecific.getAppUri().equals(calendarForNotificationPrefEntryValues[0]))))  { // lebo je len moja
                    otherCalendarFound = false;
                }

                // On grant, missed events go to "1_day" unless that setting made the request
                // itself, because the user's own choice is then already stored. The
                // calendar-for-notification summary is redrawn without the warning text when this
                // app's calendar is the selected one.
                if((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    if((missedEventsPref != null) && (requestCode != PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_MISSED_EVENTS))
                    {
                        missedEventsPref.setValue(MISSED_EVENTS_1_DAY);
                        missedEventsPref.setSummary(missedEventsPref.getEntry() + getResources().getString(R.string.missed_events_time_period_label_explanation));
                    }

                    if((calendarForNotificationPref != null) && (requestCode != PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_CALENDAR_FOR_NOTIFICATION))
                    {
                        if(otherCalendarFound && KalendarDataLanguageSpecific.getAppUri().equals(calendarForNotificationPref.getValue()))
                            calendarForNotificationPref.setSummary(getResources().getString(R.string.paralelna_instalacia_posielat_upozornenie_summary) + " " + calendarForNotificationPref.getEntry());
                    }

                    return;
                }

                // On denial, the setting behind the request is switched off. For missed events
                // that means "none". Calendar for notification cannot be switched off, so instead
                // its summary gains the warning when this app's calendar is chosen.
                switch(requestCode)
                {
                    case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_MENINY_NOTIFICATIONS:
                        menyNotificationsPref.setChecked(false);
                        break;
                    case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_NARODENINY_NOTIFICATIONS:
                        narodeninyNotificationsPref.setChecked(false);
                        break;
                    case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_SOLSTICE_EQUINOX:
                        solsticeEquinoxPref.setChecked(false);
                        break;
                    case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_SUMMER_TIME:
                        summerTimePref.setChecked(false);
                        break;
                    case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_MISSED_EVENTS:
                        missedEventsPref.setValue(MISSED_EVENTS_NONE);
                        missedEventsPref.setSummary(missedEventsPref.getEntry() + getResources().getString(R.string.missed_events_time_period_label_explanation));
                        break;
                    case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_CALENDAR_FOR_NOTIFICATION:
                    {
                        if (otherCalendarFound)
                        {
                            String summary = getResources().getString(R.string.paralelna_instalacia_posielat_upozornenie_summary) + " " + calendarForNotificationPref.getEntry();
                            if (KalendarDataLanguageSpecific.getAppUri().equals(calendarForNotificationPref.getValue()))
                                summary += " " + getResources().getString(R.string.paralelna_instalacia_posielat_upozornenie_summary_warning);
                            calendarForNotificationPref.setSummary(summary);
                        }
                        break;
                    }
                }

                return;

            case PERMISSIONS_REQUEST_CALENDAR_ACCESS_SETTINGS_ACTIVITY_CALENDAR_SYNCHRONIZATION:
                // Synchronization goes on only with calendar access; without it the setting is
                // switched off again.
                if (AppUtils.isCalendarAccessGranted(this)) settingsFragment.executeCalendarSynchronization();
                else ((CheckBoxPreference) settingsFragment.findPreference(CALENDAR_SYNCHRONIZATION)).setChecked(false);
                return;
        }
    }

    /**
     * Called only after synchronization was switched on with calendar access present. The plain
     * "on" summary is restored first, and the account is appended to it once the user picks one.
     */
    private void selectAccount() {

        Context context = getApplicationContext();
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();
        CheckBoxPreference calendarSynchronizationPref = (CheckBoxPreference) settingsFragment.findPreference(CALENDAR_SYNCHRONIZATION);
        calendarSynchronizationPref.setSummaryOn(R.string.calendar_synchronization_summary_on);

        // No accounts means nothing to synchronize with, so the checkbox is turned off again
        // before the user is pointed to account creation.
        if(accounts.length == 0) {
            calendarSynchronizationPref.setChecked(false);
            showCreateAccountDialog();
        }
        else
        {
            showSelectAccountDialog(accounts);
        }

    }

    /**
     * Account names become radio buttons whose view ids equal their index, so the checked id
     * indexes appliedAccounts directly. Example: tapping the third of accounts [a, b, c] gives
     * checkedId 2, which is account c.
     */
    private void showSelectAccountDialog(Account[] accounts) {

        // A one-element array lets the lambdas below write the selection. It starts at 0 to match
        // the first button, which toggle() checks before any listener is attached.
        final int[] selectedAccountNumber = {0};
        String[] appliedAccounts = new String[accounts.length];
        for (int i=0; i < accounts.length; i++) {
            appliedAccounts[i] = accounts[i].name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.select_account_dialog, null);
        builder.setView(dialogLayout);

        TextView dialogText2 = dialogLayout.findViewById(R.id.dialog_text_2);
        // With a single account the dialog asks the user to confirm it; with several it asks the
        // user to choose one.
        if(accounts.length == 1) dialogText2.setText(R.string.select_account_dialog_text_confirm);
        else dialogText2.setText(R.string.select_account_dialog_text_select);

        RadioGroup radioGroup = dialogLayout.findViewById(R.id.radio_group);
        for(int i=0; i<appliedAccounts.length; i++) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(appliedAccounts[i]);
            radioButton.setId(i);
            radioGroup.addView(radioButton);

            if(i == 0) radioButton.toggle();
        }
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            selectedAccountNumber[0] = checkedId;
        });

        builder.setTitle(R.string.create_or_select_account_dialog_title)
                .setPositiveButton(R.string.ok,
                        (dialog, id) -> {
                            // The chosen name is committed under SYNCHRONIZATION_ACCOUNT, shown in
                            // brackets in the "on" summary, and the calendar views are told to
                            // refresh.
                            String selectedAccount = appliedAccounts[selectedAccountNumber[0]];
                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor edit = sharedPrefs.edit();
                            edit.putString(SYNCHRONIZATION_ACCOUNT, selectedAccount);
                            edit.commit();

                            CheckBoxPreference calendarSynchronizationPref = (CheckBoxPreference) settingsFragment.findPreference(CALENDAR_SYNCHRONIZATION);
                            calendarSynchronizationPref.setSummaryOn(getApplicationContext().getString(R.string.calendar_synchronization_summary_on) + " [" + selectedAccount + "]");

                            settingsFragment.notifyCalendarDataSetChanged();
                        })
                .setNegativeButton(
                        R.string.select_account_dialog_negative_button_text,
                        (dialog, id) -> {
                            // Declining the account turns synchronization back off in the checkbox
                            // and its stored value.
                            CheckBoxPreference calendarSynchronizationPref = (CheckBoxPreference) settingsFragment.findPreference(CALENDAR_SYNCHRONIZATION);
                            calendarSynchronizationPref.setChecked(false);
                            dialog.dismiss();
                        });

        builder.create().show();
    }

    /**
     * Neither touching outside nor the back key closes this dialog. Its only button opens the
     * system add-account screen, and the user then has to switch synchronization on again.
     */
    private void showCreateAccountDialog() {

        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this).setTitle(R.string.create_or_select_account_dialog_title)
                        .setMessage(R.string.create_account_dialog_text)
                        .setPositiveButton(getResources().getString(R.string.ok), new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface,

                                                        int i) {
                                        Intent accountsIntent = new Intent(Settings.ACTION_ADD_ACCOUNT);
                                        startActivityForResult(accountsIntent, 0);
                                    }
                                });

        // Create the AlertDialog object and show it
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * The preference screen itself. The `activity` field is set in onCreate and nulled in
     * onDestroy. Callers such as tryToFindAddress check it for null because timeouts and geocoder
     * results can arrive after the fragment is gone.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        Bundle savedInstanceState = null;
        SettingsActivity activity = null;

        @Override
        public void onDestroy() {
            super.onDestroy();

            // The static connector is unbound and cleared, so the next onCreate binds fresh
            // services rather than reusing a dropped binding.
            if (connector != null) {
                connector.doUnbindServices();
                connector = null;
            }

            activity = null;
        }


        /**
         * Order matters. The edition theme and preference XML come first, because every later
         * findPreference depends on the loaded XML. Then come the location state, summaries and
         * the notification-permission gate, and last the service binding that fills the calendar
         * list asynchronously.
         */
        @Override
public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            this.savedInstanceState = savedInstanceState;
            Context context = getActivity().getApplicationContext();
            activity = (SettingsActivity) getActivity();

            activity.setTheme(ProUtils.getApplicationTheme(activity.getApplicationContext()));

            if (ProUtils.isVersionPro(activity.getApplicationContext()))
            {
                // The pro XML carries the event-sound category and the daily-widget-style list,
                // which are looked up only on the pro paths below.
                addPreferencesFromResource(R.xml.app_preferences_pro_v26);

                PreferenceCategory category = (PreferenceCategory) findPreference("event_sound_category");
                Preference prefEventSound = findPreference(SettingsActivity.EVENT_SOUND);

                //Case when Xiaomi device
                if (Build.MANUFACTURER.toLowerCase().equals("xiaomi")) {
                    category.setTitle(R.string.preference_category_udalosti_title_xiaomi);
                    prefEventSound.setTitle(R.string.nastavenia_upozorneni_oreo_title_xiaomi);
                    prefEventSound.setSummary(R.string.nastavenia_upozorneni_oreo_summary_xiaomi);
                }

                // Tapping the event-sound row opens system notification settings instead of a
                // picker. For the matched manufacturer this is the app-level page; elsewhere it is
                // the page of the channel "events_notification_channel", which must be the id the
                // app uses for its event notifications.
                prefEventSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // Case when Xiaomi device: open the app notification settings
                        if (Build.MANUFACTURER.toLowerCase().equals("xiaomi")) {
                            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());

                            startActivity(intent);
                        }
                        // other devices: open the settings of the events notification channel
                        else {

                            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "events_notification_channel");
                            startActivity(intent);

                        }

                        // Returning true marks the click as handled.
                        return true;
                    }

                });
            }
            else
                addPreferencesFromResource(R.xml.app_preferences);

            // Same reset rule as the activity's onRestart. The change listener is registered only
            // in onResume, so setValue here stores the value without starting a location action.
            ListPreference prefLocation = (ListPreference) findPreference(SUNRISE_SUNSET_LOCATION);
            DialogPreference prefGetOwnLocation = (DialogPreference) findPreference(GET_OWN_LOCATION);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String lastValidLocation = sharedPreferences.getString(SettingsActivity.LAST_VALID_LOCATION, SettingsActivity.SUNRISE_SUNSET_LOCATION_STANDARD);
            if(SUNRISE_SUNSET_LOCATION_STANDARD.equals(lastValidLocation) && (!SUNRISE_SUNSET_LOCATION_STANDARD.equals(prefLocation.getValue())))
            {
                prefLocation.setValue(SUNRISE_SUNSET_LOCATION_STANDARD);
                prefLocationOldValue = SUNRISE_SUNSET_LOCATION_STANDARD;
                Log.d(TAG,"in onCreate => resetting prefLocationOldValue back to SUNRISE_SUNSET_LOCATION_STANDARD");
            }
            else {
                prefLocationOldValue = prefLocation.getValue();
                Log.d(TAG,"in onCreate => setting prefLocationOldValue="+prefLocationOldValue);
            }

            // The standard choice gets an explanation and a disabled update row. The own choice
            // shows the stored coordinates and, if present, the stored address. Example: "Own
            // (coords)\nLabel:" followed by the address, which setOwnLocation stores with a
            // leading newline so each line starts on its own row.
            if(SUNRISE_SUNSET_LOCATION_STANDARD.equals(prefLocation.getValue()))
            {
                prefLocation.setSummary(getDefaultLocationWithExplanation(prefLocation.getEntry()));
                prefGetOwnLocation.setSummary(getResources().getString(R.string.get_own_location_disabled_summary));
            }
            else
            {
                MyCoordinates ownLocationCoordinates = LocationProvider.getStoredCoordinatesFromSharedPreferences(context);
                String ownLocationAddress = LocationProvider.getStoredLocationAddressFromSharedPreferences(context);

                if(ownLocationAddress != null) {
                    prefLocation.setSummary(prefLocation.getEntry() + " (" + ownLocationCoordinates + ")" + "\n" +
                            getResources().getString(R.string.sunrise_sunset_location_own_address) +
                            ":" +
                            ownLocationAddress);
                }
                else prefLocation.setSummary(prefLocation.getEntry() + " (" + ownLocationCoordinates + ")");
                prefGetOwnLocation.setSummary(getResources().getString(R.string.get_own_location_enabled_summary));
            }
            // Applies the SHOW_SUNRISE_SUNSET switch to both location rows now that their
            // summaries are set.
            enableOrDisableLocationMenuItems(getPreferenceScreen().getSharedPreferences());

            ListPreference prefCalendarStyle = (ListPreference) findPreference(CALENDAR_STYLE);
            prefCalendarStyle.setSummary(prefCalendarStyle.getEntry());

            if (ProUtils.isVersionPro(activity.getApplicationContext()))
            {
                ListPreference prefDailyWidgetStyle = (ListPreference) findPreference(DAILY_WIDGET_STYLE);
                prefDailyWidgetStyle.setSummary(prefDailyWidgetStyle.getEntry());
            }

            // On API 33 and later, without POST_NOTIFICATIONS, every notification-related setting
            // is switched off so the UI does not show options that cannot notify. The rows were
            // loaded before, so they are switched off as well.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int permissionStatus = AppUtils.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
                if(permissionStatus != PackageManager.PERMISSION_GRANTED) {
                    activateAllPostNotificationRelatedSettings(context, false);
                    for (String key : new String[] {MENINY_NOTIFICATIONS, NARODENINY_NOTIFICATIONS, SOLSTICE_EQUINOX, SUMMER_TIME})
                        ((CheckBoxPreference) findPreference(key)).setChecked(false);
                    ((ListPreference) findPreference(MISSED_EVENTS)).setValue(MISSED_EVENTS_NONE);
                }
            }

            // The summary is built after the permission gate above, so a value just forced to
            // "none" shows the "none" entry.
            ListPreference missedEventsPref = (ListPreference) findPreference(MISSED_EVENTS);
            missedEventsPref.setSummary(missedEventsPref.getEntry() + getResources().getString(R.string.missed_events_time_period_label_explanation));

            // A new connector is bound for this screen and stored statically. The change handler
            // uses it for setMainCalendar, and onDestroy unbinds it.
            connector = new MessengerServiceConnector(activity.getApplicationContext(), true);
            connector.doBindServices();

            // Waiting for the service bindings blocks, so it runs off the main thread. The
            // calendar list is then built back on the UI thread. The thread keeps this screen's
            // connector and activity, as onDestroy clears the fields; a list for a screen left
            // meanwhile is not built.
            final MessengerServiceConnector connector = SettingsActivity.connector;
            final SettingsActivity activity = this.activity;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connector.waitForBoundServicesAndMainCalendarInfo();

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The screen may have been left while the thread waited, so nothing is
                            // built for a fragment that is no longer added.
                            if (!isAdded()) return;

                            ListPreference prefCalendarForNotification = (ListPreference) findPreference(CALENDAR_FOR_NOTIFICATION);
                            List<CharSequence> entries = new ArrayList<>();
                            List<CharSequence> entryValues = new ArrayList<>();
                            // Entries follow the language-specific menu order, and a calendar is
                            // listed only if its service bound. Example: PL and CZ bound but SK
                            // not gives two entries in menu order.
                            for (int calendarType : KalendarDataLanguageSpecific.getMainCalendarMenuOrder()) {
                                switch (calendarType) {
                                    case KalendarDataLanguageSpecific.PL: // PL calendar
                                        if (connector.mServicePL != null) {
                                            entries.add(getResources().getString(R.string.kalendar_pl));
                                            entryValues.add("sk.obdelio.app.kalendarpl");
                                        }
                                        break;
                                    case KalendarDataLanguageSpecific.SK: // SK calendar
                                        if (connector.mServiceSK != null) {
                                            entries.add(getResources().getString(R.string.kalendar_sk));
                                            entryValues.add("sk.obdelio.app.kalendarsk");
                                        }
                                        break;
                                    case KalendarDataLanguageSpecific.CZ: // CZ calendar
                                        if (connector.mServiceCZ != null) {
                                            entries.add(getResources().getString(R.string.kalendar_cz));
                                            entryValues.add("sk.obdelio.app.kalendarcz");
                                        }
                                        break;
                                }
                            }
                            CharSequence[] entriesArray = entries.toArray(new CharSequence[entries.size()]);
                            CharSequence[] entryValuesArray = entryValues.toArray(new CharSequence[entryValues.size()]);
                            prefCalendarForNotification.setEntries(entriesArray);
                            prefCalendarForNotification.setEntryValues(entryValuesArray);
                            // With no other calendar installed there is nothing to choose, so the
                            // row is disabled and this app's own calendar is stored as the main
                            // one.
                            if ((entryValuesArray.length == 0) || ((entryValuesArray.length == 1) && (KalendarDataLanguageSpecific.getAppUri().equals(entryValuesArray[0]))))  // lebo je len moja
                            {
                                prefCalendarForNotification.setEnabled(false);
                                prefCalendarForNotification.setSummary(getResources().getString(R.string.other_calendar_not_found));
                                connector.setMainCalendar(KalendarDataLanguageSpecific.getAppUri());
                            } else {
                                // Otherwise the stored main calendar is preselected, defaulting to
                                // and storing this app's own one when unset. If the stored value
                                // is not in the list, index 0 (the first calendar in menu order)
                                // is selected.
                                prefCalendarForNotification.setEnabled(true);
                                String mainCalendar = connector.getMainCalendar();
                                if (mainCalendar == null) {
                                    mainCalendar = KalendarDataLanguageSpecific.getAppUri();
                                    connector.setMainCalendar(mainCalendar);
                                }
                                int selectedPreference = 0;
                                for (int i = 0; i < entryValuesArray.length; i++) {
                                    if (mainCalendar.equals(entryValuesArray[i])) {
                                        selectedPreference = i;
                                        break;
                                    }
                                }
                                prefCalendarForNotification.setValueIndex(selectedPreference);

                                String summary = getResources().getString(R.string.paralelna_instalacia_posielat_upozornenie_summary) + " " + entriesArray[selectedPreference];

                                // The warning is added only on API 33+ with POST_NOTIFICATIONS
                                // missing and this app's own calendar selected. The nested if
                                // without braces belongs to the permission test.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    int permissionStatus = AppUtils.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
                                    if(permissionStatus != PackageManager.PERMISSION_GRANTED)
                                    if (KalendarDataLanguageSpecific.getAppUri().equals(entryValuesArray[selectedPreference]))
                                        summary += " " + getResources().getString(R.string.paralelna_instalacia_posielat_upozornenie_summary_warning);
                                }

                                prefCalendarForNotification.setSummary(summary);
                            }
                        }
                    });
                }
            }).start();

        }


        @Override
        public void onStart() {

            super.onStart();

        }

        /**
         * The listener is registered after super.onResume. Programmatic changes made in onCreate
         * or onRestart therefore reach SharedPreferences without running the change handler.
         */
        public void onResume() {

            if (ProUtils.isVersionPro(activity.getApplicationContext())) {

            }

            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * Paired with onResume, so changes written while the screen is paused are not handled
         * here.
         */
        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * Restores the list to the last confirmed choice. If the value really changes while the
         * change listener is registered, the handler reacts to it. Example: old "standard", user
         * picked "own", permission denied; setValue("standard") then fires the handler, which runs
         * setStandardLocation.
         */
        public void setBackLocationPref() {
            Log.d(TAG, "in setBackLocationPref => setting back location: " + prefLocationOldValue);
            ListPreference prefLocation = (ListPreference) findPreference(SUNRISE_SUNSET_LOCATION);
            prefLocation.setValue(prefLocationOldValue);
        }


        /**
         * Does nothing below API 33 or when the permission is already granted. Otherwise it shows
         * an explanation whose button makes the request with the given code, so
         * onRequestPermissionsResult knows which setting to undo on denial.
         */
        private void askUserForPostNotificationsPermissionIfNecessary(int permissionCode) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int permissionStatus = AppUtils.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS);
                if(permissionStatus != PackageManager.PERMISSION_GRANTED) {
                    // When a rationale should be shown, the user has refused once before. In the
                    // other case (first request, or requests that will no longer show a prompt),
                    // the second, titled warning is used.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {

                        showPermissionIsNeeded(activity.getApplicationContext().getResources().getString(R.string.postNotificationsPermissionNeededFirstWarningInSettingsActivity), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                        permissionCode);
                            }
                        });

                    } else {
                        showPermissionIsNeeded(activity.getApplicationContext().getResources().getString(R.string.postNotificationsPermissionNeededSecondWarningInSettingsActivity), activity.getApplicationContext().getResources().getString(R.string.postNotificationsPermissionNeededSecondWarningInSettingsActivityTitle), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                        permissionCode);
                            }
                        });
                    }
                }
            }
        }

        /**
         * Shows a non-dismissable-by-outside-touch explanation. The given listener runs on the
         * positive button. A null title leaves the dialog without a title.
         */
        private void showPermissionIsNeeded(String msg, String title, DialogInterface.OnClickListener click) {
            AlertDialog.Builder alertDialogBuilder =
                    new AlertDialog.Builder(activity).setMessage(msg)
                            .setPositiveButton(activity.getApplicationContext().getResources().getString(R.string.understand), click);

            AlertDialog dialog = alertDialogBuilder.create();
            if(title != null) dialog.setTitle(title);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        /**
         * Shows an explanation, then requests read and write calendar access under the
         * synchronization code. The result handler re-checks access through
         * AppUtils.isCalendarAccessGranted rather than reading grantResults.
         */
        private void askUserForCalendarAccess() {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_CALENDAR)) {
                showPermissionIsNeeded(activity.getApplicationContext().getResources().getString(R.string.calendarAccessPermissionNeededFirstWarningInSettingsActivity), activity.getApplicationContext().getResources().getString(R.string.calendarAccessPermissionNeededSecondWarningInSettingsActivityTitle), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                                PERMISSIONS_REQUEST_CALENDAR_ACCESS_SETTINGS_ACTIVITY_CALENDAR_SYNCHRONIZATION);
                    }
                });

            } else {
                showPermissionIsNeeded(activity.getApplicationContext().getResources().getString(R.string.calendarAccessPermissionNeededSecondWarningInSettingsActivity), activity.getApplicationContext().getResources().getString(R.string.calendarAccessPermissionNeededSecondWarningInSettingsActivityTitle), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                                PERMISSIONS_REQUEST_CALENDAR_ACCESS_SETTINGS_ACTIVITY_CALENDAR_SYNCHRONIZATION);
                    }
                });
            }

        }

        /**
         * The flag is read from storage, not from the checkbox. An enabled flag leads to account
         * selection; a disabled one only refreshes the calendar views.
         */
        private void executeCalendarSynchronization() {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            boolean synchronizationEnabled = sharedPreferences.getBoolean(CALENDAR_SYNCHRONIZATION, false);
            if(synchronizationEnabled) activity.selectAccount();
            else notifyCalendarDataSetChanged();
        }


        /**
         * Each key is tested in a separate if, and a key matches at most one of them. Some
         * branches write preferences again, which calls this method a second time with the new
         * value.
         */
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

            Log.d(TAG, "onSharedPreferenceChanged()");

            if (key.equals(NARODENINY_NOTIFICATIONS) || key.equals(MENINY_NOTIFICATIONS)) {
                // Birthday and nameday notifications are rebuilt on both switch-on and switch-off.
                // Only switching on leads to a permission prompt; the default true is never used,
                // because the key was just written.
                DailyTasksUtils.createBirthdayNamedayNotificationConditionally(activity, true);

                if (prefs.getBoolean(key, true)) {
                    if (key.equals(NARODENINY_NOTIFICATIONS))
                        askUserForPostNotificationsPermissionIfNecessary(PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_NARODENINY_NOTIFICATIONS);

                    if (key.equals(MENINY_NOTIFICATIONS))
                        askUserForPostNotificationsPermissionIfNecessary(PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_MENINY_NOTIFICATIONS);
                }
            }

            if (key.equals(MENINY_POUZI_PREZYVKY) || key.equals(MENINY_IGNORUJ_DIAKRITIKU)) {
                // The static flag makes the contacts list rebuild its names with the new matching
                // options, and the widgets get a nameday-reminder update.
                ContactsListFragment.contactListSelectionCriteriaChanged = true; // will get the name list again
                WidgetUpdater.updateWidgets(activity.getApplicationContext(), WidgetConstants.WIDGET_UPDATE_TYPE_NAMEDAY_REMINDER_UPDATE, null, 3000L);
            }

            // The choice is saved under the current edition's last-selected key, defaulting to
            // "standard", before recreate(). Recreating reruns onCreate, which reapplies the theme
            // from ProUtils. Example: a basic-edition change is saved under
            // CALENDAR_STYLE_BASIC_LAST_SELECTED.
            if (key.equals(CALENDAR_STYLE)) {
                if (!ProUtils.isVersionPro(getContext()))
                    AppUtils.savePreference(getContext(), CALENDAR_STYLE_BASIC_LAST_SELECTED, prefs.getString(CALENDAR_STYLE, "standard"));
                else AppUtils.savePreference(getContext(), CALENDAR_STYLE_PRO_LAST_SELECTED, prefs.getString(CALENDAR_STYLE, "standard"));

                activity.recreate();
            }

            // The summary is refreshed and all widgets get a full update with the new style.
            if (key.equals(DAILY_WIDGET_STYLE)) {
                ListPreference prefDailyWidgetStyle = (ListPreference) findPreference(DAILY_WIDGET_STYLE);
                prefDailyWidgetStyle.setSummary(prefDailyWidgetStyle.getEntry());
                WidgetUpdater.updateWidgets(activity.getApplicationContext(), WidgetConstants.WIDGET_UPDATE_TYPE_FULL_UPDATE, null, 3000L);
            }

            if(key.equals(SHOW_SUNRISE_SUNSET))
            {
                enableOrDisableLocationMenuItems(prefs);
            }

            // "standard" applies the default location at once, and any other value starts a
            // lookup. prefLocationOldValue is left alone here, so a failed lookup can still revert
            // to the previous choice.
            if (key.equals(SUNRISE_SUNSET_LOCATION)) {

                ListPreference prefLocationForSunriseSunset = (ListPreference) findPreference(SUNRISE_SUNSET_LOCATION);
                Log.d(TAG, "in onSharedPreferenceChanged() key:" + key + " pref.getValue(): " + prefLocationForSunriseSunset.getValue());

                if (SUNRISE_SUNSET_LOCATION_STANDARD.equals(prefLocationForSunriseSunset.getValue())) {
                    Log.d(TAG, "onSharedPreferenceChanged() key.equals(SUNRISE_SUNSET_LOCATION), SUNRISE_SUNSET_LOCATION_STANDARD.equals(pref.getValue())");
                    setStandardLocation();

                } else {
                    Log.d(TAG, "onSharedPreferenceChanged() key.equals(SUNRISE_SUNSET_LOCATION)");
                    initiateGettingOfOwnLocation();
                }
            }

            if (key.equals(GET_OWN_LOCATION)) {
                Log.i(TAG, "GET_OWN_LOCATION selected");

                DialogPreference getOwnLocationPreference = (DialogPreference) findPreference(GET_OWN_LOCATION);

                boolean getOwnLocationPreferenceSelected = getOwnLocationPreference.getSharedPreferences().getBoolean(GET_OWN_LOCATION, false);

                // The row works like a button. A true value starts a lookup and is reset to false,
                // so the next tap is again a change; the reset write calls this method once more
                // with false, which does nothing.
                if (getOwnLocationPreferenceSelected) {
                    Log.i(TAG, "calling initiateGettingOfOwnLocation()");
                    initiateGettingOfOwnLocation();

                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean(GET_OWN_LOCATION, false);
                    edit.commit();
                }
            }

            if (key.equals(MISSED_EVENTS)) {
                ListPreference missedEventsPref = (ListPreference) findPreference(key);
                missedEventsPref.setSummary(missedEventsPref.getEntry() + getResources().getString(R.string.missed_events_time_period_label_explanation));

                SharedPreferences sharedPreferences = missedEventsPref.getSharedPreferences();
                String value = sharedPreferences.getString(MISSED_EVENTS, MISSED_EVENTS_1_DAY);
                // Any value other than "none" needs notifications, so the user is asked for
                // permission when necessary; the default "1_day" also counts as needing it.
                if (!value.equals(MISSED_EVENTS_NONE))
                    askUserForPostNotificationsPermissionIfNecessary(PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_MISSED_EVENTS);
            }

            if (key.equals(SOLSTICE_EQUINOX))
                if (prefs.getBoolean(key, true))
                    askUserForPostNotificationsPermissionIfNecessary(PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_SOLSTICE_EQUINOX);

            if (key.equals(SUMMER_TIME))
                if (prefs.getBoolean(key, true))
                    askUserForPostNotificationsPermissionIfNecessary(PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_SUMMER_TIME);

            if (key.equals(CALENDAR_FOR_NOTIFICATION)) {
                ListPreference prefCalendarForNotification = (ListPreference) findPreference(key);
                prefCalendarForNotification.setSummary(getResources().getString(R.string.paralelna_instalacia_posielat_upozornenie_summary) + " " + prefCalendarForNotification.getEntry());

                // Choosing this app's own calendar asks for notification permission, except while
                // the first-start flag is still true; the flag is then cleared. Example: the first
                // write of the own value, such as from setValueIndex while the list is built,
                // gives no prompt, but later choices do.
                if (KalendarDataLanguageSpecific.getAppUri().equals(prefCalendarForNotification.getValue())) {
                    if (!prefs.getBoolean(SettingsActivity.SETTINGS_ACTIVITY_FIRST_TIME_STARTED, true))
                        askUserForPostNotificationsPermissionIfNecessary(PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_CALENDAR_FOR_NOTIFICATION);

                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean(SettingsActivity.SETTINGS_ACTIVITY_FIRST_TIME_STARTED, false);
                    edit.commit();
                }

                // Every choice is passed to the connector, whatever calendar it names.
                connector.setMainCalendar(prefCalendarForNotification.getValue());
            }

            if (key.equals(CALENDAR_SYNCHRONIZATION)) {
                // Turning it on needs calendar access first; the request's result goes on from
                // there (PERMISSIONS_REQUEST_CALENDAR_ACCESS_SETTINGS_ACTIVITY_CALENDAR_SYNCHRONIZATION).
                if (prefs.getBoolean(key, false) && !AppUtils.isCalendarAccessGranted(activity))
                    askUserForCalendarAccess();
                else executeCalendarSynchronization();
            }

            // Week numbering and vacation display only change how the calendar is drawn, so a
            // refresh is enough.
            if (key.equals(WEEK_NUMBERING))
            {
                notifyCalendarDataSetChanged();
            }

            if (key.equals(SHOW_VACATION)) {
                notifyCalendarDataSetChanged();
            }

        }


        /**
         * Posts the static MainActivity refresh to the UI thread, so it runs there whichever
         * thread calls this.
         */
        private void notifyCalendarDataSetChanged()
        {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    MainActivity.notifyCalendarDataSetChanged();
                }
            });

        }

        /**
         * Three states: sunrise/sunset off disables both rows; on with "standard" enables only the
         * list; on with any other value enables both. Both rows are cast as DialogPreference,
         * which ListPreference extends.
         */
        private void enableOrDisableLocationMenuItems(SharedPreferences prefs) {

            boolean boolSunriseSunset = prefs.getBoolean(SHOW_SUNRISE_SUNSET, false);

            DialogPreference prefLocation = (DialogPreference) findPreference(SUNRISE_SUNSET_LOCATION);
            DialogPreference prefGetOwnLocation = (DialogPreference) findPreference(GET_OWN_LOCATION);

            if (boolSunriseSunset) {
                prefLocation.setEnabled(true);

                ListPreference pref = (ListPreference) findPreference(SUNRISE_SUNSET_LOCATION);
                if (SUNRISE_SUNSET_LOCATION_STANDARD.equals(pref.getValue())) {
                    prefGetOwnLocation.setEnabled(false);
                } else {
                    prefGetOwnLocation.setEnabled(true);
                }
            } else {
                prefLocation.setEnabled(false);
                prefGetOwnLocation.setEnabled(false);
            }

        }

        /**
         * A new provider is created for each lookup. Without fine-location permission, coarse and
         * fine are requested under PERMISSIONS_REQUEST_LOCATION and onRequestPermissionsResult
         * continues; otherwise the lookup starts at once.
         */
        private void initiateGettingOfOwnLocation() {
            Log.i(TAG, "in initiateGettingOfOwnLocation()");

            activity.locationProvider = new LocationProvider(activity);

            if (AppUtils.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // Both branches of the rationale test fall through to the same request below.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {

                    // the permission is requested below in both cases

                } else {
                    Log.i(TAG, "in initiateGettingOfOwnLocation(): NOT shouldShowRequestPermissionRationale");

                }
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_LOCATION);
            } else {
                Log.i(TAG, "in initiateGettingOfOwnLocation(): NOT checkSelfPermission");
                activity.locationProvider.getAndStoreCurrentLocation(activity.getApplicationContext());
            }
            Log.i(TAG, "in initiateGettingOfOwnLocation(): END");
        }


        /**
         * Makes "standard" the confirmed choice. It records it as last valid, disables the update
         * row and stores the default coordinates as the current ones.
         */
        public void setStandardLocation()
        {
            Log.i(TAG, "updateStandardLocationUI called");

            setDefaultLocationInPreferences();
            enableUpdateLocationOptionInPreferences(false);

            MyCoordinates standardLocation = LocationProvider.getDefaultLocation();
            LocationProvider.storeCoordinatesToSharedPreferences(activity.getApplicationContext(), standardLocation);
        }

        /**
         * LAST_VALID_LOCATION is committed before the list is set. setValue with an unchanged
         * value stores nothing new and triggers no second handler call.
         */
        private void setDefaultLocationInPreferences() {
            Log.d(TAG, "in setDefaultLocationInPreferences => pref.setValue(SUNRISE_SUNSET_LOCATION_STANDARD); prefLocationOldValue = SUNRISE_SUNSET_LOCATION_STANDARD");
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.putString(LAST_VALID_LOCATION, SUNRISE_SUNSET_LOCATION_STANDARD);
            edit.commit();

            ListPreference pref = (ListPreference) findPreference(SUNRISE_SUNSET_LOCATION);
            pref.setValue(SUNRISE_SUNSET_LOCATION_STANDARD);
            prefLocationOldValue = SUNRISE_SUNSET_LOCATION_STANDARD;
            Log.d(TAG, "in setDefaultLocationInPreferences => setting prefLocationOldValue=" + prefLocationOldValue);

            pref.setSummary(getDefaultLocationWithExplanation(pref.getEntry()));
        }

        /**
         * Appends the explanation text; when fine-location permission is missing, a space and a
         * permissions note follow. Example: entry E gives E + explanation, or E + explanation + "
         * " + note without the permission.
         */
        private String getDefaultLocationWithExplanation(CharSequence defaultLocationStringWithoutExplanation)
        {
            int permissionStatus = AppUtils.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionStatus == PackageManager.PERMISSION_GRANTED)
                return  defaultLocationStringWithoutExplanation + getResources().getString(R.string.sunrise_sunset_location_standard_label_explanation);
            else
                return  defaultLocationStringWithoutExplanation + getResources().getString(R.string.sunrise_sunset_location_standard_label_explanation) + " " + getResources().getString(R.string.sunrise_sunset_location_standard_label_explanation_permissions);
        }


        /**
         * Entry point with a fix. It returns when the fragment is already destroyed. The
         * coordinates are published to receivedCoordinates first, so a timeout during a slow
         * address lookup can still finish with them.
         */
        public void tryToFindAddress(Location location) {

            Log.i(TAG, "tryToFindAddress called, location=" + location);

            if (activity == null) return;

            final MyCoordinates fCoordinates = new MyCoordinates(location);

            receivedCoordinates = fCoordinates;

            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // The address is looked up only with a connected network and a Geocoder on the device;
            // otherwise the lookup finishes at once with coordinates only.
            if ((networkInfo != null) && networkInfo.isConnected() && Geocoder.isPresent()) {
                // look up the address of the location, then update UI
                activity.locationProvider.getLocationAddress(location, new LocationProvider.OnGeocoderFinishedListener() {
                    public void onFinished(List<Address> listOfAddresses) {

                        Log.d(TAG, "tryToFindAddress() - before setting own location (coordinates & address)");
                        setOwnLocation(fCoordinates, listOfAddresses);

                    }
                });
            } else {
                Log.d(TAG, "tryToFindAddress() - before setting own location (only coordinates)");
                setOwnLocation(fCoordinates, null);
            }

        }

        /**
         * Finishes a lookup: it records "own" as both last valid and confirmed, stores the
         * coordinates and address, updates the summary and dismisses the progress dialog. The list
         * value is not set, because it already holds the user's pick.
         */
        private void setOwnLocation(MyCoordinates coordinates, List<Address> listOfAddresses) {

            // Timeout runnables still held are handed to removeCallbacks. Any check that runs
            // later anyway finds the dialog dismissed and does nothing.
            final Handler mProviderHandler = new Handler(Looper.getMainLooper());
            if (checkIfApplicationGotGpsInfoRunnable != null)
                mProviderHandler.removeCallbacks(checkIfApplicationGotGpsInfoRunnable);
            if (checkIfApplicationGotInfoFromLocationServicesRunnable != null)
                mProviderHandler.removeCallbacks(checkIfApplicationGotInfoFromLocationServicesRunnable);

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.putString(LAST_VALID_LOCATION, SUNRISE_SUNSET_LOCATION_OWN);
            edit.commit();

            ListPreference pref = (ListPreference) findPreference(SUNRISE_SUNSET_LOCATION);
            prefLocationOldValue = SUNRISE_SUNSET_LOCATION_OWN;
            Log.d(TAG, "in setOwnLocation => setting prefLocationOldValue=" + prefLocationOldValue);

            enableUpdateLocationOptionInPreferences(true);

            LocationProvider.storeCoordinatesToSharedPreferences(activity.getApplicationContext(), coordinates);
            if ((listOfAddresses != null) && (listOfAddresses.size() != 0)) {
                StringBuilder sbAddress = new StringBuilder();

                int maxAddressLineIndex = listOfAddresses.get(0).getMaxAddressLineIndex();
                int i = 0;
                while (i <= maxAddressLineIndex) {
                    String addressLine = listOfAddresses.get(0).getAddressLine(i);
                    sbAddress.append("\n").append(addressLine);
                    i++;
                }
                LocationProvider.storeOwnLocationAddressToSharedPreferences(activity.getApplicationContext(), sbAddress.toString());
                pref.setSummary(pref.getEntry() + " (" + coordinates + ")" + "\n" +
                        getResources().getString(R.string.sunrise_sunset_location_own_address) +
                        ":" +
                        sbAddress.toString());
            } else {
                // With no address, null is stored, so the fragment's onCreate shows coordinates
                // only next time.
                LocationProvider.storeOwnLocationAddressToSharedPreferences(activity.getApplicationContext(), null);
                pref.setSummary(pref.getEntry() + " (" + coordinates + ")");
            }

            activity.dismissProgressDialog();
        }

        /**
         * The summary and enabled state always change together, so the row never looks active
         * while disabled.
         */
        private void enableUpdateLocationOptionInPreferences(boolean enable) {
            DialogPreference prefGetOwnLocation = (DialogPreference) (findPreference(GET_OWN_LOCATION));
            if (enable)
                prefGetOwnLocation.setSummary(getResources().getString(R.string.get_own_location_enabled_summary));
            else
                prefGetOwnLocation.setSummary(getResources().getString(R.string.get_own_location_disabled_summary));

            prefGetOwnLocation.setEnabled(enable);
        }


    }

    public SettingsFragment getSettingsFragment() {
        return settingsFragment;
    }

    /**
     * Uses the stored EVENT_SOUND URI if it yields a ringtone, else the device's default
     * notification ringtone. Exceptions from either lookup are swallowed, so the result is null
     * when neither works.
     */
    public static Ringtone getEventRingtone(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String uriString = sharedPreferences.getString(SettingsActivity.EVENT_SOUND, null);

        Ringtone defaultRingtone = null;
        try {
            Uri predvolenyZvukUdalostiUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
            defaultRingtone = RingtoneManager.getRingtone(context, predvolenyZvukUdalostiUri);
        } catch (Exception e)
        {}

        Ringtone ringtone = null;
        if (uriString != null)
        {
            try
            {
                Uri selectedEventSoundUri = Uri.parse(uriString);
                ringtone = RingtoneManager.getRingtone(context, selectedEventSoundUri);
            } catch (Exception e)
            {}
            if (ringtone != null) return ringtone;
            else return defaultRingtone;
        }
        else {
            return defaultRingtone;
        }
    }

    /**
     * Package-level access to the private summary logic, for code outside this class in the same
     * package.
     */
    static void showRingtoneNameAccessor(Context context, Preference preference)
    {
        showRingtoneName(context, preference);
    }

    /**
     * Chooses the summary. No stored URI shows the default label. The system notification-sound
     * URI shows the default label, or its "none" variant when the device has no default. Any other
     * URI shows the ringtone's title, and an unresolvable sound shows "no sound".
     */
    private static void showRingtoneName(Context context, Preference preference)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String uriString = sharedPreferences.getString(SettingsActivity.EVENT_SOUND, null);

        Ringtone eventRingtone = null;
        Uri predvolenyZvukUdalostiUri = null;
        try
        {
            predvolenyZvukUdalostiUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
            RingtoneManager.getRingtone(context, predvolenyZvukUdalostiUri);

            eventRingtone = getEventRingtone(context);
        } catch (Exception e)
        {}

        if (eventRingtone != null)
        {
            if (uriString == null) preference.setSummary( context.getResources().getString(R.string.predvoleny_zvuk_udalosti) );
            else if( uriString.equals("content://settings/system/notification_sound") && predvolenyZvukUdalostiUri==null) preference.setSummary( (context.getResources().getString(R.string.predvoleny_zvuk_udalosti_ziadny) ));
            else if( uriString.equals("content://settings/system/notification_sound") && predvolenyZvukUdalostiUri!=null) preference.setSummary( (context.getResources().getString(R.string.predvoleny_zvuk_udalosti) ));
            else preference.setSummary( eventRingtone.getTitle(context));
        }
        else
        {
            preference.setSummary( context.getResources().getString(R.string.ziadny_zvuk_udalosti) );
        }
    }



    /**
     * API 33+ only. All five notification settings are written together, on meaning true and
     * "1_day", off meaning false and "none". apply() writes asynchronously, which is why the
     * fragment also updates the visible rows itself.
     */
    public static void activateAllPostNotificationRelatedSettings(Context context, boolean activate)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if(activate)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(SettingsActivity.MENINY_NOTIFICATIONS, true);
                editor.putBoolean(SettingsActivity.NARODENINY_NOTIFICATIONS, true);
                editor.putBoolean(SettingsActivity.SOLSTICE_EQUINOX, true);
                editor.putBoolean(SettingsActivity.SUMMER_TIME, true);
                editor.putString(SettingsActivity.MISSED_EVENTS, SettingsActivity.MISSED_EVENTS_1_DAY);
                editor.apply();
            }
            else
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(SettingsActivity.MENINY_NOTIFICATIONS, false);
                editor.putBoolean(SettingsActivity.NARODENINY_NOTIFICATIONS, false);
                editor.putBoolean(SettingsActivity.SOLSTICE_EQUINOX, false);
                editor.putBoolean(SettingsActivity.SUMMER_TIME, false);
                editor.putString(SettingsActivity.MISSED_EVENTS, SettingsActivity.MISSED_EVENTS_NONE);
                editor.apply();
            }
        }
    }



    /**
     * The dialog is kept in the static field, where it is the marker of a pending lookup for the
     * timeout checks and onRestart.
     */
    public void showProgressDialog(int stringId)
    {
        progressDialog = ProgressDialog.create(this, stringId);
        progressDialog.show();
        Log.d(TAG,"showProgressDialog("+stringId+")");
    }

    /**
     * Nulling the field after dismissing is what makes later timeout checks and onRestart treat
     * the lookup as finished.
     */
    public void dismissProgressDialog()
    {
        if(progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
            Log.d(TAG,"dismissProgressDialog() not null");
        }
        Log.d(TAG,"dismissProgressDialog() is null");
    }
}
