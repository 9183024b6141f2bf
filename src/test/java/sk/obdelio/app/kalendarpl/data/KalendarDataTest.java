/*
 * Checks the static calendar data once it has been initialised: the name-day lookup by day and
 * month, that the leap day does not move later dates, the public-holiday lookup, and the Polish
 * date text.
 */
package sk.obdelio.app.kalendarpl.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class KalendarDataTest {

    @BeforeClass
    public static void setUp() {
        // Runs once for the whole class, so every test below only reads what KalendarData holds
        // after init.
        KalendarData.init();
    }

    @Test
    public void namesOfAKnownDay() {
        // 14 February (month 1, 0-based): Walentego
        String meniny = KalendarData.getMeniny(new DenMesiacRok(14, 1, 2025));
        assertTrue(meniny, meniny.startsWith("Walentego"));
        // Months count from zero, so (31, 11) is 31 December; this compares the whole string, not
        // just how it starts.
        assertEquals("Sylwestra, Sebastiana", KalendarData.getMeniny(new DenMesiacRok(31, 11, 2025)));
    }

    @Test
    public void firstOfMarchHasTheSameIndexInLeapAndCommonYears() {
        String leap = KalendarData.getMeniny(new DenMesiacRok(1, 2, 2024));
        // 1 March is day 61 of 2024 and day 60 of 2025. Equal results show that the leap day does
        // not shift the names of later days.
        assertEquals(leap, KalendarData.getMeniny(new DenMesiacRok(1, 2, 2025)));
        assertTrue(leap, leap.startsWith("Antoniego"));
    }

    @Test
    public void holidayLookupAndDateText() {
        StatnySviatok sviatok = KalendarData.findStatnySviatok(new DenMesiacRok(11, 10, 2025));
        assertNotNull(sviatok);
        assertTrue(sviatok.nazov, sviatok.nazov.contains("Niepodległości"));
        // The day after Independence Day gives null, not some nearby holiday.
        assertNull(KalendarData.findStatnySviatok(new DenMesiacRok(12, 10, 2025)));

        // Month 1 is February, which the date text writes in the genitive form, lutego.
        assertEquals("14 lutego 2025", KalendarDataLanguageSpecific.getDateText(14, 1, 2025));
    }
}
