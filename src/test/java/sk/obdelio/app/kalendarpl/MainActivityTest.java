/*
 * Drives MainActivity under Robolectric from launch to the screens it starts. Each test builds the
 * activity with a launcher or date intent and idles the main looper. It then reads the pager's
 * current month page by walking its view tree, both for texts and for day cells tagged with a date
 * Bundle. Taps go through those cells into the day dialog fragment, which is found by its tag, and
 * started screens are checked from the shadow's queue of started intents. Calendar permission is
 * granted on the application before any step that needs it.
 */
package sk.obdelio.app.kalendarpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import host.HostStandIns;
import sk.obdelio.app.kalendarpl.data.DenMesiacRok;
import sk.obdelio.app.kalendarpl.data.KalendarData;
import sk.obdelio.app.kalendarpl.data.KalendarDataDniMesiace;
import sk.obdelio.app.kalendarpl.data.StatnySviatok;
import sk.obdelio.app.kalendarpl.data.Udalost;
import sk.obdelio.app.kalendarpl.data.VlastneOpakovanie;
import sk.obdelio.app.kalendarpl.db.KalendarDBHelper;
import sk.obdelio.app.kalendarpl.exportimport.ExportImportActivity;
import sk.obdelio.app.kalendarpl.versionpro.GetProActivity;

/**
 * The main screen through MainActivity: month pages, the day dialog, the menu and the calendar
 * access asked before a day's events open.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installed before each test, before any activity is built.
        HostStandIns.install(app);
        // Statics outlive a test: a day dialog an earlier test left open would block the taps.
        MainActivity.showingDayDialog = false;
    }

    private MainActivity launch(Intent intent) {
        // setup() carries the activity through create, start, post-create, resume and visible. The
        // idle then runs what those callbacks posted, such as building the pager's pages, so the
        // pages exist when a test reads them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private Intent launcherIntent() {
        // A plain launch with no date extras; the launch test expects it to open on the current
        // month.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
    }

    private Intent dateIntent(int day, int month, int year) {
        // The month is 0-based like Calendar's constants: for example, Calendar.MAY (4) with 2027
        // opens the page titled "Maj 2027".
        return new Intent(app, MainActivity.class).putExtra("show_fragment", 0)
                .putExtra("day", day).putExtra("month", month).putExtra("year", year);
    }

    private static void idle() {
        // Robolectric holds tasks posted to the main thread until the looper is idled, so without
        // this, clicks and fragment commits would not take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.pager);
    }

    private static String title(MainActivity activity) {
        ViewPager pager = pager(activity);
        // The title comes from the adapter for the current index: for example, "Czerwiec 2027"
        // after one step from May 2027.
        return pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString();
    }

    /** The view of the month page shown (the adapter hands back the page it already made). */
    private static View currentPage(MainActivity activity) {
        ViewPager pager = pager(activity);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private static List<String> texts(View view) {
        // Pre-order walk: a view's own text comes before its children's, and a view that is both a
        // TextView and a ViewGroup adds both.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The day cell whose tag holds this date (month 0-based). */
    private static View cell(View view, int day, int month) {
        // Only views tagged with a Bundle count as day cells, and the year is not compared, so day
        // and month alone must pick the cell on the page shown.
        if (view.getTag() instanceof Bundle) {
            Bundle date = (Bundle) view.getTag();
            if (date.getInt("day") == day && date.getInt("month") == month) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = cell(((ViewGroup) view).getChildAt(i), day, month);
                if (found != null) {
                    return found;
                }
            }
        }
        // No match gives null, and callers that click or read the result then fail with a
        // NullPointerException rather than an assertion.
        return null;
    }

    private static View openDayDialog(MainActivity activity, int day, int month) {
        // The idle lets the click's fragment transaction commit before the dialog is looked up by
        // its tag.
        cell(currentPage(activity), day, month).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dayFragment");
        assertNotNull(dialog);
        return dialog.getView();
    }

    private void grantCalendarAccess() {
        // Robolectric's permission checks read this grant list, so it must be set before the code
        // under test checks access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    private static void assertStarted(MainActivity activity, Class<?> screen, int day, int month, int year) {
        // Each call takes the next intent off the shadow's queue, so a second check sees the next
        // started screen, or null if none is left.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the comparison.
        assertEquals(day, started.getIntExtra("day", -1));
        assertEquals(month, started.getIntExtra("month", -1));
        assertEquals(year, started.getIntExtra("year", -1));
    }

    @Test
    public void launchShowsCurrentMonthWithEachDaysNamesAndItsHolidays() {
        MainActivity activity = launch(launcherIntent());
        Calendar today = Calendar.getInstance();
        int month = today.get(Calendar.MONTH), year = today.get(Calendar.YEAR);

        assertEquals(KalendarDataDniMesiace.getMonthOfYearCapitalLetter(month) + " " + year, title(activity));
        View page = currentPage(activity);
        List<String> pageTexts = texts(page);
        // getActualMaximum gives this month's length (for example, 28 in a non-leap February), so
        // the cell of every real day is checked.
        for (int day = 1; day <= today.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
            DenMesiacRok date = new DenMesiacRok(day, month, year);
            List<String> cellTexts = texts(cell(page, day, month));
            assertTrue(cellTexts.contains(Integer.toString(day)));
            assertTrue(cellTexts.contains(KalendarData.getMeniny(date)));
            StatnySviatok holiday = KalendarData.findStatnySviatok(date);
            if (holiday != null) {
                // The holiday header must appear on the page whenever a day of the month has a
                // holiday.
                assertTrue(pageTexts.contains(app.getString(R.string.sviatky)));
                // A day of rest is listed by its text alone; other holidays add their extra
                // information after a space.
                assertTrue(pageTexts.contains(holiday.jeDnomPracovnehoPokoja ? holiday.toString() : holiday + " " + holiday.doplnujuceInfo));
            }
        }
    }

    @Test
    public void swipeShowsNextMonthAndDateIntentOpensItsMonth() {
        MainActivity activity = launch(dateIntent(3, Calendar.MAY, 2027));
        assertEquals("Maj 2027", title(activity));
        List<String> may = texts(currentPage(activity));
        assertTrue(may.contains("3.5. Święto Narodowe Trzeciego Maja"));
        assertTrue(may.contains(KalendarData.getMeniny(new DenMesiacRok(3, Calendar.MAY, 2027))));

        // Moving the pager one index on shows the following month, and the idle lets that page
        // build its view before it is read.
        pager(activity).setCurrentItem(pager(activity).getCurrentItem() + 1);
        idle();
        assertEquals("Czerwiec 2027", title(activity));
        assertTrue(texts(cell(currentPage(activity), 30, Calendar.JUNE)).contains(KalendarData.getMeniny(new DenMesiacRok(30, Calendar.JUNE, 2027))));
    }

    /**
     * Native graphics makes draw() paint real pixels, which the event-mark check reads back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tapOnDayShowsItsNamesAndEventsAndNewOpensTheFormForThatDay() {
        // Access is granted before startAppWork and before the event is written, so both run with
        // calendar permission in place.
        grantCalendarAccess();
        MainActivity.startAppWork(app);
        Calendar today = Calendar.getInstance();
        int day = today.get(Calendar.DAY_OF_MONTH), month = today.get(Calendar.MONTH), year = today.get(Calendar.YEAR);
        // Today's single event; the dialog must show it as its time range with its title, and also
        // show the trailing text argument.
        new KalendarDBHelper(app).createEvent(new Udalost(0, 0, "Dentysta", false, 10, 0, day, month, year, 11, 0, day, month, year,
                false, 10, 0, day, month, year, Udalost.TypOpakovania.REPEAT_NEVER, Udalost.TrvanieOpakovania.UD_REPEAT_FOREVER, 0,
                day, month, year, VlastneOpakovanie.getInitialValues(today), "Karta pacjenta"));

        MainActivity activity = launch(launcherIntent());
        // the event mark is the triangle of the cell's top-right square on its edges
        View dayCell = cell(currentPage(activity), day, month);
        // The cell is drawn into an ARGB bitmap of its own size so colours can be sampled.
        Bitmap drawn = Bitmap.createBitmap(dayCell.getWidth(), dayCell.getHeight(), Bitmap.Config.ARGB_8888);
        dayCell.draw(new Canvas(drawn));
        int mark = app.getResources().getDimensionPixelSize(R.dimen.eventMarkBiggerSize), width = dayCell.getWidth();
        // With a mark size of 20 and a width of 100, the point (90, 5) lies inside the triangle
        // spanned by the square's top and right edges, while (80, 19), the square's bottom-left
        // corner, lies outside it. Differing colours show that the mark was drawn.
        assertTrue(drawn.getPixel(width - mark / 2, mark / 4) != drawn.getPixel(width - mark, mark - 1));

        View dialog = openDayDialog(activity, day, month);
        assertTrue(MainActivity.showingDayDialog);
        List<String> dialogTexts = texts(dialog);
        assertTrue(dialogTexts.contains(KalendarData.getMeniny(new DenMesiacRok(day, month, year))));
        assertTrue(dialogTexts.contains("10:00-11:00 Dentysta"));
        assertTrue(dialogTexts.contains("Karta pacjenta"));

        // The new-event button must both start the form for the tapped day and close the dialog,
        // which clears the flag.
        dialog.findViewById(R.id.day_dialog_new_button).performClick();
        idle();
        assertStarted(activity, NewEventActivity.class, day, month, year);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dayFragment"));
        assertFalse(MainActivity.showingDayDialog);
    }

    @Test
    public void dayDialogShowsEquinoxDstChangeAndSunriseSunsetOnlyWhenSet() {
        TimeZone zone = TimeZone.getDefault();
        // Equinox, summer time and sunrise are computed in the default zone, so it is fixed here
        // and restored in finally to keep other tests on the host zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        try {
            // 29 March 2026 is the last Sunday of March, when Warsaw moves its clocks forward; the
            // same page also holds 20 March.
            MainActivity activity = launch(dateIntent(29, Calendar.MARCH, 2026));
            View equinox = openDayDialog(activity, 20, Calendar.MARCH);
            assertTrue(texts(equinox).contains("Równonoc wiosenna"));
            assertTrue(texts(equinox).contains(app.getString(R.string.ziadna_udalost)));
            // These views are absent, not merely hidden, when the day has no summer-time change
            // and sunrise display is off.
            assertNull(equinox.findViewById(R.id.sunrise_time));
            assertNull(equinox.findViewById(R.id.dst_text));
            ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dayFragment")).dismiss();
            // Dismissing and idling removes the fragment, so the next tap opens a fresh dialog.
            idle();

            // commit() writes synchronously, so the dialog opened next reads the new setting.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_sunrise_sunset", true).commit();
            View dst = openDayDialog(activity, 29, Calendar.MARCH);
            assertEquals(app.getString(R.string.summer_time_begin), ((TextView) dst.findViewById(R.id.dst_text)).getText().toString());
            assertEquals(View.VISIBLE, dst.findViewById(R.id.dst_clock_forward_img).getVisibility());
            assertEquals(View.GONE, dst.findViewById(R.id.dst_clock_rewind_img).getVisibility());
            // the default place (51°45'33"N 19°27'21"E), in summer time
            assertEquals("6:25", ((TextView) dst.findViewById(R.id.sunrise_time)).getText().toString());
            assertEquals("19:10", ((TextView) dst.findViewById(R.id.sunset_time)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void menuItemsStartTheirScreensAndAboutLeadsToGetPro() {
        grantCalendarAccess();
        MainActivity activity = launch(launcherIntent());
        ShadowActivity shadow = shadowOf(activity);

        // clickMenuItem calls the activity's item handler directly, so the menu need not be opened
        // first.
        shadow.clickMenuItem(R.id.action_search_nameday);
        assertEquals(SearchNamedayActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.action_export_import);
        assertEquals(ExportImportActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Adding an event from the menu uses today's date.
        shadow.clickMenuItem(R.id.action_add_event);
        Calendar today = Calendar.getInstance();
        assertStarted(activity, NewEventActivity.class, today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH), today.get(Calendar.YEAR));

        shadow.clickMenuItem(R.id.action_about);
        // The newest alert dialog is read through its decor view, so every text in its custom
        // layout is collected.
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        List<String> aboutTexts = texts(about.getWindow().getDecorView());
        assertTrue(aboutTexts.contains("Kalendarz imienin"));
        assertTrue(aboutTexts.contains("Wersja 1.0"));
        about.findViewById(R.id.version_pro).performClick();
        assertEquals(GetProActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressAsksCalendarAccessWith203AndTheGrantOpensThatDaysEvents() {
        MainActivity activity = launch(dateIntent(1, Calendar.NOVEMBER, 2026));
        // Calendar access is not granted here, so the long press must show an explanation first
        // instead of starting a screen.
        cell(currentPage(activity), 11, Calendar.NOVEMBER).performLongClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(203, shadowOf(activity).getLastRequestedPermission().requestCode);

        grantCalendarAccess();
        // Robolectric does not answer permission requests itself, so the grant is set on the
        // application and the result is delivered by hand with the same request code.
        activity.onRequestPermissionsResult(203, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertStarted(activity, EditEventsActivity.class, 11, Calendar.NOVEMBER, 2026);
    }
}
