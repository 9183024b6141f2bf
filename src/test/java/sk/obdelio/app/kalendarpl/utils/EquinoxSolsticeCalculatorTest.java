/*
 * Checks which equinox or solstice identifyEquinoxOrSolstice reports for a day, month and year.
 * Months count from one here, and days are local to Poland.
 */
package sk.obdelio.app.kalendarpl.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EquinoxSolsticeCalculatorTest {

    /**
     * Asserts each of the four events on the given day of March, June, September and December, in
     * that order.
     */
    private static void assertEvents(int year, int march, int june, int september, int december) {
        assertEquals(EquinoxSolsticeCalculator.MARCH_EQUINOX, EquinoxSolsticeCalculator.identifyEquinoxOrSolstice(march, 3, year));
        assertEquals(EquinoxSolsticeCalculator.JUNE_SOLSTICE, EquinoxSolsticeCalculator.identifyEquinoxOrSolstice(june, 6, year));
        assertEquals(EquinoxSolsticeCalculator.SEPTEMBER_EQUINOX, EquinoxSolsticeCalculator.identifyEquinoxOrSolstice(september, 9, year));
        assertEquals(EquinoxSolsticeCalculator.DECEMBER_SOLSTICE, EquinoxSolsticeCalculator.identifyEquinoxOrSolstice(december, 12, year));
    }

    @Test
    public void eventsOnPolishLocalDays() {
        // For 2025 the events fall on 20 March, 21 June, 22 September and 21 December.
        assertEvents(2025, 20, 21, 22, 21);
        // 23 Sep 2026 00:05 UTC is already 02:05 in Warsaw
        assertEvents(2026, 20, 21, 23, 21);
    }

    @Test
    public void neighbouringAndOrdinaryDaysHaveNoEvent() {
        // 21 March 2025 and 22 September 2026 are each one day from an event, so only the exact
        // local day matches; 20 May is an ordinary day.
        assertEquals(EquinoxSolsticeCalculator.NONE, EquinoxSolsticeCalculator.identifyEquinoxOrSolstice(21, 3, 2025));
        assertEquals(EquinoxSolsticeCalculator.NONE, EquinoxSolsticeCalculator.identifyEquinoxOrSolstice(22, 9, 2026));
        assertEquals(EquinoxSolsticeCalculator.NONE, EquinoxSolsticeCalculator.identifyEquinoxOrSolstice(20, 5, 2025));
    }
}
