/*
 * Shows everything known about one date in a dialog and lets the user go on to that date's events.
 * onCreateView builds each line from the data classes and calculators and the stored settings,
 * then reads the day's events from the database. The two buttons go through openForDay. openForDay
 * stores the date in MainActivity's static fields and dismisses the dialog. It then lets
 * MainActivity's permission and storage checks decide whether the event screen starts now or after
 * the permission answer. onDismiss clears MainActivity.showingDayDialog, which MainActivity also
 * resets on create.
 */
package sk.obdelio.app.kalendarpl;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import sk.obdelio.app.kalendarpl.data.DenMesiacRok;
import sk.obdelio.app.kalendarpl.data.KalendarData;
import sk.obdelio.app.kalendarpl.data.KalendarDataDniMesiace;
import sk.obdelio.app.kalendarpl.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarpl.data.Prazdniny;
import sk.obdelio.app.kalendarpl.data.StatnySviatok;
import sk.obdelio.app.kalendarpl.data.Udalost;
import sk.obdelio.app.kalendarpl.db.KalendarDBHelper;
import sk.obdelio.app.kalendarpl.utils.DSTCalculator;
import sk.obdelio.app.kalendarpl.utils.EquinoxSolsticeCalculator;
import sk.obdelio.app.kalendarpl.utils.LocationProvider;
import sk.obdelio.app.kalendarpl.utils.SunriseSunsetCalculator;
import sk.obdelio.app.kalendarpl.versionpro.ProUtils;

/**
 * The day opened by a tap on a month cell, with the arguments "day", "month" (0-based) and
 * "year": names, holiday, vacations, equinox or solstice, DST change, sunrise and sunset, and the
 * day's events, with buttons to add or edit events of that day.
 */
public class DayDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 lets DialogFragment pick its default dialog theme; only the title bar is
        // removed.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with an arguments bundle, since getArguments is
        // dereferenced at once; a key missing from it reads as 0.
        Bundle args = getArguments();
        final int day = args.getInt("day");
        final int month = args.getInt("month");
        final int year = args.getInt("year");
        DenMesiacRok dmr = new DenMesiacRok(day, month, year);

        View rootView = inflater.inflate(R.layout.day_dialog, container, false);

        Calendar calendar = new GregorianCalendar(year, month, day);
        // Calendar.DAY_OF_WEEK is converted to the index getDayOfWeekLong expects before the long
        // name is looked up.
        String dayOfWeek = KalendarDataDniMesiace.getDayOfWeekLong(KalendarDataDniMesiace.convertCalendar_DAY_OF_WEEK_ToIndex(calendar.get(Calendar.DAY_OF_WEEK)));
        ((TextView) rootView.findViewById(R.id.date)).setText(dayOfWeek + ", " + KalendarDataLanguageSpecific.getDateText(day, month, year));

        LinearLayout lines = rootView.findViewById(R.id.lines_layout);

        //meniny
        addLine(inflater, lines, KalendarData.getMeniny(dmr));

        //sviatok, pri dnoch, ktore nie su dnom pracovneho pokoja, s doplnujucim info
        StatnySviatok sviatok = KalendarData.findStatnySviatok(dmr);
        // Without a holiday on this date nothing is added.
        if (sviatok != null)
            addLine(inflater, lines, sviatok.jeDnomPracovnehoPokoja ? sviatok.nazov : sviatok.nazov + " " + sviatok.doplnujuceInfo);

        //prazdniny iba ak je to povolene v nastaveniach
        if (ProUtils.isShowingOfVacationEnabled(getContext(), MainActivity.isProActive))
            for (Prazdniny p : KalendarData.findPrazdniny(dmr))
                addLine(inflater, lines, p.nazov);

        //rovnodennost alebo slnovrat, mesiac indexovany od 1
        switch (EquinoxSolsticeCalculator.identifyEquinoxOrSolstice(day, month + 1, year)) {
            // A date that is none of the four gives no line, as no case matches.
            case EquinoxSolsticeCalculator.MARCH_EQUINOX:
                addLine(inflater, lines, getString(R.string.march_equinox_text));
                break;
            case EquinoxSolsticeCalculator.JUNE_SOLSTICE:
                addLine(inflater, lines, getString(R.string.june_solstice_text));
                break;
            case EquinoxSolsticeCalculator.SEPTEMBER_EQUINOX:
                addLine(inflater, lines, getString(R.string.september_equinox_text));
                break;
            case EquinoxSolsticeCalculator.DECEMBER_SOLSTICE:
                addLine(inflater, lines, getString(R.string.december_solstice_text));
                break;
        }

        //zmena casu dnes = zmena "zajtra" oproti vcerajsku
        Calendar yesterday = new GregorianCalendar(year, month, day);
        // add rolls across month and year ends: 1 March gives the last day of February, 1 January
        // gives 31 December of the previous year.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        int dst = DSTCalculator.dstChangeTomorrow(yesterday.get(Calendar.DAY_OF_MONTH), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.YEAR));
        // Any result other than no change and summer time beginning is shown as summer time
        // ending.
        if (dst != DSTCalculator.DST_NO_CHANGE) {
            View dstView = inflater.inflate(R.layout.day_dialog_dst, lines, false);
            boolean begins = (dst == DSTCalculator.DST_SUMMER_TIME_BEGINS);
            // Exactly one of the two clock images is visible, chosen by the same flag as the text.
            dstView.findViewById(R.id.dst_clock_forward_img).setVisibility(begins ? View.VISIBLE : View.GONE);
            dstView.findViewById(R.id.dst_clock_rewind_img).setVisibility(begins ? View.GONE : View.VISIBLE);
            ((TextView) dstView.findViewById(R.id.dst_text)).setText(getString(begins ? R.string.summer_time_begin : R.string.summer_time_end));
            lines.addView(dstView);
        }

        //vychod a zapad slnka pre ulozenu polohu
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The setting defaults to false, so sunrise and sunset stay hidden until it is turned on.
        if (prefs.getBoolean("show_sunrise_sunset", false)) {
            long[] sunriseSunset = SunriseSunsetCalculator.getSunriseSunset(LocationProvider.getStoredCoordinatesFromSharedPreferences(getContext()), day, month, year);
            // A null result from the calculator adds no line; otherwise index 0 is sunrise and
            // index 1 sunset, in milliseconds.
            if (sunriseSunset != null) {
                View sunView = inflater.inflate(R.layout.day_dialog_sunrise_sunset, lines, false);
                ((TextView) sunView.findViewById(R.id.sunrise_time)).setText(getTime(sunriseSunset[0]));
                ((TextView) sunView.findViewById(R.id.sunset_time)).setText(getTime(sunriseSunset[1]));
                lines.addView(sunView);
            }
        }

        //udalosti dna
        LinearLayout udalostiLayout = rootView.findViewById(R.id.udalosti_layout);
        // Only the day's instances are read, so a repeating event appears once per day it falls
        // on.
        ArrayList<Udalost> udalosti = new KalendarDBHelper(getContext()).readInstance(dmr);
        if (udalosti.isEmpty())
            addLine(inflater, udalostiLayout, getString(R.string.ziadna_udalost));
        for (Udalost u : udalosti) {
            TextView udalostView = (TextView) inflater.inflate(R.layout.day_dialog_event_line, udalostiLayout, false);
            udalostView.setText(u.getFormatedString(getContext()));
            udalostiLayout.addView(udalostView);
            // A note is shown only when it is non-null and non-empty, directly under its own event
            // line.
            if (u.poznamka != null && u.poznamka.length() > 0) {
                TextView poznamkaView = (TextView) inflater.inflate(R.layout.day_dialog_event_note_line, udalostiLayout, false);
                poznamkaView.setText(u.poznamka);
                udalostiLayout.addView(poznamkaView);
            }
        }

        // The buttons use the final day, month and year captured above, so they act on the
        // dialog's date.
        rootView.findViewById(R.id.day_dialog_new_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openForDay(MainActivity.REQUEST_CODE_NEW_EVENT, NewEventActivity.class, day, month, year);
            }
        });
        rootView.findViewById(R.id.day_dialog_edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openForDay(MainActivity.REQUEST_CODE_EDIT_EVENTS, EditEventsActivity.class, day, month, year);
            }
        });

        return rootView;
    }

    /**
     * Checks calendar access and storage as the long-press on a day does; the date is remembered
     * so that MainActivity can open the screen once access is granted.
     */
    private void openForDay(int requestCode, Class<?> activityClass, int day, int month, int year) {
        // The host activity is cast to MainActivity and taken before dismiss, so the checks below
        // still have it after the dialog closes.
        MainActivity mainActivity = (MainActivity) getActivity();
        // The date is stored first because, when permission has to be asked,
        // MainActivity.onRequestPermissionsResult later opens the screen from these fields.
        MainActivity.requestPermissionDay = day;
        MainActivity.requestPermissionMonth = month;
        MainActivity.requestPermissionYear = year;
        dismiss();

        // Each check shows its own dialog and returns false; a refused permission ends here, and a
        // request goes on in MainActivity.
        if (!mainActivity.isCalendarAccessGrantedWithAlertDialog(mainActivity, requestCode))
            return;
        if (!mainActivity.isCalendarStorageEnabledWithAlertDialog(mainActivity))
            return;

        // The extras use the same keys and 0-based month as the dialog's arguments.
        Intent i = new Intent(mainActivity, activityClass);
        i.putExtra("day", day);
        i.putExtra("month", month);
        i.putExtra("year", year);
        mainActivity.startActivity(i);
    }

    private void addLine(LayoutInflater inflater, LinearLayout layout, String text) {
        // Inflating against the layout gives the line its layout params; adding it explicitly
        // keeps lines in call order.
        TextView line = (TextView) inflater.inflate(R.layout.day_dialog_line, layout, false);
        line.setText(text);
        layout.addView(line);
    }

    private static String getTime(long millis) {
        // The stored milliseconds are shown in the device's current time zone.
        Calendar c = new GregorianCalendar(TimeZone.getDefault());
        c.setTimeInMillis(millis);
        return Udalost.getCas(c);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every way the dialog closes, the buttons included, so a later tap can open a new
        // dialog.
        MainActivity.showingDayDialog = false;
    }
}
