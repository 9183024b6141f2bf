/*
 * Creates or edits one calendar event through a form. onCreate reads the day extras and an
 * optional instance id, loads that instance through KalendarDBHelper, and fills the form either
 * from it or from a default event. Four Calendar fields hold the start, end, reminder and
 * repeat-end moments. Pickers change these fields, and obnovFormular copies them into the text
 * views and shows or hides the repeat sections. On save, vytvorUdalost builds an Udalost from the
 * form and skontroluj checks it. A new event is then created; for a repeating event being edited,
 * the user first picks whether the whole series or only this and later occurrences change.
 */
package sk.obdelio.app.kalendarpl;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.Calendar;
import java.util.GregorianCalendar;

import sk.obdelio.app.kalendarpl.data.DenMesiacRok;
import sk.obdelio.app.kalendarpl.data.KalendarDataDniMesiace;
import sk.obdelio.app.kalendarpl.data.SpinnerIntervalItem;
import sk.obdelio.app.kalendarpl.data.SpinnerMonthlyIntervalTypeItem;
import sk.obdelio.app.kalendarpl.data.SpinnerRepeatingItem;
import sk.obdelio.app.kalendarpl.data.Udalost;
import sk.obdelio.app.kalendarpl.data.Udalost.Interval;
import sk.obdelio.app.kalendarpl.data.Udalost.MonthlyIntervalType;
import sk.obdelio.app.kalendarpl.data.Udalost.TrvanieOpakovania;
import sk.obdelio.app.kalendarpl.data.Udalost.TypOpakovania;
import sk.obdelio.app.kalendarpl.data.VlastneOpakovanie;
import sk.obdelio.app.kalendarpl.db.KalendarDBHelper;
import sk.obdelio.app.kalendarpl.utils.AppUtils;
import sk.obdelio.app.kalendarpl.versionpro.ProUtils;

/**
 * Form for a new event, or for an existing one when the extra instanceId names an instance of the
 * day given by the extras day, month (0-based) and year. Without a date the form starts today.
 * The provider has no update, so saving an existing event deletes it and creates it anew.
 */
public class NewEventActivity extends AppCompatActivity {

    /**
     * When this extra is absent it reads as Udalost.DUMMY_ID, and onCreate then treats the form as
     * a new event.
     */
    public static final String EXTRA_INSTANCE_ID = "instanceId";

    /**
     * Request code passed to requestPermissions when the reminder checkbox asks for permission to
     * post notifications.
     */
    private static final int POST_NOTIFICATIONS_REQUEST_CODE = 205;

    /**
     * Created in onCreate; reads the edited instance and performs every create and delete on save.
     */
    private KalendarDBHelper dbHelper;
    /** The edited instance, or null for a new event. */
    private Udalost povodnaUdalost;

    /**
     * Start of the event. Pickers never set it directly: they pass a changed copy to posunOd so
     * the old value is still there to measure the shift from.
     */
    private final Calendar calOd = new GregorianCalendar();
    /**
     * End of the event; it moves with the start in posunOd and can also be set on its own.
     */
    private final Calendar calDo = new GregorianCalendar();
    /**
     * Reminder moment; when the event has no reminder it starts equal to the start.
     */
    private final Calendar calUpozornenie = new GregorianCalendar();
    /**
     * Last day of the repetition, always at 00:00; only its date is saved.
     */
    private final Calendar calMaxOpakovania = new GregorianCalendar();
    /** Monday is index 0, as in VlastneOpakovanie. */
    private final ToggleButton[] dni = new ToggleButton[7];
    /** The time field whose picker is open; onTimeSet does not say which one it was. */
    private int timePickerViewId;

    private EditText txtText, txtNote, etIntervalCount, etRepeatCount;
    private CheckBox cbCelodennaUdalost, cbUpozornenie;
    private TextView txtOdDatum, txtOdCas, txtDoDatum, txtDoCas, txtUpozornenieO, txtUpozornenieDatum, txtUpozornenieCas, tvRepeatEndDate;
    private Spinner spinnerOpakovanie, spinnerInterval, spinnerMonthlyIntervalType;
    private View intervalGroup, daysGroup, monthlyIntervalGroup;
    private RadioGroup radioGroupRepeat;
    /**
     * The two adapters are kept so the spinners can be told to redraw after their item texts are
     * refilled.
     */
    private IntervalSpinnerAdapter intervalAdapter;
    private MonthlyIntervalTypeSpinnerAdapter monthlyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so the layout is inflated with the theme ProUtils picks.
        setTheme(ProUtils.getApplicationTheme(getApplicationContext()));
        setContentView(R.layout.activity_new_event);

        Calendar dnes = new GregorianCalendar();
        // Each date part falls back to today separately, so an intent with only a day uses the
        // current month and year. Month is 0-based, as in Calendar.
        DenMesiacRok dmr = new DenMesiacRok(getIntent().getIntExtra("day", dnes.get(Calendar.DAY_OF_MONTH)),
                getIntent().getIntExtra("month", dnes.get(Calendar.MONTH)),
                getIntent().getIntExtra("year", dnes.get(Calendar.YEAR)));
        long instanceId = getIntent().getLongExtra(EXTRA_INSTANCE_ID, Udalost.DUMMY_ID);

        dbHelper = new KalendarDBHelper(this);
        // If readInstance yields null, povodnaUdalost stays null and the form behaves as for a new
        // event on dmr.
        if (instanceId != Udalost.DUMMY_ID) {
            povodnaUdalost = dbHelper.readInstance(instanceId, dmr);
        }
        setTitle(povodnaUdalost != null ? R.string.title_activity_existing_event : R.string.title_activity_new_event);

        // Views must be bound before filling, and listeners are attached after filling, so the
        // TextWatcher does not react to the initial setText. obnovFormular comes last to show the
        // filled values.
        najdiViews();
        naplnFormular(povodnaUdalost != null ? povodnaUdalost : novaUdalost(dmr));
        nastavListenery();
        obnovFormular();
    }

    /** A new event on the given day at the default hour, without a reminder or repetition. */
    private static Udalost novaUdalost(DenMesiacRok dmr) {
        // Start, end and reminder all get the same default time, so a new event begins with zero
        // duration. The repeat end and the custom repetition are both derived from the same day.
        int h = Udalost.HOUR_DEFAULT, m = Udalost.MINUTE_DEFAULT;
        return new Udalost(0, 0, "", false,
                h, m, dmr.den, dmr.mesiac, dmr.rok,
                h, m, dmr.den, dmr.mesiac, dmr.rok,
                false, h, m, dmr.den, dmr.mesiac, dmr.rok,
                TypOpakovania.REPEAT_NEVER, TrvanieOpakovania.UD_REPEAT_FOREVER, 0,
                dmr.den, dmr.mesiac, dmr.rok,
                VlastneOpakovanie.getInitialValues(new GregorianCalendar(dmr.rok, dmr.mesiac, dmr.den)),
                "");
    }

    /**
     * day1 to day7 map to dni[0] to dni[6] in that order.
     */
    private void najdiViews() {
        txtText = findViewById(R.id.txtText);
        txtNote = findViewById(R.id.txtNote);
        cbCelodennaUdalost = findViewById(R.id.cbCelodennaUdalost);
        cbUpozornenie = findViewById(R.id.cbUpozornenie);
        txtOdDatum = findViewById(R.id.txtOdDatum);
        txtOdCas = findViewById(R.id.txtOdCas);
        txtDoDatum = findViewById(R.id.txtDoDatum);
        txtDoCas = findViewById(R.id.txtDoCas);
        txtUpozornenieO = findViewById(R.id.txtUpozornenieO);
        txtUpozornenieDatum = findViewById(R.id.txtUpozornenieDatum);
        txtUpozornenieCas = findViewById(R.id.txtUpozornenieCas);
        spinnerOpakovanie = findViewById(R.id.spinnerOpakovanie);
        spinnerInterval = findViewById(R.id.spinnerInterval);
        spinnerMonthlyIntervalType = findViewById(R.id.spinnerMonthlyIntervalType);
        intervalGroup = findViewById(R.id.intervalGroup);
        daysGroup = findViewById(R.id.daysGroup);
        monthlyIntervalGroup = findViewById(R.id.monthlyIntervalGroup);
        etIntervalCount = findViewById(R.id.etIntervalCount);
        etRepeatCount = findViewById(R.id.etRepeatCount);
        radioGroupRepeat = findViewById(R.id.radioGroupRepeat);
        tvRepeatEndDate = findViewById(R.id.tvRepeatEndDate);
        int[] dayIds = {R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6, R.id.day7};
        for (int i = 0; i < 7; i++) {
            dni[i] = findViewById(dayIds[i]);
        }

        spinnerOpakovanie.setAdapter(new RepeatingSpinnerAdapter(this, R.layout.spinner_item_text, SpinnerRepeatingItem.spinnerItems));
        intervalAdapter = new IntervalSpinnerAdapter(this, R.layout.spinner_item_text, SpinnerIntervalItem.spinnerItems);
        spinnerInterval.setAdapter(intervalAdapter);
        monthlyAdapter = new MonthlyIntervalTypeSpinnerAdapter(this, R.layout.spinner_item_text, SpinnerMonthlyIntervalTypeItem.spinnerItems);
        spinnerMonthlyIntervalType.setAdapter(monthlyAdapter);
    }

    private void naplnFormular(Udalost u) {
        txtText.setText(u.text);
        txtNote.setText(u.poznamka);
        cbCelodennaUdalost.setChecked(u.celyDen);
        // set leaves seconds and milliseconds from the moment the Calendar was created. The loop
        // below zeroes them so that millisecond differences in posunOd and comparisons in
        // skontroluj are exact to the minute.
        calOd.set(u.rokOd, u.mesiacOd, u.denOd, u.hodinaOd, u.minutaOd);
        calDo.set(u.rokDo, u.mesiacDo, u.denDo, u.hodinaDo, u.minutaDo);
        cbUpozornenie.setChecked(u.upozornenie);
        if (u.upozornenie) {
            calUpozornenie.set(u.rokUpozornenia, u.mesiacUpozornenia, u.denUpozornenia, u.hodinaUpozornenia, u.minutaUpozornenia);
        } else {
            // Without a saved reminder it is offered at the start time, so checking the box later
            // proposes the start.
            calUpozornenie.setTimeInMillis(calOd.getTimeInMillis());
        }
        calMaxOpakovania.set(u.rokMaxOpakovania, u.mesiacMaxOpakovania, u.denMaxOpakovania, 0, 0);
        for (Calendar c : new Calendar[]{calOd, calDo, calUpozornenie, calMaxOpakovania}) {
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }

        spinnerOpakovanie.setSelection(SpinnerRepeatingItem.getPositionInSpinner(u.opakovanie));
        VlastneOpakovanie vo = u.vlastneOpakovanie;
        etIntervalCount.setText(String.valueOf(vo.intervalCount));
        // The interval names are refilled for the stored count before the selection, so the
        // spinner shows the right grammatical form at once.
        SpinnerIntervalItem.fillInItems(vo.intervalCount);
        spinnerInterval.setSelection(SpinnerIntervalItem.getPositionInSpinner(vo.interval));
        // The monthly choices depend on the start day, so they are built from calOd first.
        // Math.max(0, …) falls back to the first item when the stored type has a negative
        // position.
        monthlyAdapter.fillInItems(calOd);
        spinnerMonthlyIntervalType.setSelection(Math.max(0, SpinnerMonthlyIntervalTypeItem.getPositionInSpinner(vo.monthlyIntervalType)));
        // When no weekday is stored, only the start's weekday is checked.
        // createDaysOfWeekWithOneDaySelected takes the Calendar DAY_OF_WEEK value.
        boolean[] vybraneDni = vo.atLeastOneDayOfWeekSelected() ? vo.selectedDaysOfWeek
                : VlastneOpakovanie.createDaysOfWeekWithOneDaySelected(calOd.get(Calendar.DAY_OF_WEEK));
        for (int i = 0; i < 7; i++) {
            dni[i].setChecked(vybraneDni[i]);
        }

        // Any other duration, UD_REPEAT_FOREVER included, checks the forever button.
        switch (u.trvanieOpakovania) {
            case UD_REPEAT_COUNT:
                radioGroupRepeat.check(R.id.rbRepeatCount);
                break;
            case UD_REPEAT_MAX_DATE:
                radioGroupRepeat.check(R.id.rbRepeatDate);
                break;
            default:
                radioGroupRepeat.check(R.id.rbRepeatForever);
        }
        // A count of 0 or less shows an empty field rather than "0".
        etRepeatCount.setText(u.pocetOpakovani > 0 ? String.valueOf(u.pocetOpakovani) : "");
    }

    private void nastavListenery() {
        // The start date goes through posunOd in ukazDatePicker; the other three dates are set
        // directly.
        txtOdDatum.setOnClickListener(v -> ukazDatePicker(R.string.datumOdPicker, calOd));
        txtDoDatum.setOnClickListener(v -> ukazDatePicker(R.string.datumDoPicker, calDo));
        txtUpozornenieDatum.setOnClickListener(v -> ukazDatePicker(R.string.datumUpozorneniaPicker, calUpozornenie));
        tvRepeatEndDate.setOnClickListener(v -> ukazDatePicker(R.string.datumUkonceniaOpakovaniaPicker, calMaxOpakovania));
        // Each time field passes its own view id, which onTimeSet later uses to pick the Calendar
        // to change.
        txtOdCas.setOnClickListener(v -> ukazTimePicker(R.id.txtOdCas, calOd));
        txtDoCas.setOnClickListener(v -> ukazTimePicker(R.id.txtDoCas, calDo));
        txtUpozornenieCas.setOnClickListener(v -> ukazTimePicker(R.id.txtUpozornenieCas, calUpozornenie));

        // The all-day box only hides the time fields; the times stay in calOd and calDo, and
        // vytvorUdalost writes zeros for them.
        cbCelodennaUdalost.setOnClickListener(v -> obnovFormular());
        // Permission is requested only when the box becomes checked. The form is refreshed either
        // way.
        cbUpozornenie.setOnClickListener(v -> {
            if (cbUpozornenie.isChecked()) {
                poziadajOPovolenieNotifikacii();
            }
            obnovFormular();
        });

        // Shared by the two spinners whose choice changes which groups are visible. The monthly
        // type spinner has no listener because its choice changes no visibility.
        AdapterView.OnItemSelectedListener obnov = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                obnovFormular();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        spinnerOpakovanie.setOnItemSelectedListener(obnov);
        spinnerInterval.setOnItemSelectedListener(obnov);

        // The interval names take the grammatical form of the count (1, 2-4, 5 and more).
        etIntervalCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // cislo gives 0 for an empty or non-numeric field, so the names take whatever form
                // fillInItems gives for 0.
                SpinnerIntervalItem.fillInItems(cislo(etIntervalCount));
                intervalAdapter.notifyDataSetChanged();
            }
        });
    }

    private void ukazDatePicker(int titleResId, Calendar c) {
        DatePickerDialog picker = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            if (c == calOd) {
                // The copy keeps calOd unchanged until posunOd has measured the shift against it.
                Calendar noveOd = (Calendar) calOd.clone();
                noveOd.set(year, month, dayOfMonth);
                posunOd(noveOd);
            } else {
                // End, reminder and repeat-end dates are taken as chosen. Their order is checked
                // only on save by skontroluj.
                c.set(year, month, dayOfMonth);
            }
            obnovFormular();
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.setTitle(titleResId);
        picker.show();
    }

    private void ukazTimePicker(int viewId, Calendar c) {
        // The arguments give the fragment the id and the current hour and minute to open with.
        timePickerViewId = viewId;
        Bundle args = new Bundle();
        args.putInt(TimePickerDialogFragment.TIME_PICKER_VIEW_ID, viewId);
        args.putInt(TimePickerDialogFragment.TIME_PICKER_HOURS, c.get(Calendar.HOUR_OF_DAY));
        args.putInt(TimePickerDialogFragment.TIME_PICKER_MINUTES, c.get(Calendar.MINUTE));
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), "timePicker");
    }

    /** Called by TimePickerDialogFragment with the time chosen for the field that opened it. */
    void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The start is changed on a clone so posunOd can compare it with the old calOd. Example:
        // start 10:00, end 11:00, new start 9:30 gives a shift of −30 minutes and an end of 10:30.
        Calendar c = timePickerViewId == R.id.txtDoCas ? calDo
                : timePickerViewId == R.id.txtUpozornenieCas ? calUpozornenie : (Calendar) calOd.clone();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        if (timePickerViewId == R.id.txtOdCas) {
            posunOd(c);
        }
        obnovFormular();
    }

    /** A new start moves the end and the reminder with it, so the duration and lead time stay. */
    private void posunOd(Calendar noveOd) {
        // Example: start 10:00, end 11:30, reminder 9:45, and the start moved to the next day at
        // 10:00. The shift is +24 hours, so the end becomes the next day at 11:30 and the reminder
        // the next day at 9:45.
        long posun = noveOd.getTimeInMillis() - calOd.getTimeInMillis();
        calOd.setTimeInMillis(noveOd.getTimeInMillis());
        calDo.setTimeInMillis(calDo.getTimeInMillis() + posun);
        calUpozornenie.setTimeInMillis(calUpozornenie.getTimeInMillis() + posun);
        // The monthly choices depend on the start day.
        MonthlyIntervalType typ = vybranyMonthlyIntervalType();
        monthlyAdapter.fillInItems(calOd);
        monthlyAdapter.notifyDataSetChanged();
        spinnerMonthlyIntervalType.setSelection(Math.max(0, SpinnerMonthlyIntervalTypeItem.getPositionInSpinner(typ)));
    }

    /** Shows the dates and times and only the parts of the form the choices make relevant. */
    private void obnovFormular() {
        // The only place that writes the four Calendars into the views, which is why every picker
        // and listener ends by calling it.
        boolean celyDen = cbCelodennaUdalost.isChecked();
        txtOdDatum.setText(Udalost.getDatum(calOd));
        txtOdCas.setText(Udalost.getCas(calOd));
        txtDoDatum.setText(Udalost.getDatum(calDo));
        txtDoCas.setText(Udalost.getCas(calDo));
        txtUpozornenieDatum.setText(Udalost.getDatum(calUpozornenie));
        txtUpozornenieCas.setText(Udalost.getCas(calUpozornenie));
        tvRepeatEndDate.setText(Udalost.getDatum(calMaxOpakovania));
        txtOdCas.setVisibility(celyDen ? View.GONE : View.VISIBLE);
        txtDoCas.setVisibility(celyDen ? View.GONE : View.VISIBLE);

        int upozornenie = cbUpozornenie.isChecked() ? View.VISIBLE : View.GONE;
        txtUpozornenieO.setVisibility(upozornenie);
        txtUpozornenieDatum.setVisibility(upozornenie);
        txtUpozornenieCas.setVisibility(upozornenie);

        TypOpakovania typ = vybraneOpakovanie();
        Interval interval = vybranyInterval();
        boolean vlastne = typ == TypOpakovania.REPEAT_USER_DEFINED;
        intervalGroup.setVisibility(vlastne ? View.VISIBLE : View.GONE);
        // Weekday buttons show only for a user-defined weekly repetition, and the monthly type
        // only for a user-defined monthly one.
        daysGroup.setVisibility(vlastne && interval == Interval.WEEKLY ? View.VISIBLE : View.GONE);
        monthlyIntervalGroup.setVisibility(vlastne && interval == Interval.MONTHLY ? View.VISIBLE : View.GONE);
        // The duration choice is hidden when the event never repeats; vytvorUdalost then ignores
        // the radio buttons as well.
        radioGroupRepeat.setVisibility(typ == TypOpakovania.REPEAT_NEVER ? View.GONE : View.VISIBLE);
    }

    private TypOpakovania vybraneOpakovanie() {
        // The selected position indexes the static item list directly, so the adapter must show
        // that same list in the same order.
        return SpinnerRepeatingItem.spinnerItems.get(spinnerOpakovanie.getSelectedItemPosition()).typOpakovania;
    }

    private Interval vybranyInterval() {
        return SpinnerIntervalItem.spinnerItems.get(spinnerInterval.getSelectedItemPosition()).interval;
    }

    private MonthlyIntervalType vybranyMonthlyIntervalType() {
        return SpinnerMonthlyIntervalTypeItem.spinnerItems.get(spinnerMonthlyIntervalType.getSelectedItemPosition()).intervalType;
    }

    /** The whole number in the field, 0 when it is empty. */
    private static int cislo(EditText et) {
        // Surrounding spaces are ignored. Non-numeric text, and numbers too large for an int, give
        // 0; negative numbers parse as they are, and skontroluj rejects counts below 1.
        try {
            return Integer.parseInt(et.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** On Android 13 and later a reminder can only show if the app may post notifications. */
    private void poziadajOPovolenieNotifikacii() {
        // Before Android 13 no runtime permission is needed for notifications, and a granted
        // permission needs no request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || AppUtils.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A different text is shown when the system reports that an explanation should be given,
        // as after an earlier refusal.
        int sprava = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)
                ? R.string.postNotificationsPermissionNeededFirstWarningInNewEventActivity
                : R.string.postNotificationsPermissionNeededInNewEventActivity;
        // The dialog cannot be dismissed other than by OK, and OK opens the system permission
        // request.
        new AlertDialog.Builder(this)
                .setMessage(sprava)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, POST_NOTIFICATIONS_REQUEST_CODE))
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_event_activity_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save item is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.action_save_event) {
            uloz();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The event the form describes. */
    Udalost vytvorUdalost() {
        boolean celyDen = cbCelodennaUdalost.isChecked();
        TypOpakovania typ = vybraneOpakovanie();
        // The radio buttons are read only for a repeating event; a non-repeating one is always
        // stored as forever.
        TrvanieOpakovania trvanie = TrvanieOpakovania.UD_REPEAT_FOREVER;
        if (typ != TypOpakovania.REPEAT_NEVER) {
            int rb = radioGroupRepeat.getCheckedRadioButtonId();
            trvanie = rb == R.id.rbRepeatCount ? TrvanieOpakovania.UD_REPEAT_COUNT
                    : rb == R.id.rbRepeatDate ? TrvanieOpakovania.UD_REPEAT_MAX_DATE : TrvanieOpakovania.UD_REPEAT_FOREVER;
        }
        boolean[] vybraneDni = new boolean[7];
        for (int i = 0; i < 7; i++) {
            vybraneDni[i] = dni[i].isChecked();
        }
        // The monthly data comes from the start. Example: a start on the 15th has
        // DAY_OF_WEEK_IN_MONTH 3, because days 15 to 21 hold the third occurrence of each weekday.
        VlastneOpakovanie vo = new VlastneOpakovanie(cislo(etIntervalCount), vybranyInterval(), vybraneDni,
                vybranyMonthlyIntervalType(), calOd.get(Calendar.DAY_OF_MONTH), calOd.get(Calendar.DAY_OF_WEEK_IN_MONTH),
                KalendarDataDniMesiace.convertCalendar_DAY_OF_WEEK_ToIndex(calOd.get(Calendar.DAY_OF_WEEK)));
        // For an all-day event the start and end hours and minutes are stored as 0, while the
        // reminder keeps its time. The count is stored only for a count duration and is 0
        // otherwise. The title is trimmed; the note is not.
        return new Udalost(0, 0, txtText.getText().toString().trim(), celyDen,
                celyDen ? 0 : calOd.get(Calendar.HOUR_OF_DAY), celyDen ? 0 : calOd.get(Calendar.MINUTE),
                calOd.get(Calendar.DAY_OF_MONTH), calOd.get(Calendar.MONTH), calOd.get(Calendar.YEAR),
                celyDen ? 0 : calDo.get(Calendar.HOUR_OF_DAY), celyDen ? 0 : calDo.get(Calendar.MINUTE),
                calDo.get(Calendar.DAY_OF_MONTH), calDo.get(Calendar.MONTH), calDo.get(Calendar.YEAR),
                cbUpozornenie.isChecked(), calUpozornenie.get(Calendar.HOUR_OF_DAY), calUpozornenie.get(Calendar.MINUTE),
                calUpozornenie.get(Calendar.DAY_OF_MONTH), calUpozornenie.get(Calendar.MONTH), calUpozornenie.get(Calendar.YEAR),
                typ, trvanie, trvanie == TrvanieOpakovania.UD_REPEAT_COUNT ? cislo(etRepeatCount) : 0,
                calMaxOpakovania.get(Calendar.DAY_OF_MONTH), calMaxOpakovania.get(Calendar.MONTH), calMaxOpakovania.get(Calendar.YEAR),
                vo, txtNote.getText().toString());
    }

    /** The string id of the first error in the event, or 0 when it can be saved. */
    static int skontroluj(Udalost u) {
        // The checks run in this order, and the first failing one decides the message.
        if (u.text.isEmpty()) {
            return R.string.errorNoText;
        }
        // An end equal to the start is allowed, as in the default new event.
        if (u.casDo < u.casOd) {
            return R.string.errorEndTimeBeforeBeginTime;
        }
        // An all-day event ends at the midnight after its last day.
        long koniec = u.celyDen ? Udalost.convertToMillis(24, 0, u.denDo, u.mesiacDo, u.rokDo) : u.casDo;
        if (u.upozornenie && u.casUpozornenia > koniec) {
            return R.string.errorBadAlarmTime;
        }
        if (u.opakovanie == TypOpakovania.REPEAT_NEVER) {
            return 0;
        }
        // Both dates are compared at 00:00, so a repeat end on the start day passes.
        if (u.trvanieOpakovania == TrvanieOpakovania.UD_REPEAT_MAX_DATE
                && Udalost.convertToMillis(0, 0, u.denMaxOpakovania, u.mesiacMaxOpakovania, u.rokMaxOpakovania)
                < Udalost.convertToMillis(0, 0, u.denOd, u.mesiacOd, u.rokOd)) {
            return R.string.errorRepeatMaxDateBeforeBeginTime;
        }
        // An empty count field reaches this check as 0 and fails.
        if (u.trvanieOpakovania == TrvanieOpakovania.UD_REPEAT_COUNT && u.pocetOpakovani < 1) {
            return R.string.errorNoRepeatCount;
        }
        if (u.opakovanie == TypOpakovania.REPEAT_USER_DEFINED) {
            VlastneOpakovanie vo = u.vlastneOpakovanie;
            if (vo.intervalCount < 1) {
                return R.string.errorNoIntervalCount;
            }
            // The first occurrence is the start, so its weekday must be one of the chosen days.
            if (vo.interval == Interval.WEEKLY && (!vo.atLeastOneDayOfWeekSelected() || !vo.selectedDaysOfWeek[vo.dayInWeek])) {
                return R.string.errorWrongDayOfWeekForUserSpecifiedWeeklyRepeating;
            }
        }
        return 0;
    }

    private void uloz() {
        // Validation happens before any database call, so a rejected form stays open unchanged.
        final Udalost nova = vytvorUdalost();
        int chyba = skontroluj(nova);
        if (chyba != 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(chyba)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        if (povodnaUdalost == null) {
            dbHelper.createEvent(nova);
            ulozene();
        } else if (povodnaUdalost.opakovanie == TypOpakovania.REPEAT_NEVER) {
            dbHelper.deleteEvent(povodnaUdalost);
            dbHelper.createEvent(nova);
            ulozene();
        } else {
            // For a repeating event the user chooses the scope. Cancel leaves the database
            // untouched and the form open.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.questionEventEditTitle)
                    .setMessage(R.string.questionEventEdit)
                    .setPositiveButton(R.string.allEvents, (dialog, which) -> ulozVsetky(nova))
                    .setNeutralButton(R.string.thisAndFutureEvents, (dialog, which) -> ulozTentoABuduce(nova))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * The whole series is replaced. The form shows the opened instance, so the new series starts
     * as many days before it as the old series started before that instance.
     */
    private void ulozVsetky(Udalost nova) {
        // Example: the series starts on the 1st and the opened instance is on the 15th, so
        // posunDni is −14 and the form's dates move back 14 days. Noon and rounding keep the
        // result whole even across a 23- or 25-hour day.
        Udalost prva = dbHelper.readEvent(povodnaUdalost.eventId);
        int posunDni = (int) Math.round((Udalost.convertToMillis(12, 0, prva.denOd, prva.mesiacOd, prva.rokOd)
                - Udalost.convertToMillis(12, 0, povodnaUdalost.denOd, povodnaUdalost.mesiacOd, povodnaUdalost.rokOd)) / 86400000.0);
        // The repeat end date is not shifted; it stays the date chosen in the form.
        calOd.add(Calendar.DAY_OF_MONTH, posunDni);
        calDo.add(Calendar.DAY_OF_MONTH, posunDni);
        calUpozornenie.add(Calendar.DAY_OF_MONTH, posunDni);
        // The event passed in is replaced by one rebuilt from the shifted Calendars.
        nova = vytvorUdalost();
        dbHelper.deleteEvent(povodnaUdalost);
        dbHelper.createEvent(nova);
        ulozene();
    }

    /** The occurrences before the opened one stay as they were; the changed series starts with it. */
    private void ulozTentoABuduce(Udalost nova) {
        // If createNewFirstEvent yields null, nothing is created for the occurrences before the
        // opened one.
        Udalost prvaCast = dbHelper.createNewFirstEvent(povodnaUdalost);
        dbHelper.deleteEvent(povodnaUdalost);
        if (prvaCast != null) {
            dbHelper.createEvent(prvaCast);
            // The form shows the count of the whole series; the earlier part keeps its share.
            if (prvaCast.trvanieOpakovania == TrvanieOpakovania.UD_REPEAT_COUNT && nova.trvanieOpakovania == TrvanieOpakovania.UD_REPEAT_COUNT) {
                // Example: a form count of 10 and an earlier part of 4 leave 6 for the new series;
                // the result never drops below 1.
                nova.pocetOpakovani = Math.max(1, nova.pocetOpakovani - prvaCast.pocetOpakovani);
            }
        }
        dbHelper.createEvent(nova);
        ulozene();
    }

    /**
     * Closes the form. When this app sets the reminder alarms but may not set exact ones, it first
     * says that the reminder can come late and offers the system setting.
     */
    private void ulozene() {
        // Tells MainActivity that the event data changed.
        MainActivity.eventDataChanged = true;
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The warning needs all four conditions: a reminder is set, the device runs Android 12 or
        // later, exact alarms are not allowed, and the IS_MAIN_CALENDAR preference is true.
        if (cbUpozornenie.isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()
                && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(MessengerService.IS_MAIN_CALENDAR, false)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.exact_alarm_not_enabled_after_save_alert_title)
                    .setMessage(R.string.exact_alarm_not_enabled_after_save_alert_message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> startActivity(
                            new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName()))))
                    .setOnDismissListener(dialog -> finish())
                    .show();
            return;
        }
        finish();
    }
}
