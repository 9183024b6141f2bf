/*
 * Robolectric tests of the export and import screen. Each test fills the app's calendar through
 * KalendarDBHelper, opens the activity and clicks its buttons. It then waits on the main looper
 * until the screen's background work shows a dialog, a toast or a started intent. Export goes out
 * as an ACTION_SEND chooser whose stream is an iCalendar file served by FileProvider. Import
 * receives a document Uri through a simulated ACTION_OPEN_DOCUMENT result. Results are checked by
 * reading event titles back from CalendarContract. Every test sets up the app the same way, and
 * tearDown restores the default time zone that one test changes.
 */
package sk.obdelio.app.kalendarpl.exportimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Supplier;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.HostStandIns;
import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.data.Udalost;
import sk.obdelio.app.kalendarpl.data.Udalost.TrvanieOpakovania;
import sk.obdelio.app.kalendarpl.data.Udalost.TypOpakovania;
import sk.obdelio.app.kalendarpl.data.VlastneOpakovanie;
import sk.obdelio.app.kalendarpl.db.KalendarDBHelper;

@RunWith(RobolectricTestRunner.class)
public class ExportImportActivityTest {

    /**
     * Must equal the FileProvider authority the activity uses for exported files; the export test
     * asserts it, and file() builds its Uris with it.
     */
    private static final String AUTHORITY = "sk.obdelio.app.kalendarpl.fileprovider";

    private Application app;
    private ExportImportActivity activity;
    /**
     * Captured when each test instance is created, before any test changes the JVM-wide default,
     * so tearDown can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // each test is a new process: FileProvider keeps the files directory of its process
        Field fileProviderRoots = FileProvider.class.getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((Map<?, ?>) fileProviderRoots.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        // Both calendar permissions are granted up front, so the screen and the helper can read
        // and write CalendarContract without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        HostStandIns.install(app);
        new KalendarDBHelper(app).init();
    }

    @After
    public void tearDown() {
        // TimeZone.setDefault affects the whole JVM, so the zone set by the export test would
        // otherwise carry into later tests.
        TimeZone.setDefault(zone);
    }

    @Test
    public void exportWritesBothEventsAndTheirImportAddsThemOnceThenReportsDuplicates() throws Exception {
        // west of UTC, where an all-day date read in the local zone is the day before
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        KalendarDBHelper db = new KalendarDBHelper(app);
        Calendar day = new GregorianCalendar(2030, Calendar.MARCH, 4);
        // A timed event from 10:00 to 11:00 on 4 March 2030 (months count from zero, so 2 is
        // March) with the note "tort".
        db.createEvent(new Udalost(0, 0, "Imieniny Kazimierza", false, 10, 0, 4, 2, 2030, 11, 0, 4, 2, 2030,
                true, 9, 30, 4, 2, 2030, TypOpakovania.REPEAT_NEVER, TrvanieOpakovania.UD_REPEAT_FOREVER, 0,
                4, 2, 2030, VlastneOpakovanie.getInitialValues(day), "tort"));
        // The second event is dated 12 May 2030 (month 4), repeats yearly and is created with the
        // boolean after the title set to true. The assertion on its start date below checks that
        // it stays 20300512.
        db.createEvent(new Udalost(0, 0, "Urodziny Ani", true, 0, 0, 12, 4, 2030, 0, 0, 12, 4, 2030,
                false, 0, 0, 12, 4, 2030, TypOpakovania.REPEAT_YEARLY, TrvanieOpakovania.UD_REPEAT_FOREVER, 0,
                12, 4, 2030, VlastneOpakovanie.getInitialValues(day), ""));
        openScreen();

        activity.findViewById(R.id.button_export_calendar_events).performClick();
        // The export runs in the background, so await keeps idling the looper until the chooser
        // has been started. The chooser carries the real ACTION_SEND intent in EXTRA_INTENT.
        Intent chooser = await(() -> shadowOf(activity).getNextStartedActivity());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri exported = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AUTHORITY, exported.getAuthority());

        List<String> summaries = new ArrayList<>();
        List<String> starts = new ArrayList<>();
        // Reads the exported file back through the content resolver and the FileProvider Uri, then
        // parses it with ical4j. The cast holds only while every component in the file is a
        // VEvent.
        try (InputStream ics = app.getContentResolver().openInputStream(exported)) {
            for (Component component : new CalendarBuilder().build(ics).getComponents()) {
                summaries.add(((VEvent) component).getSummary().getValue());
                starts.add(((VEvent) component).getStartDate().getValue());
            }
        }
        assertEquals(Arrays.asList("Imieniny Kazimierza", "Urodziny Ani"), summaries);
        // Index 1 is the 12 May event; in New York a date read back in local time would come out
        // as 20300511.
        assertEquals("20300512", starts.get(1));

        // into an empty calendar
        db.deleteCalendar();
        // After deleteCalendar, the same file is imported into a calendar with no events, so both
        // events count as new.
        new KalendarDBHelper(app).init();
        pick(exported);
        // The import first asks for confirmation and reports how many events it will add; nothing
        // is written until the positive button is clicked.
        AlertDialog dialog = awaitDialog(R.string.import_existing_data_title);
        assertEquals(app.getString(R.string.import_number_of_imported_events, 2), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast(R.string.import_successful);
        assertEquals(Arrays.asList("Imieniny Kazimierza", "Urodziny Ani"), titlesInAppCalendar());

        // Importing the same file a second time finds both events already present. The dialog
        // reports 2 duplicates, the toast says import is not necessary, and the count stays at 2.
        pick(exported);
        dialog = awaitDialog(R.string.import_existing_data_title);
        assertTrue(message(dialog).contains(app.getString(R.string.import_number_of_duplicated_events, 2)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast(R.string.import_not_necessary);
        assertEquals(2, titlesInAppCalendar().size());
    }

    @Test
    public void acldFileInTheAppsFormatIsImportedAndAnotherFormatIsRefused() throws Exception {
        // Local time 4 May 2030 10:00 in epoch milliseconds; the end is one hour later, 3,600,000
        // ms on.
        long from = new GregorianCalendar(2030, Calendar.MAY, 4, 10, 0).getTimeInMillis();
        long to = from + 3600000L;
        // The header line has four quoted fields, and each event line ends with a semicolon. A
        // doubled quote inside a quoted field stands for one quote, so the title is read as
        // Imieniny "Floriana" and the last field, "w pracy", as the note.
        Uri acld = file("export.acld", "\"Obdelio\";\"calendar\";\"V1\";\"2025-01-01 12:00:00\";\n"
                + "\"Imieniny \"\"Floriana\"\"\";false;" + from + ";10;0;4;5;2030;" + to + ";11;0;4;5;2030;"
                + "false;" + from + ";0;0;0;0;0;0;0;0;" + from + ";4;5;2030;\"w pracy\";\n");
        openScreen();

        pick(acld);
        AlertDialog dialog = awaitDialog(R.string.import_existing_data_title);
        assertEquals(app.getString(R.string.import_number_of_imported_events, 1), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast(R.string.import_successful);
        // Looks the event up by its unescaped title and start time; exactly one match shows it was
        // imported once.
        List<Udalost> imported = new KalendarDBHelper(app).readEvent("Imieniny \"Floriana\"", 0, from);
        assertEquals(1, imported.size());
        assertEquals("w pracy", imported.get(0).poznamka);

        // A two-column file is refused even with the .acld extension, so the check is on the
        // content and not the name.
        pick(file("imieniny.acld", "\"Imię\";\"Data\"\n\"Florian\";\"4.5.\"\n"));
        awaitToast(R.string.import_error_wrong_csv_file_format);
        // Clears the last toast; the next refusal shows the same text, and without the reset the
        // earlier toast would satisfy awaitToast at once.
        ShadowToast.reset();
        pick(file("imieniny.txt", "Florian 4.5."));
        awaitToast(R.string.import_error_wrong_csv_file_format);
    }

    @Test
    public void deleteAllAsksAndThenRemovesTheEvents() {
        KalendarDBHelper db = new KalendarDBHelper(app);
        Calendar day = new GregorianCalendar(2030, Calendar.MARCH, 4);
        db.createEvent(new Udalost(0, 0, "Imieniny Kazimierza", false, 10, 0, 4, 2, 2030, 11, 0, 4, 2, 2030,
                false, 10, 0, 4, 2, 2030, TypOpakovania.REPEAT_NEVER, TrvanieOpakovania.UD_REPEAT_FOREVER, 0,
                4, 2, 2030, VlastneOpakovanie.getInitialValues(day), ""));
        assertEquals(1, titlesInAppCalendar().size());
        openScreen();

        activity.findViewById(R.id.button_delete_all_calendar_events).performClick();
        AlertDialog dialog = awaitDialog(R.string.delete_all_calendar_events_title);
        // While the confirmation dialog is showing nothing has been deleted yet.
        assertEquals(1, titlesInAppCalendar().size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog = awaitDialog(R.string.delete_data_successful_title);
        assertEquals(0, titlesInAppCalendar().size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dismissed dialog, which finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private void openScreen() {
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be clicked.
        activity = Robolectric.buildActivity(ExportImportActivity.class).setup().get();
    }

    /** Picks the document in the file picker the import button opens. */
    private void pick(Uri document) {
        activity.findViewById(R.id.button_import_calendar_events).performClick();
        // The import button must start an ACTION_OPEN_DOCUMENT request for a result. receiveResult
        // then hands the Uri back as if the user had chosen it.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
    }

    private Uri file(String name, String content) throws IOException {
        // Files go in the app's files directory, which must lie under a root exposed for
        // AUTHORITY, or getUriForFile throws IllegalArgumentException.
        File file = new File(app.getFilesDir(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        }
        return FileProvider.getUriForFile(app, AUTHORITY, file);
    }

    /** Titles of the events in the app's calendar, in start order. */
    private List<String> titlesInAppCalendar() {
        List<String> titles = new ArrayList<>();
        // Collects titles from every calendar id the helper reports; they are ordered by DTSTART
        // within each calendar, and calendars follow one another.
        for (Long calendarId : new KalendarDBHelper(app).getCalendarIds()) {
            try (Cursor cursor = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                    new String[]{CalendarContract.Events.TITLE}, CalendarContract.Events.CALENDAR_ID + " = ?",
                    new String[]{String.valueOf(calendarId)}, CalendarContract.Events.DTSTART)) {
                while (cursor.moveToNext()) {
                    titles.add(cursor.getString(0));
                }
            }
        }
        return titles;
    }

    private AlertDialog awaitDialog(int titleId) {
        return await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing AlertDialog whose title matches counts, so a dismissed or different
            // dialog from an earlier step keeps await polling.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
                if (title != null && app.getString(titleId).equals(title.getText().toString())) {
                    return (AlertDialog) dialog;
                }
            }
            return null;
        });
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void awaitToast(int textId) {
        // Maps a match to TRUE and anything else to null, because await treats null as not yet.
        await(() -> app.getString(textId).equals(ShadowToast.getTextOfLatestToast()) ? Boolean.TRUE : null);
    }

    /** Runs the main looper until the screen's background work delivers a value. */
    private static <T> T await(Supplier<T> value) {
        // Allows up to 60 seconds. Each pass idles the main looper so posted callbacks run, then
        // checks the value. The value is checked before the deadline, so a result that arrives on
        // the last pass is still returned.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The 20 ms sleep leaves time for background threads to post their results to the
                // main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
