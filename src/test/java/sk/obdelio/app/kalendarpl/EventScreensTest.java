/*
 * Drives the event screens under Robolectric the way a user would. NewEventActivity is filled in
 * field by field, saved through its menu item and its dialogs are answered, while
 * EditEventsActivity lists one day's events and deletes marked ones. Both activities get their day
 * from the "day", "month" and "year" extras, counted from start, which setUp moves to tomorrow.
 * Results are checked on the screens, per day through KalendarDBHelper.readInstance, and for
 * reminders in the shadowed AlarmManager. setUp first waits for the main-calendar role, because
 * until the app holds it no reminder alarm is set.
 */
package sk.obdelio.app.kalendarpl;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

import host.HostStandIns;
import sk.obdelio.app.kalendarpl.data.DenMesiacRok;
import sk.obdelio.app.kalendarpl.data.KalendarDataDniMesiace;
import sk.obdelio.app.kalendarpl.data.SpinnerIntervalItem;
import sk.obdelio.app.kalendarpl.data.SpinnerRepeatingItem;
import sk.obdelio.app.kalendarpl.data.Udalost;
import sk.obdelio.app.kalendarpl.data.Udalost.TypOpakovania;
import sk.obdelio.app.kalendarpl.db.KalendarDBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The event screens driven as a user does: a day's list, the event form, editing and deleting.
 */
@RunWith(RobolectricTestRunner.class)
public class EventScreensTest {

    private Application app;
    private KalendarDBHelper db;
    /** Tomorrow, the first day of the events in these tests. */
    private final Calendar start = new GregorianCalendar();

    @Before
    public void setUp() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        // POST_NOTIFICATIONS is granted along with the calendar permissions before the app starts,
        // so the app's start-up runs with all three.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.POST_NOTIFICATIONS);
        HostStandIns.install(app);
        MainActivity.startAppWork(app);
        // Reminder alarms are set by the app that holds the main-calendar role; with no sibling
        // installed the app takes it itself.
        long end = System.currentTimeMillis() + 60000;
        // Polls the preference every 20 ms and idles the main looper between checks so the role
        // can be settled; the test fails after 60 seconds.
        while (!PreferenceManager.getDefaultSharedPreferences(app).getBoolean(MessengerService.IS_MAIN_CALENDAR, false)) {
            assertTrue("main-calendar role", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        db = new KalendarDBHelper(app);
        // start was set to now when the test object was created; moving it one day ahead makes
        // every form open on tomorrow, so its reminders lie in the future.
        start.add(Calendar.DAY_OF_MONTH, 1);
        // The flag is static and would carry over from an earlier test; clearing it lets the tests
        // assert that saving or deleting sets it again.
        MainActivity.eventDataChanged = false;
    }

    private DenMesiacRok day(int plusDays) {
        Calendar c = (Calendar) start.clone();
        c.add(Calendar.DAY_OF_MONTH, plusDays);
        return new DenMesiacRok(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
    }

    private Intent dayIntent(Class<?> cls, int plusDays) {
        DenMesiacRok d = day(plusDays);
        // The month extra is 0-based, as taken from Calendar.MONTH into DenMesiacRok.
        return new Intent(app, cls).putExtra("day", d.den).putExtra("month", d.mesiac).putExtra("year", d.rok);
    }

    private NewEventActivity form(int plusDays) {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // form's views exist before fields are typed.
        return Robolectric.buildActivity(NewEventActivity.class, dayIntent(NewEventActivity.class, plusDays)).setup().get();
    }

    private EditEventsActivity list(int plusDays) {
        return Robolectric.buildActivity(EditEventsActivity.class, dayIntent(EditEventsActivity.class, plusDays)).setup().get();
    }

    private static void type(NewEventActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static void select(NewEventActivity form, int spinnerId, int position) {
        ((Spinner) form.findViewById(spinnerId)).setSelection(position);
    }

    private static void save(NewEventActivity form) {
        // Saving is a menu click; validation and its error dialogs follow from that click.
        shadowOf(form).clickMenuItem(R.id.action_save_event);
    }

    /** Opens the time field's picker, sets the time and presses OK. */
    private static void setTime(NewEventActivity form, int fieldId, int hour, int minute) {
        // Clicking the time field opens a TimePickerDialog; the looper is idled once to show it
        // and once after OK so the field shows the new time.
        form.findViewById(fieldId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a dialog button; the dialog hands the click to its listener through the looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the platform id of the AlertDialog's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** An event at 8:00 on the day, entered in the form. */
    private void createThroughForm(int plusDays, String name, TypOpakovania opakovanie) {
        NewEventActivity form = form(plusDays);
        type(form, R.id.txtText, name);
        select(form, R.id.spinnerOpakovanie, SpinnerRepeatingItem.getPositionInSpinner(opakovanie));
        // The start time is left at the form's default, and isFinishing confirms that validation
        // passed and the form closed.
        save(form);
        assertTrue(form.isFinishing());
    }

    @Test
    public void dayListShowsItsEventsAndTheEmptyTextWithoutThem() {
        createThroughForm(0, "Dentysta", TypOpakovania.REPEAT_NEVER);

        EditEventsActivity list = list(0);
        ListView listView = list.findViewById(R.id.list_view);
        assertEquals(1, listView.getAdapter().getCount());
        View row = listView.getAdapter().getView(0, null, listView);
        // The row shows start time and name, "--:--" when no reminder is set, and the repetition
        // label.
        assertEquals("8:00 Dentysta", text(row, R.id.textEvent));
        assertEquals("--:--", text(row, R.id.textAlarm));
        assertEquals(app.getString(R.string.repeatNever), text(row, R.id.textRepeating));
        assertEquals(View.GONE, list.findViewById(android.R.id.empty).getVisibility());

        // The empty view is hidden while the list has rows and shown for the next day, which has
        // none.
        assertEquals(View.VISIBLE, list(1).findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void newEventFromTheFormIsOnItsDaysWithItsAlarmAndAnEmptyNameIsRefused() {
        NewEventActivity form = form(0);
        save(form);
        // An empty name is refused with the errorNoText dialog, and the form stays open.
        assertEquals(app.getString(R.string.errorNoText), message(dialog()));
        assertFalse(form.isFinishing());

        type(form, R.id.txtText, "Basen");
        setTime(form, R.id.txtOdCas, 18, 30);
        // The checkbox click turns the reminder on, so that its time field can be set.
        form.findViewById(R.id.cbUpozornenie).performClick();
        // Reminder at 18:00, half an hour before the 18:30 start.
        setTime(form, R.id.txtUpozornenieCas, 18, 0);
        select(form, R.id.spinnerOpakovanie, SpinnerRepeatingItem.getPositionInSpinner(TypOpakovania.REPEAT_WEEKLY));
        save(form);
        // Exact alarms are not allowed here (as on a new install): the form says so and offers the setting.
        AlertDialog exactAlarms = dialog();
        assertEquals(app.getString(R.string.exact_alarm_not_enabled_after_save_alert_message), message(exactAlarms));
        // The positive button opens the exact-alarm settings screen; the form still finishes and
        // the data-changed flag is set.
        press(exactAlarms, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(form).getNextStartedActivity().getAction());
        assertTrue(form.isFinishing());
        assertTrue(MainActivity.eventDataChanged);

        assertEquals("18:30 Basen", db.readInstance(day(0)).get(0).getFormatedString(app));
        assertEquals(0, db.readInstance(day(1)).size());
        // Weekly repetition: days 0 and 7 have the event, day 1 does not.
        assertEquals(1, db.readInstance(day(7)).size());
        DenMesiacRok d = day(0);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long reminder = Udalost.convertToMillis(18, 0, d.den, d.mesiac, d.rok);
        // The reminder is found by trigger time among all scheduled alarms, which also include the
        // app's other alarms; convertToMillis gives 18:00 on day 0 in millis.
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() == reminder));
    }

    @Test
    public void formRefusesEndBeforeStartLateReminderAndWeeklyStartOffTheChosenDays() {
        NewEventActivity form = form(0);
        type(form, R.id.txtText, "Zebranie");
        setTime(form, R.id.txtDoCas, 7, 0);
        save(form);
        // An end of 7:00 falls before the start, so saving is refused.
        assertEquals(app.getString(R.string.errorEndTimeBeforeBeginTime), message(dialog()));

        setTime(form, R.id.txtDoCas, 9, 0);
        form.findViewById(R.id.cbUpozornenie).performClick();
        setTime(form, R.id.txtUpozornenieCas, 9, 30);
        save(form);
        // A reminder at 9:30, later than the start, is refused with errorBadAlarmTime.
        assertEquals(app.getString(R.string.errorBadAlarmTime), message(dialog()));

        // 7:30 is before the start and passes that check, so the next refusal can only come from
        // the weekday rule.
        setTime(form, R.id.txtUpozornenieCas, 7, 30);
        select(form, R.id.spinnerOpakovanie, SpinnerRepeatingItem.getPositionInSpinner(TypOpakovania.REPEAT_USER_DEFINED));
        select(form, R.id.spinnerInterval, SpinnerIntervalItem.getPositionInSpinner(Udalost.Interval.WEEKLY));
        // The start's weekday is chosen at first; unchoosing it leaves the start off the rule.
        int[] dayIds = {R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6, R.id.day7};
        // convertCalendar_DAY_OF_WEEK_ToIndex gives start's weekday as an index into dayIds;
        // clicking that box unchecks the start's own day.
        form.findViewById(dayIds[KalendarDataDniMesiace.convertCalendar_DAY_OF_WEEK_ToIndex(start.get(Calendar.DAY_OF_WEEK))]).performClick();
        save(form);
        assertEquals(app.getString(R.string.errorWrongDayOfWeekForUserSpecifiedWeeklyRepeating), message(dialog()));
        assertFalse(form.isFinishing());
        // The form stays open and day 0 has no event, so nothing was stored.
        assertEquals(0, db.readInstance(day(0)).size());
    }

    @Test
    public void editingARowChangesTheTextOfAllOccurrences() {
        createThroughForm(0, "Joga", TypOpakovania.REPEAT_WEEKLY);

        EditEventsActivity list = list(7);
        ((ListView) list.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        NewEventActivity form = Robolectric.buildActivity(NewEventActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.title_activity_existing_event), form.getTitle().toString());
        type(form, R.id.txtText, "Pilates");
        save(form);
        AlertDialog question = dialog();
        assertEquals(app.getString(R.string.questionEventEdit), message(question));
        press(question, DialogInterface.BUTTON_POSITIVE); // all events
        assertTrue(form.isFinishing());

        // After the positive answer the new text reaches the whole series, checked at the start,
        // one week later and two weeks later.
        for (int plusDays : new int[]{0, 7, 14}) {
            assertEquals(1, db.readInstance(day(plusDays)).size());
            assertEquals("8:00 Pilates", db.readInstance(day(plusDays)).get(0).getFormatedString(app));
        }
    }

    @Test
    public void deletingMarkedEventsThisAndFutureKeepsEarlierOccurrences() {
        NewEventActivity form = form(0);
        type(form, R.id.txtText, "Kurs");
        setTime(form, R.id.txtDoCas, 9, 30);
        select(form, R.id.spinnerOpakovanie, SpinnerRepeatingItem.getPositionInSpinner(TypOpakovania.REPEAT_WEEKLY));
        save(form);
        // Kurs runs 8:00 to 9:30 weekly from day 0, and a one-off Lekarz falls on day 14, so day
        // 14's list has two rows.
        createThroughForm(14, "Lekarz", TypOpakovania.REPEAT_NEVER);

        EditEventsActivity list = list(14);
        shadowOf(list).clickMenuItem(R.id.action_delete_event);
        // Deleting with nothing marked is refused with errorMarkAtLeastOneEvent.
        assertEquals(app.getString(R.string.errorMarkAtLeastOneEvent), message(dialog()));

        ListView listView = list.findViewById(R.id.list_view);
        assertEquals(2, listView.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // Each row is built anew and its checkbox is clicked, which marks both events for
            // deletion.
            listView.getAdapter().getView(i, null, listView).findViewById(R.id.checkBoxDeleteEvent).performClick();
        }
        shadowOf(list).clickMenuItem(R.id.action_delete_event);
        AlertDialog question = dialog();
        assertEquals(app.getString(R.string.questionEventDelete), message(question));
        press(question, DialogInterface.BUTTON_NEUTRAL); // this and future

        // The neutral answer deletes from this day on: day 14's list empties and Lekarz is gone,
        // while Kurs ends before day 14.
        assertEquals(0, listView.getAdapter().getCount());
        assertTrue(MainActivity.eventDataChanged);
        assertEquals(1, db.readInstance(day(0)).size());
        assertEquals(1, db.readInstance(day(7)).size());
        // The earlier part keeps the series' length.
        assertEquals("8:00-9:30 Kurs", db.readInstance(day(7)).get(0).getFormatedString(app));
        // Day 21 must be empty as well, so the series is cut short and not only the day 14
        // occurrence removed.
        assertEquals(0, db.readInstance(day(14)).size());
        assertEquals(0, db.readInstance(day(21)).size());
    }
}
