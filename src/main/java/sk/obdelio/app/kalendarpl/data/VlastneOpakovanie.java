/*
 * Holds the settings of a user-defined repetition: how many interval units apart occurrences are,
 * a seven-day selection for weekly use, and a monthly rule by day of month or by nth weekday.
 * Weekday positions run from 0 for Monday to 6 for Sunday, as getDayName shows, and are converted
 * from Calendar values through KalendarDataDniMesiace. The static helpers create default values
 * and a one-day selection. Other helpers count or test the selected days of an event's repetition.
 */
package sk.obdelio.app.kalendarpl.data;

import android.content.res.Resources;

import java.util.Calendar;

import sk.obdelio.app.kalendarpl.R;

public class VlastneOpakovanie {
    /**
     * Number of interval units between occurrences; getInitialValues sets it to 1.
     */
    public int intervalCount;
    public Udalost.Interval interval;

    //vybrané dni v týždni
    public boolean[] selectedDaysOfWeek;

    //typ mesačného opakovania
    public Udalost.MonthlyIntervalType monthlyIntervalType;

    //deň v mesiaci
    public int dayOfMonth;

    //poradie dňa v týždni v mesiaci, napr. "tretia streda v mesiaci"
    public int weekInMonth;
    public int dayInWeek;//index dňa v týždni

    /**
     * The selectedDaysOfWeek array is stored by reference, so later changes by the caller are seen
     * here.
     */
    public VlastneOpakovanie(int intervalCount, Udalost.Interval interval,
                             boolean[] selectedDaysOfWeek,
                             Udalost.MonthlyIntervalType monthlyIntervalType, int dayOfMonth, int weekInMonth, int dayInWeek) {
        this.intervalCount = intervalCount;
        this.interval = interval;
        this.selectedDaysOfWeek = selectedDaysOfWeek;
        this.monthlyIntervalType = monthlyIntervalType;
        this.dayOfMonth = dayOfMonth;
        this.weekInMonth = weekInMonth;
        this.dayInWeek = dayInWeek;
    }

    /**
     * Defaults to every single day, with no weekday selected and the monthly rule set to day of
     * month. The monthly fields are still filled from c. For example, a Wednesday the 15th gives
     * dayOfMonth 15 and weekInMonth 3, since days 15 to 21 hold the month's third Wednesday.
     */
    public static VlastneOpakovanie getInitialValues(Calendar c) {
        boolean[] selectedDaysOfWeek = new boolean[7];

        return new VlastneOpakovanie(1, Udalost.Interval.DAILY, selectedDaysOfWeek,
                                     Udalost.MonthlyIntervalType.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_WEEK_IN_MONTH),
                                     KalendarDataDniMesiace.convertCalendar_DAY_OF_WEEK_ToIndex(c.get(Calendar.DAY_OF_WEEK)));
    }

    /**
     * pDayOfWeek is a Calendar DAY_OF_WEEK value; its converted index must be 0 to 6, or the array
     * write throws.
     */
    public static boolean[] createDaysOfWeekWithOneDaySelected(int pDayOfWeek) {
        boolean[] selectedDaysOfWeek = new boolean[7];

        for(int i = 0; i <= 6; i++) {
            selectedDaysOfWeek[i] = false;
        }

        selectedDaysOfWeek[KalendarDataDniMesiace.convertCalendar_DAY_OF_WEEK_ToIndex(pDayOfWeek)] = true;
        return selectedDaysOfWeek;
    }

    /**
     * Requires pModel.vlastneOpakovanie and its array to be non-null; an all-false array gives 0.
     */
    public static int calculateNumberOfDaysSelectedInWeek(Udalost pModel) {
        boolean[] selectedDaysOfWeek = pModel.vlastneOpakovanie.selectedDaysOfWeek;
        int numberOfDaysSelected = 0;

        for (int i = 0; i < selectedDaysOfWeek.length; i++) {
            if (selectedDaysOfWeek[i]) {
                numberOfDaysSelected += 1;
            }
        }

        return numberOfDaysSelected;
    }

    /**
     * Stops at the first selected day; an all-false array returns false.
     */
    public boolean atLeastOneDayOfWeekSelected() {
        boolean atLeastOneDayOfWeekSelected = false;
        for (boolean isDayOfWeekSelected : this.selectedDaysOfWeek) {
            if (isDayOfWeekSelected) {
                atLeastOneDayOfWeekSelected = true;
                break;
            }
        }

        return atLeastOneDayOfWeekSelected;
    }

    /**
     * Maps position 0 to Monday through 6 to Sunday as a two-letter string resource; any other
     * position returns null.
     */
    public static String getDayName(Resources resources, int pPozicia) {
        String textPoziciaPodlaDniVTyzdni = null;

        switch (pPozicia) {
            case 0:
                textPoziciaPodlaDniVTyzdni = resources.getString(R.string.monday2letters);
                break;
            case 1:
                textPoziciaPodlaDniVTyzdni = resources.getString(R.string.tuesday2letters);
                break;
            case 2:
                textPoziciaPodlaDniVTyzdni = resources.getString(R.string.wednesday2letters);
                break;
            case 3:
                textPoziciaPodlaDniVTyzdni = resources.getString(R.string.thursday2letters);
                break;
            case 4:
                textPoziciaPodlaDniVTyzdni = resources.getString(R.string.friday2letters);
                break;
            case 5:
                textPoziciaPodlaDniVTyzdni = resources.getString(R.string.saturday2letters);
                break;
            case 6:
                textPoziciaPodlaDniVTyzdni = resources.getString(R.string.sunday2letters);
                break;
        }

        return textPoziciaPodlaDniVTyzdni;
    }
}
