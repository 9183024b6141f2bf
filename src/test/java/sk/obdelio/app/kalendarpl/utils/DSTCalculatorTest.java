/*
 * Checks dstChangeTomorrow on the days before the last Sundays of March and October 2025, and on
 * days with no change. Months are given as Calendar constants, counting from zero.
 */
package sk.obdelio.app.kalendarpl.utils;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class DSTCalculatorTest {

    @Test
    public void summerTimeBeginsOnLastSundayOfMarch() {
        // the day before the change: 29 March 2025
        assertEquals(DSTCalculator.DST_SUMMER_TIME_BEGINS, DSTCalculator.dstChangeTomorrow(29, Calendar.MARCH, 2025));
        // the change day itself
        assertEquals(DSTCalculator.DST_NO_CHANGE, DSTCalculator.dstChangeTomorrow(30, Calendar.MARCH, 2025));
    }

    @Test
    public void summerTimeEndsOnLastSundayOfOctober() {
        // 26 October 2025 is the last Sunday, so the Saturday before it reports the end of summer
        // time; 18 October, a week earlier, reports none.
        assertEquals(DSTCalculator.DST_SUMMER_TIME_ENDS, DSTCalculator.dstChangeTomorrow(25, Calendar.OCTOBER, 2025));
        assertEquals(DSTCalculator.DST_NO_CHANGE, DSTCalculator.dstChangeTomorrow(18, Calendar.OCTOBER, 2025));
    }
}
