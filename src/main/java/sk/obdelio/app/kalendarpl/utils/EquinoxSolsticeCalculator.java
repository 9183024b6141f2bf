package sk.obdelio.app.kalendarpl.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

import sk.obdelio.app.kalendarpl.data.KalendarDataLanguageSpecific;

/**
 * Equinoxes and solstices, computed with the approximate method of J. Meeus (Astronomical
 * Algorithms, chapter 27; error about a minute for the years 1000 to 3000), and reported on the
 * Polish (Europe/Warsaw) calendar day of the event.
 */
public class EquinoxSolsticeCalculator {

    public static final int NONE = -1;
    public static final int MARCH_EQUINOX = 1;
    public static final int JUNE_SOLSTICE = 2;
    public static final int SEPTEMBER_EQUINOX = 3;
    public static final int DECEMBER_SOLSTICE = 4;

    private static final int MIN_YEAR = 1000;
    private static final int MAX_YEAR = 3000;

    // Meeus, table 27.B: mean JDE of the event, coefficients for Y^0..Y^4, Y = (year - 2000) / 1000
    private static final double[][] JDE0_COEFFICIENTS = new double[][] {
            {2451623.80984, 365242.37404,  0.05169, -0.00411, -0.00057},   // March equinox
            {2451716.56767, 365241.62603,  0.00325,  0.00888, -0.00030},   // June solstice
            {2451810.21715, 365242.01767, -0.11575,  0.00337,  0.00078},   // September equinox
            {2451900.05952, 365242.74049, -0.06223, -0.00823,  0.00032}};  // December solstice

    // Meeus, table 27.C: periodic terms A, B (degrees), C (degrees per Julian century)
    private static final double[][] PERIODIC_TERMS = new double[][] {
            {485, 324.96,   1934.136}, {203, 337.23,  32964.467}, {199, 342.08,     20.186},
            {182,  27.85, 445267.112}, {156,  73.14,  45036.886}, {136, 171.52,  22518.443},
            { 77, 222.54,  65928.934}, { 74, 296.72,   3034.906}, { 70, 243.58,   9037.513},
            { 58, 119.81,  33718.147}, { 52, 297.17,    150.678}, { 50,  21.02,   2281.226},
            { 45, 247.54,  29929.562}, { 44, 325.15,  31555.956}, { 29,  60.93,   4443.417},
            { 18, 155.12,  67555.328}, { 17, 288.79,   4562.452}, { 16, 198.04,  62894.029},
            { 14, 199.76,  31436.921}, { 12,  95.39,  14577.848}, { 12, 287.11,  31931.756},
            { 12, 320.81,  34777.259}, {  9, 227.73,   1222.114}, {  8,  15.45,  16859.074}};

    private static final double JD_UNIX_EPOCH = 2440587.5;
    private static final double MILLIS_PER_DAY = 86400000.0;


    /**
     * month is 1-based (March = 3).
     *
     * @return NONE (-1) when no event falls on the day or the year is outside 1000 to 3000,
     *         otherwise MARCH_EQUINOX (1), JUNE_SOLSTICE (2), SEPTEMBER_EQUINOX (3) or
     *         DECEMBER_SOLSTICE (4)
     */
    public static int identifyEquinoxOrSolstice(int day, int month, int year) {
        // The fitted coefficients only hold for 1000 to 3000, so other years give NONE rather than
        // a possibly wrong day.
        if (year < MIN_YEAR || year > MAX_YEAR) return NONE;
        if (month != 3 && month != 6 && month != 9 && month != 12) return NONE;

        // event is also the 1-based row of JDE0_COEFFICIENTS used by getEventTimeInMillis.
        int event = month / 3;   // 3 -> 1, 6 -> 2, 9 -> 3, 12 -> 4

        Calendar calendar = new GregorianCalendar(KalendarDataLanguageSpecific.getTimeZone());
        // The UTC instant is read in the Polish zone, which is ahead of UTC, so an event late in
        // the UTC evening falls on the next local day.
        calendar.setTimeInMillis(getEventTimeInMillis(event, year));

        if (calendar.get(Calendar.YEAR) == year && calendar.get(Calendar.MONTH) + 1 == month
                && calendar.get(Calendar.DAY_OF_MONTH) == day) {
            return event;
        }
        return NONE;
    }


    /**
     * Instant (UTC millis) of the event 1..4 (MARCH_EQUINOX .. DECEMBER_SOLSTICE) in the year.
     */
    static long getEventTimeInMillis(int event, int year) {
        // event must be 1 to 4; any other value is out of the table's bounds.
        double[] k = JDE0_COEFFICIENTS[event - 1];
        double y = (year - 2000) / 1000.0;
        // Horner form of k0 + k1*y + k2*y^2 + k3*y^3 + k4*y^4. For 2024, y = 0.024 and the linear
        // term alone adds about 8765.8 days to the epoch value.
        double jde0 = k[0] + y * (k[1] + y * (k[2] + y * (k[3] + y * k[4])));

        // t is Julian centuries since JD 2451545.0, the unit in which the C column of
        // PERIODIC_TERMS is given.
        double t = (jde0 - 2451545.0) / 36525.0;
        double w = Math.toRadians(35999.373 * t - 2.47);
        double deltaLambda = 1 + 0.0334 * Math.cos(w) + 0.0007 * Math.cos(2 * w);

        double s = 0;
        for (double[] term : PERIODIC_TERMS) {
            s += term[0] * Math.cos(Math.toRadians(term[1] + term[2] * t));
        }

        // The periodic sum is in units of 0.00001 day and is scaled down by deltaLambda before it
        // is added.
        double jde = jde0 + 0.00001 * s / deltaLambda;          // dynamicky cas (TT)
        // getDeltaT gives seconds, so dividing by 86400 turns it into days. In 2020 it is about
        // 71.9 s, so UT is that much earlier than TT.
        double jd = jde - getDeltaT(year) / 86400.0;            // svetovy cas (UT)

        // Days since the Unix epoch's Julian date times 86400000 give epoch millis; years before
        // 1970 give negative values.
        return Math.round((jd - JD_UNIX_EPOCH) * MILLIS_PER_DAY);
    }


    /**
     * TT - UT in seconds, polynomial approximations of Espenak and Meeus (NASA, 2006).
     */
    private static double getDeltaT(int year) {
        // Each polynomial is evaluated at mid-year, so one value serves the whole year.
        double y = year + 0.5;
        double t;
        // The ranges are half-open and contiguous from 1900 to 2150, each with its own base year
        // for t.
        if (year >= 1900 && year < 1920) {
            t = y - 1900;
            return -2.79 + 1.494119 * t - 0.0598939 * t * t + 0.0061966 * t * t * t - 0.000197 * t * t * t * t;
        }
        if (year >= 1920 && year < 1941) {
            t = y - 1920;
            return 21.20 + 0.84493 * t - 0.076100 * t * t + 0.0020936 * t * t * t;
        }
        if (year >= 1941 && year < 1961) {
            t = y - 1950;
            return 29.07 + 0.407 * t - t * t / 233 + t * t * t / 2547;
        }
        if (year >= 1961 && year < 1986) {
            t = y - 1975;
            return 45.45 + 1.067 * t - t * t / 260 - t * t * t / 718;
        }
        if (year >= 1986 && year < 2005) {
            t = y - 2000;
            return 63.86 + 0.3345 * t - 0.060374 * t * t + 0.0017275 * t * t * t
                    + 0.000651814 * t * t * t * t + 0.00002373599 * t * t * t * t * t;
        }
        if (year >= 2005 && year < 2050) {
            t = y - 2000;
            return 62.92 + 0.32217 * t + 0.005589 * t * t;
        }
        // u is centuries since 1820. The 2050 to 2150 branch subtracts 0.5628 * (2150 - y), which
        // vanishes at 2150, so it joins the plain parabola used after it.
        double u = (y - 1820) / 100;
        if (year >= 2050 && year < 2150) {
            return -20 + 32 * u * u - 0.5628 * (2150 - y);
        }
        // mimo rozsahu 1900 - 2150 staci dlhodoby parabolicky odhad
        return -20 + 32 * u * u;
    }
}
