/*
 * Exercises SettingsActivity and its preference fragment under Robolectric. Each test opens the
 * screen, changes a preference or answers a dialog or permission request, then checks the stored
 * SharedPreferences, the dialogs shown or the intents started. The main-calendar list is filled
 * while other threads run, so open() polls the main looper until that preference settles before a
 * test goes on. A geocoder shadow registered for the whole class returns whatever address list a
 * test puts in its static field. Pro features are unlocked by saving subscription data before a
 * screen is opened.
 */
package sk.obdelio.app.kalendarpl;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import host.ContactsProviderStandIn;
import host.HostStandIns;
import sk.obdelio.app.kalendarpl.data.DenMesiacRok;
import sk.obdelio.app.kalendarpl.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarpl.data.Udalost;
import sk.obdelio.app.kalendarpl.data.VlastneOpakovanie;
import sk.obdelio.app.kalendarpl.db.KalendarDBHelper;
import sk.obdelio.app.kalendarpl.versionpro.ProUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen: basic and pro preferences, style, calendar synchronization, the
 * sunrise/sunset location and the main calendar among the installed calendars.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsActivityTest.AnsweringGeocoder.class)
public class SettingsActivityTest {

    /** The device's geocoder: it answers every position with the addresses the test gives. */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        /**
         * Static so a test can set it before the screen asks; every later lookup, for any
         * position, returns this list.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected static boolean isPresent() {
            // Tells callers of Geocoder.isPresent that a geocoder exists.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and maxResults are ignored.
            return addresses;
        }
    }

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installed before each test, before any screen is built.
        HostStandIns.install(app);
        // These are the same default preferences the screen writes, so tests can seed values
        // before opening it and read them afterwards.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Opens the screen and waits until the main-calendar list is built (no sibling: disabled). */
    private ActivityController<SettingsActivity> open() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        ListPreference mainCalendar = pref(controller.get(), SettingsActivity.CALENDAR_FOR_NOTIFICATION);
        // This returns only once the preference is disabled, which the no-sibling test ties to
        // finding no other calendar; a setup where one exists would hit the time limit.
        waitFor(() -> !mainCalendar.isEnabled());
        return controller;
    }

    private static <T> T pref(SettingsActivity activity, String key) {
        // The unchecked cast lets each caller pick the preference type; a wrong type fails with
        // ClassCastException at the caller, and an unknown key gives null.
        @SuppressWarnings("unchecked")
        T preference = (T) activity.getSettingsFragment().findPreference(key);
        return preference;
    }

    private static void waitFor(BooleanSupplier condition) {
        // The limit is 60 seconds of real time, since the awaited work runs on other threads that
        // idling alone cannot finish.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass runs what those threads posted to the main looper, then sleeps 20 ms to
            // give them time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static CharSequence message(Dialog dialog) {
        // android.R.id.message is the standard message view of an alert dialog; a dialog without
        // one gives a NullPointerException here.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    /**
     * This works only for the androidx AlertDialog; a platform dialog fails the cast.
     */
    private static void clickPositive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle runs what the button's listener posted, such as a started intent or a
        // permission request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsBasicPreferencesWithoutProAndProOnesWithPro() {
        ActivityController<SettingsActivity> basicController = open();
        SettingsActivity basic = basicController.get();
        assertEquals(app.getString(R.string.action_settings), basic.getTitle().toString());
        // Two style choices are offered without pro, and four with it.
        assertEquals(2, SettingsActivityTest.<ListPreference>pref(basic, SettingsActivity.CALENDAR_STYLE).getEntryValues().length);
        for (String key : new String[]{SettingsActivity.MENINY_NOTIFICATIONS, SettingsActivity.CALENDAR_SYNCHRONIZATION,
                SettingsActivity.SUNRISE_SUNSET_LOCATION, SettingsActivity.GET_OWN_LOCATION}) {
            assertNotNull(key, pref(basic, key));
        }
        // Pro-only keys are absent from the basic screen, not just disabled.
        for (String key : new String[]{SettingsActivity.WEEK_NUMBERING, SettingsActivity.SHOW_VACATION,
                SettingsActivity.DAILY_WIDGET_STYLE, SettingsActivity.EVENT_SOUND}) {
            assertNull(key, pref(basic, key));
        }

        // The basic screen is torn down first, so the pro screen is a new instance created after
        // the subscription is saved.
        basicController.pause().stop().destroy();
        // The device id is set before the subscription is saved; both pro tests do it in this
        // order.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ProUtils.saveSubscriptionData("1", app);
        SettingsActivity pro = open().get();
        assertEquals(4, SettingsActivityTest.<ListPreference>pref(pro, SettingsActivity.CALENDAR_STYLE).getEntryValues().length);
        for (String key : new String[]{SettingsActivity.WEEK_NUMBERING, SettingsActivity.SHOW_VACATION,
                SettingsActivity.DAILY_WIDGET_STYLE, SettingsActivity.EVENT_SOUND, SettingsActivity.MENINY_NOTIFICATIONS}) {
            assertNotNull(key, pref(pro, key));
        }
    }

    @Test
    public void changingTheCalendarStyleRecreatesTheScreenWithTheNewTheme() {
        ActivityController<SettingsActivity> controller = open();
        SettingsActivity before = controller.get();
        // A fresh install starts on the standard theme.
        assertEquals(R.style.Theme_Obdelio_Standard, (int) shadowOf(before).callGetThemeResId());

        // Choosing classic recreates the activity, and the idle runs the recreation.
        SettingsActivityTest.<ListPreference>pref(before, SettingsActivity.CALENDAR_STYLE).setValue("classic");
        shadowOf(Looper.getMainLooper()).idle();

        // The controller now hands back the recreated instance.
        assertNotSame(before, controller.get());
        assertEquals(R.style.Theme_Obdelio, (int) shadowOf(controller.get()).callGetThemeResId());
        // The basic choice is also remembered under its own key.
        assertEquals("classic", prefs.getString(SettingsActivity.CALENDAR_STYLE_BASIC_LAST_SELECTED, null));
    }

    @Test
    public void turningWeekNumberingOnRedrawsTheMonthPagesWithWeekNumbers() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ProUtils.saveSubscriptionData("1", app);
        // Turned off before the main screen starts, so its first pages show no week column.
        prefs.edit().putBoolean(SettingsActivity.WEEK_NUMBERING, false).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar today = Calendar.getInstance();
        // A Monday start with four days in the first week gives ISO 8601 week numbers. For
        // example, 1 January 2027 is a Friday, so it falls in week 53 of 2026.
        today.setFirstDayOfWeek(Calendar.MONDAY);
        today.setMinimalDaysInFirstWeek(4);
        String thisWeek = String.valueOf(today.get(Calendar.WEEK_OF_YEAR));
        assertTrue(weekNumbers(currentPage(main.get())).isEmpty());

        // Following the intent the menu started checks that settings opens from the main screen.
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is paused and stopped as it would be behind settings, then restarted and
        // resumed so it rebuilds its pages with the new setting.
        main.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        SettingsActivityTest.<CheckBoxPreference>pref(settings.get(), SettingsActivity.WEEK_NUMBERING).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        settings.pause().stop().destroy();
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(weekNumbers(currentPage(main.get())).contains(thisWeek));
    }

    /** The view of the month page shown. */
    private static View currentPage(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    /** The texts of the week-number column (cells of its fixed width). */
    private static List<String> weekNumbers(View view) {
        List<String> numbers = new ArrayList<>();
        // Week-number cells are recognised by a parent whose layout width equals the week column's
        // dimension; all other text cells are skipped.
        if (view instanceof TextView && ((View) view.getParent()).getLayoutParams().width
                == view.getResources().getDimensionPixelSize(R.dimen.calendarWeekWidth)) {
            numbers.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                numbers.addAll(weekNumbers(((ViewGroup) view).getChildAt(i)));
            }
        }
        return numbers;
    }

    @Test
    public void turningNamedayNotificationsOnPostsTheNotificationForTodaysNameday() {
        // Both contacts and notifications are granted, so the work can read contacts and post.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS);
        // Installed for this test only and removed in finally, even when an assertion fails.
        SynchronousWorkManager.install(app);
        Calendar today = Calendar.getInstance();
        // Today's first name: the name list is split at commas and the first entry trimmed, so "A,
        // B" gives "A".
        String todaysName = KalendarDataLanguageSpecific.getMeninyNesklonovane(new DenMesiacRok(
                today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH), today.get(Calendar.YEAR))).split(",")[0].trim();
        // One contact has that first name, so the count in the notification text is expected to be
        // 1.
        ContactsProviderStandIn.addContact(app, todaysName, "Kowalska", null);
        // Both notification settings start off, so checking the box is a real change.
        prefs.edit().putBoolean(SettingsActivity.MENINY_NOTIFICATIONS, false)
                .putBoolean(SettingsActivity.NARODENINY_NOTIFICATIONS, false).commit();
        try {
            SettingsActivity activity = open().get();
            SettingsActivityTest.<CheckBoxPreference>pref(activity, SettingsActivity.MENINY_NOTIFICATIONS).setChecked(true);
            shadowOf(Looper.getMainLooper()).idle();

            // The notification with id 1 is read, and its text carries the count of matching
            // contacts.
            Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
            assertEquals("Imieniny (1)", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        } finally {
            SynchronousWorkManager.uninstall();
        }
    }

    @Test
    public void calendarSynchronizationOffersTheAccountsAndSavesEventsInTheChosenOnesCalendar() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        AccountManager accountManager = AccountManager.get(app);
        // Two accounts are added. The radio list shows them in this order, so the second button is
        // the account that gets the calendar inserted next.
        shadowOf(accountManager).addAccount(new Account("jan.kowalski@example.com", "com.google"));
        shadowOf(accountManager).addAccount(new Account("anna.nowak@example.com", "com.google"));
        // Only the second account gets a primary calendar, and its id is what the new event must
        // carry.
        long annasCalendar = insertPrimaryCalendar("anna.nowak@example.com");

        SettingsActivity activity = open().get();
        SettingsActivityTest.<CheckBoxPreference>pref(activity, SettingsActivity.CALENDAR_SYNCHRONIZATION).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup accounts = dialog.findViewById(R.id.radio_group);
        assertEquals(2, accounts.getChildCount());
        assertEquals("anna.nowak@example.com", ((RadioButton) accounts.getChildAt(1)).getText().toString());
        accounts.getChildAt(1).performClick();
        clickPositive(dialog);
        // Confirming stores the chosen account's name.
        assertEquals("anna.nowak@example.com", prefs.getString(SettingsActivity.SYNCHRONIZATION_ACCOUNT, null));

        Calendar today = Calendar.getInstance();
        int d = today.get(Calendar.DAY_OF_MONTH), m = today.get(Calendar.MONTH), y = today.get(Calendar.YEAR);
        // An event written after synchronization is set up is expected in the chosen account's
        // calendar, found by the returned id in the provider's event table.
        long eventId = new KalendarDBHelper(app).createEvent(new Udalost(0, 0, "Zebranie", false, 10, 0, d, m, y,
                11, 0, d, m, y, false, 9, 30, d, m, y, Udalost.TypOpakovania.REPEAT_NEVER,
                Udalost.TrvanieOpakovania.UD_REPEAT_FOREVER, 0, d, m, y, VlastneOpakovanie.getInitialValues(today), ""));
        try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.CALENDAR_ID}, CalendarContract.Events._ID + " = ?",
                new String[]{String.valueOf(eventId)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(annasCalendar, c.getLong(0));
        }
    }

    @Test
    public void calendarSynchronizationWithoutAccountOffersToAddOne() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        SettingsActivity activity = open().get();
        CheckBoxPreference synchronization = pref(activity, SettingsActivity.CALENDAR_SYNCHRONIZATION);
        synchronization.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();

        // With no account, the box is turned back off and a dialog offers to create one.
        assertFalse(synchronization.isChecked());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.create_account_dialog_text), message(dialog).toString());
        clickPositive(dialog);
        // Confirming opens the system's add-account screen.
        assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void calendarSynchronizationAsksForCalendarAccessFirst() {
        // There is one account but no calendar access, so turning synchronization on first
        // explains and then requests access.
        shadowOf(AccountManager.get(app)).addAccount(new Account("jan.kowalski@example.com", "com.google"));

        // refused: the setting goes off again
        ActivityController<SettingsActivity> refused = open();
        ShadowActivity.PermissionsRequest request = requestCalendarAccessBySynchronization(refused.get());
        refused.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Refusal turns the setting back off; the default of true makes a missing value fail too.
        assertFalse(prefs.getBoolean(SettingsActivity.CALENDAR_SYNCHRONIZATION, true));
        // Destroyed before a second screen is opened for the granted case.
        refused.pause().stop().destroy();

        // granted: the account is offered
        SettingsActivity activity = open().get();
        request = requestCalendarAccessBySynchronization(activity);
        // Granting on the application as well as in the result keeps later permission checks in
        // line with the answer.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        RadioGroup accounts = ShadowDialog.getLatestDialog().findViewById(R.id.radio_group);
        // The single account is offered.
        assertEquals(1, accounts.getChildCount());
    }

    /** Turns synchronization on and confirms the explanation; returns the permission request. */
    private static ShadowActivity.PermissionsRequest requestCalendarAccessBySynchronization(SettingsActivity activity) {
        SettingsActivityTest.<CheckBoxPreference>pref(activity, SettingsActivity.CALENDAR_SYNCHRONIZATION).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the explanation is what sends the request.
        clickPositive(ShadowDialog.getLatestDialog());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(SettingsActivity.PERMISSIONS_REQUEST_CALENDAR_ACCESS_SETTINGS_ACTIVITY_CALENDAR_SYNCHRONIZATION, request.requestCode);
        return request;
    }

    private long insertPrimaryCalendar(String account) {
        // CalendarContract lets only a sync adapter insert calendars, which needs the caller flag
        // and the account name and type in the URI.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google").build();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, account);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        values.put(CalendarContract.Calendars.NAME, account);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, account);
        values.put(CalendarContract.Calendars.IS_PRIMARY, 1);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        // Owner access marks the calendar as fully writable for its account.
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        // The new row's id is the last segment of the returned URI.
        return Long.parseLong(app.getContentResolver().insert(uri, values).getLastPathSegment());
    }

    @Test
    public void ownLocationStoresTheCoordinatesAndAddressOfTheGpsFixAndStandardTheDefault() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(LocationManager.class);
        // Only GPS is enabled, so the location comes from that provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Address address = new Address(new Locale("pl", "PL"));
        address.setAddressLine(0, "Rynek Główny 1, Kraków");
        // The geocoder shadow answers any position with this one address.
        AnsweringGeocoder.addresses = Collections.singletonList(address);

        SettingsActivity activity = open().get();
        ListPreference location = pref(activity, SettingsActivity.SUNRISE_SUNSET_LOCATION);
        // With permissions already granted, choosing the own-location value makes the screen wait
        // for a location.
        location.setValue(SettingsActivity.SUNRISE_SUNSET_LOCATION_OWN);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.0614);
        fix.setLongitude(19.9372);
        fix.setTime(System.currentTimeMillis());
        // The simulated location is delivered to listeners registered for GPS.
        shadowOf(locationManager).simulateLocation(fix);
        // Polled because the address is written only once the location has been handled and the
        // geocoder has answered.
        waitFor(() -> prefs.getString("sunrise_sunset_own_location_address", null) != null);

        // The value is degrees, minutes, seconds and hemisphere. For latitude, 50.0614° gives 50°,
        // 0.0614 × 60 = 3.684′ and 0.684 × 60 ≈ 41″. For longitude, 19.9372° gives 56′ and 0.232 ×
        // 60 ≈ 13.9″, stored as 14.
        assertEquals("50;3;41;N;19;56;14;E", prefs.getString("sunrise_sunset_coordinates", null));
        // The stored address begins with a line break before the address line.
        assertEquals("\nRynek Główny 1, Kraków", prefs.getString("sunrise_sunset_own_location_address", null));
        assertEquals(SettingsActivity.SUNRISE_SUNSET_LOCATION_OWN, prefs.getString(SettingsActivity.LAST_VALID_LOCATION, null));
        assertTrue(location.getSummary().toString().contains("Rynek Główny 1, Kraków"));

        // Going back to standard restores the default place's coordinates.
        location.setValue(SettingsActivity.SUNRISE_SUNSET_LOCATION_STANDARD);
        assertEquals("51;45;33;N;19;27;21;E", prefs.getString("sunrise_sunset_coordinates", null));
        assertEquals(SettingsActivity.SUNRISE_SUNSET_LOCATION_STANDARD, prefs.getString(SettingsActivity.LAST_VALID_LOCATION, null));
    }

    @Test
    public void refusedLocationPermissionFallsBackToStandardWithTheMessage() {
        SettingsActivity activity = open().get();
        ListPreference location = pref(activity, SettingsActivity.SUNRISE_SUNSET_LOCATION);
        // Without location permission, this choice triggers a permission request instead of a
        // location.
        location.setValue(SettingsActivity.SUNRISE_SUNSET_LOCATION_OWN);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(SettingsActivity.PERMISSIONS_REQUEST_LOCATION, request.requestCode);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        // Refusal puts the preference back on the standard place and explains why in a dialog.
        assertEquals(SettingsActivity.SUNRISE_SUNSET_LOCATION_STANDARD, location.getValue());
        assertEquals(app.getString(R.string.access_to_location_denied_message), message(ShadowDialog.getLatestDialog()).toString());
    }

    @Test
    public void withoutGooglePlayServicesTheNetworkLocationFallsBackWithTheMessage() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Network location is enabled and permitted, but the Google services message is expected,
        // so this path ends on the standard place.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SettingsActivity activity = open().get();
        ListPreference location = pref(activity, SettingsActivity.SUNRISE_SUNSET_LOCATION);
        location.setValue(SettingsActivity.SUNRISE_SUNSET_LOCATION_OWN);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SettingsActivity.SUNRISE_SUNSET_LOCATION_STANDARD, location.getValue());
        // the location settings check that the code still starts may fail later with a dialog of its own
        List<String> messages = new ArrayList<>();
        // Only dialogs with a standard message view are read, so dialogs with their own layout are
        // skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(android.R.id.message) != null) messages.add(message(dialog).toString());
        }
        assertTrue(messages.contains(app.getString(R.string.google_services_not_available_message)));
    }

    @Test
    public void withoutNotificationPermissionTheNotificationSettingsShowOff() {
        SettingsActivity activity = open().get();
        // POST_NOTIFICATIONS is not granted, so the nameday box shows unchecked and false is
        // written; the default of true proves the write.
        assertFalse(SettingsActivityTest.<CheckBoxPreference>pref(activity, SettingsActivity.MENINY_NOTIFICATIONS).isChecked());
        assertFalse(prefs.getBoolean(SettingsActivity.MENINY_NOTIFICATIONS, true));
        // Missed-event reminders are set to none as well.
        assertEquals(SettingsActivity.MISSED_EVENTS_NONE, SettingsActivityTest.<ListPreference>pref(activity, SettingsActivity.MISSED_EVENTS).getValue());
    }

    @Test
    public void leavingTheScreenBeforeTheCalendarsAnswerLeavesNoFailureBehind() throws InterruptedException {
        // Synchronized because failures may be reported from background threads.
        List<Throwable> failures = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Any uncaught failure, from any thread, is collected instead of ending the run; the
        // previous handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> failures.add(failure));
        try {
            // The screen is torn down before it resumes, while its calendar query may still be
            // pending.
            Robolectric.buildActivity(SettingsActivity.class).create().start().stop().destroy();
            // the screen's thread that waits for the calendars, and the list it then posts
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement frame : thread.getStackTrace()) {
                    // Threads running code of the fragment's nested or anonymous classes are the
                    // ones the screen started.
                    if (frame.getClassName().startsWith(SettingsActivity.SettingsFragment.class.getName() + "$")) {
                        // While waiting, the main looper keeps running, so anything such a thread
                        // posts executes against the destroyed screen, where any failure would
                        // surface.
                        while (thread.isAlive()) {
                            shadowOf(Looper.getMainLooper()).idle();
                            thread.join(20);
                        }
                    }
                }
            }
            // A last idle runs what the threads posted just before they ended.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Collections.emptyList(), failures);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void withoutSiblingCalendarTheMainCalendarChoiceIsDisabledAndThisAppIsMain() {
        ListPreference mainCalendar = pref(open().get(), SettingsActivity.CALENDAR_FOR_NOTIFICATION);
        // With no other calendar found, the summary says so and this app is recorded as the main
        // calendar; the default of false makes that write necessary.
        assertEquals(app.getString(R.string.other_calendar_not_found), mainCalendar.getSummary().toString());
        assertTrue(prefs.getBoolean(MessengerService.IS_MAIN_CALENDAR, false));
    }
}
