/*
 * Drives MainActivity's contacts view under Robolectric and checks the rows it shows: today's name
 * days from contacts added with addContact, birthdays with age once the subscription data are
 * saved, the switch to and from the calendar pager, reload on resume, and the screen shown when
 * contacts access is denied. Rows are read with rowsWhen, which polls the list because the loader
 * fills it on another thread. Every test starts from setUp, which puts a synchronous WorkManager
 * in place, and tearDown removes it again.
 */
package sk.obdelio.app.kalendarpl.contactslist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import host.ContactsProviderStandIn;
import host.HostStandIns;
import sk.obdelio.app.kalendarpl.MainActivity;
import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.SynchronousWorkManager;
import sk.obdelio.app.kalendarpl.dailytasks.DailyTasksUtils;
import sk.obdelio.app.kalendarpl.data.DenMesiacRok;
import sk.obdelio.app.kalendarpl.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarpl.utils.AppUtils;
import sk.obdelio.app.kalendarpl.versionpro.ProUtils;

/**
 * The contacts view of MainActivity: today's name days and birthdays among the contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsViewTest {

    /**
     * The Robolectric application of the running test, reset by setUp before each test.
     */
    private Application app;

    @Before
    public void setUp() {
        // HostStandIns is installed and READ_CONTACTS granted before the WorkManager is put in
        // place. Only the permission test takes READ_CONTACTS away again.
        app = RuntimeEnvironment.getApplication();
        HostStandIns.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        SynchronousWorkManager.install(app);
    }

    @After
    public void tearDown() {
        // The WorkManager delegate is static, so leaving it set would carry this test's
        // application into the next test.
        SynchronousWorkManager.uninstall();
    }

    @Test
    public void namedayNotificationOpensContactsViewWithTodaysNamedays() {
        ContactsProviderStandIn.addContact(app, todaysName(), "Nowak", null);
        ContactsProviderStandIn.addContact(app, "Nikt", "Kowalski", null);
        // The flag passed is false. The call goes through the synchronous WorkManager, and idle
        // then runs whatever it posted to the main looper, so notification 1 exists before it is
        // read.
        DailyTasksUtils.createBirthdayNamedayNotificationConditionally(app, false);
        idle();
        // The content intent may carry several saved intents, and the last one is the activity
        // that is launched, with the others as its back stack.
        Intent[] intents = shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(1).contentIntent).getSavedIntents();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intents[intents.length - 1]).setup().get();

        // The expected rows are a header that lists all of today's names, then the matching
        // contact's visible texts joined by a space. The second contact must not add a row.
        assertEquals(Arrays.asList(app.getString(R.string.meniny_dnes, todaysNames()), todaysName() + " Nowak"),
                rowsWhen(activity, rows -> !rows.isEmpty()));
        assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
        // Opening the view from the notification is expected to store today as an int from
        // calendarToInt under this key.
        assertEquals(AppUtils.calendarToInt(Calendar.getInstance()),
                PreferenceManager.getDefaultSharedPreferences(app).getInt("notification_last_clicked_or_deleted", 0));
    }

    @Test
    public void todaysBirthdaysWithAgeAreListedOnlyInPro() {
        Calendar today = Calendar.getInstance();
        // MONTH is zero-based, hence the +1. Locale.ROOT keeps the digits ASCII, so a run in May
        // on the 7th gives "1992-05-07".
        ContactsProviderStandIn.addContact(app, "Nikt", "Nowak", String.format(Locale.ROOT, "1992-%02d-%02d",
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)));

        List<String> rows = rowsWhen(launchContactsView().get(), r -> !r.isEmpty());
        // Before the subscription is saved, the birthday contact must appear in no row.
        assertFalse(String.join("|", rows).contains("Nikt"));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ProUtils.saveSubscriptionData("1", app);
        // A new activity is launched so that the list is loaded again with the subscription in
        // place.
        rows = rowsWhen(launchContactsView().get(), r -> !r.isEmpty());
        // The age is the current year minus 1992, so the row reads "Nikt Nowak (" + age + " l.)"
        // right after the birthday header.
        int age = today.get(Calendar.YEAR) - 1992;
        assertEquals(Arrays.asList(app.getString(R.string.narodeniny_dnes), "Nikt Nowak (" + age + " l.)"), rows.subList(0, 2));
    }

    @Test
    public void menuSwitchesBetweenCalendarAndContacts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // The calendar is shown first, and there the contacts list is not in the layout at all.
        assertNull(activity.findViewById(android.R.id.list));

        shadowOf(activity).clickMenuItem(R.id.action_show_contacts);
        assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
        // rowsWhen is used here only to wait until the list has loaded; it fails the test if that
        // never happens.
        rowsWhen(activity, rows -> !rows.isEmpty());

        shadowOf(activity).clickMenuItem(R.id.action_show_calendar);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        assertNull(activity.findViewById(android.R.id.list));
    }

    @Test
    public void changedSelectionCriteriaReloadTheListOnReturn() {
        ActivityController<MainActivity> controller = launchContactsView();
        rowsWhen(controller.get(), rows -> !rows.isEmpty());
        // The contact is added after the first load, so it can only show up if the list is loaded
        // again.
        ContactsProviderStandIn.addContact(app, todaysName(), "Nowak", null);

        // The static flag is what asks the fragment to reload on its next resume. It has to be set
        // before pause and resume.
        ContactsListFragment.contactListSelectionCriteriaChanged = true;
        controller.pause().resume();

        rowsWhen(controller.get(), rows -> rows.contains(todaysName() + " Nowak"));
        // After reloading, the fragment is expected to clear the flag, so a later resume does not
        // load again.
        assertFalse(ContactsListFragment.contactListSelectionCriteriaChanged);
    }

    @Test
    public void withoutContactsAccessItAsksForItAndListsNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        ContactsProviderStandIn.addContact(app, todaysName(), "Nowak", null);
        MainActivity activity = launchContactsView().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.accessToContactsExplanationTitle), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The permission request after the positive button is posted to the main looper, so idle
        // runs it before it is checked.
        idle();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_CONTACTS));
        ListView list = activity.findViewById(android.R.id.list);
        // Even though a contact exists, nothing is listed, and the empty view explains that access
        // is needed.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.accessToContactsNeeded), ((TextView) list.getEmptyView()).getText().toString());
    }

    /**
     * The extra show_fragment with value 1 opens MainActivity straight on the contacts view. setup
     * takes it through create, start and resume.
     */
    private ActivityController<MainActivity> launchContactsView() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("show_fragment", 1)).setup();
    }

    private static String todaysNames() {
        Calendar c = Calendar.getInstance();
        // The names come from the real-time Calendar, not a mocked one, so they always match the
        // day the test runs.
        return KalendarDataLanguageSpecific.getMeninyNesklonovane(
                new DenMesiacRok(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR)));
    }

    private static String todaysName() {
        // Only the first of the comma-separated names is kept, trimmed, so "A, B" gives "A".
        return todaysNames().split(",")[0].trim();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's rows (each its visible texts) once the loader, on a thread of its own, gave them. */
    private static List<String> rowsWhen(MainActivity activity, Predicate<List<String>> ready) {
        // Polls for up to 60 s in 20 ms steps. Each pass runs the main looper, then rebuilds all
        // rows by asking the adapter for a fresh view with a null convertView. On timeout the test
        // fails with the last rows read, and an interrupt becomes an AssertionError.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            ListView list = activity.findViewById(android.R.id.list);
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                rows.add(String.join(" ", visibleTexts(list.getAdapter().getView(i, null, list))));
            }
            if (ready.test(rows)) {
                return rows;
            }
            if (System.currentTimeMillis() > end) {
                fail("rows: " + rows);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is GONE or INVISIBLE hides its whole subtree. Otherwise the walk is depth
        // first, with a view's own text before its children's, so texts follow the layout order.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
