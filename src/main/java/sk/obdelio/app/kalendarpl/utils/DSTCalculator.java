package sk.obdelio.app.kalendarpl.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import sk.obdelio.app.kalendarpl.data.KalendarDataLanguageSpecific;

/**
 * Daylight saving time changes in Poland (Europe/Warsaw), taken from the platform time zone data,
 * so it works for any year the data covers (the current rule is applied to future years).
 */
public class DSTCalculator {

    public static final int DST_NO_CHANGE = 0;
    public static final int DST_SUMMER_TIME_BEGINS = 1;
    public static final int DST_SUMMER_TIME_ENDS = 2;

    /**
     * Compares the UTC offset at the start of tomorrow with the offset at the start of the day
     * after, so a change anywhere inside tomorrow is found. month is 0-based, as Calendar.MONTH.
     *
     * @return DST_NO_CHANGE (0), DST_SUMMER_TIME_BEGINS (1) when the clock goes forward tomorrow,
     *         DST_SUMMER_TIME_ENDS (2) when it goes back
     */
    public static int dstChangeTomorrow(int day, int month, int year) {
        TimeZone timeZone = KalendarDataLanguageSpecific.getTimeZone();

        Calendar calendar = new GregorianCalendar(timeZone);
        // clear() also zeroes milliseconds and the time fields, so the set() below gives exactly
        // local midnight of the given day.
        calendar.clear();
        calendar.set(year, month, day, 0, 0, 0);

        // Adding days in the zone's own calendar keeps local midnight even across a transition,
        // where the day lasts 23 or 25 hours.
        calendar.add(Calendar.DAY_OF_MONTH, 1);   // zaciatok zajtrajska
        int offsetTomorrow = timeZone.getOffset(calendar.getTimeInMillis());

        calendar.add(Calendar.DAY_OF_MONTH, 1);   // zaciatok pozajtrajska
        int offsetDayAfter = timeZone.getOffset(calendar.getTimeInMillis());

        // Going forward raises the offset, for example from +1 h to +2 h, so a larger offset on
        // the day after means summer time begins.
        if (offsetDayAfter > offsetTomorrow) return DST_SUMMER_TIME_BEGINS;
        if (offsetDayAfter < offsetTomorrow) return DST_SUMMER_TIME_ENDS;
        return DST_NO_CHANGE;
    }
}
