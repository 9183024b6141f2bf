package sk.obdelio.app.kalendarpl.data;

import java.util.Calendar;

/**
 * Polish names of weekdays and months. Weekday indexes run from 0 = Monday to 6 = Sunday; month
 * indexes are 0-based, as Calendar.MONTH returns them.
 */
public class KalendarDataDniMesiace {

    /**
     * All weekday arrays start with Monday, matching the index from
     * convertCalendar_DAY_OF_WEEK_ToIndex.
     */
    private static final String[] dniTyzdnaKratkoVelke = new String[] {"Pn", "Wt", "Śr", "Cz", "Pt", "So", "Nd"};
    private static final String[] dniTyzdnaKratkoMale = new String[] {"pn", "wt", "śr", "cz", "pt", "so", "nd"};
    private static final String[] dniTyzdnaDlho = new String[] {"Poniedziałek", "Wtorek", "Środa", "Czwartek", "Piątek", "Sobota", "Niedziela"};

    // nominativ, napr. nadpis stranky "Styczeń 2024"
    private static final String[] mesiaceVelke = new String[] {"Styczeń", "Luty", "Marzec", "Kwiecień", "Maj", "Czerwiec",
                                                                "Lipiec", "Sierpień", "Wrzesień", "Październik", "Listopad", "Grudzień"};
    // genitiv, ide za cislom dna, napr. "5 stycznia"
    private static final String[] mesiaceMale = new String[] {"stycznia", "lutego", "marca", "kwietnia", "maja", "czerwca",
                                                               "lipca", "sierpnia", "września", "października", "listopada", "grudnia"};


    /**
     * Calendar.MONDAY (2) gives 0 ... Calendar.SATURDAY (7) gives 5, Calendar.SUNDAY (1) gives 6.
     */
    public static int convertCalendar_DAY_OF_WEEK_ToIndex(int calendarDayOfWeek)
    {
        if (calendarDayOfWeek == Calendar.SUNDAY)
            return 6;
        // Tuesday (3) gives 1. Values outside 1..7 give indexes outside 0..6, which the getters
        // reject with ArrayIndexOutOfBoundsException.
        return calendarDayOfWeek - Calendar.MONDAY;
    }

    /**
     * Seven short names, Monday first; a copy, so callers may change it.
     */
    public static String[] getDaysOfWeekShortCapitalLetter()
    {
        return dniTyzdnaKratkoVelke.clone();
    }

    public static String getDayOfWeekShortSmallLetter(int index)
    {
        // index must be 0..6, Monday first; anything else throws ArrayIndexOutOfBoundsException.
        return dniTyzdnaKratkoMale[index];
    }

    public static String getDayOfWeekLong(int index)
    {
        return dniTyzdnaDlho[index];
    }

    public static String getMonthOfYearCapitalLetter(int mesiac)
    {
        // mesiac must be 0..11; a 1-based December (12) throws ArrayIndexOutOfBoundsException.
        return mesiaceVelke[mesiac];
    }

    /**
     * Genitive form used after a day number, e.g. "5 stycznia".
     */
    public static String getMonthOfYearSmallLetter(int mesiac)
    {
        return mesiaceMale[mesiac];
    }
}
