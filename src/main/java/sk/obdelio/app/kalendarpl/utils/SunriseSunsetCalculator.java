package sk.obdelio.app.kalendarpl.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Sunrise and sunset for a place and a day, by the sunrise equation (the sun's centre 0.833
 * degrees below the horizon, for refraction and the sun's radius); error about a minute away from
 * the polar circles.
 */
public class SunriseSunsetCalculator {

    private static final double JD_2000 = 2451545.0;
    private static final double JD_UNIX_EPOCH = 2440587.5;
    private static final double MILLIS_PER_DAY = 86400000.0;

    /**
     * month is 0-based, as Calendar.MONTH.
     *
     * @return {sunrise, sunset} in epoch millis, or null when the sun does not rise or does not set
     *         that day (polar night or midnight sun)
     */
    public static long[] getSunriseSunset(MyCoordinates coordinates, int day, int month, int year) {
        double latitude = toDegrees(coordinates.latitudeDegrees, coordinates.latitudeMinutes, coordinates.latitudeSeconds, coordinates.isNorthHemisphere);
        double longitude = toDegrees(coordinates.longitudeDegrees, coordinates.longitudeMinutes, coordinates.longitudeSeconds, coordinates.isEastHemisphere);

        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        // After clear() this is UTC midnight. Below, adding 0.5 and rounding gives the whole day
        // count to noon, and 0.0008 days (about 69 s) is the equation's fixed TT-UT allowance.
        calendar.set(year, month, day);
        // days from the J2000 epoch (noon) to noon of the day
        double n = Math.round(calendar.getTimeInMillis() / MILLIS_PER_DAY + JD_UNIX_EPOCH + 0.5 - JD_2000) + 0.0008;

        // East longitude is positive, so noon comes earlier in the east: 15 degrees east moves it
        // 0.0417 days, one hour, earlier.
        double meanSolarNoon = n - longitude / 360.0;
        double m = normalize(357.5291 + 0.98560028 * meanSolarNoon);
        double c = 1.9148 * sin(m) + 0.0200 * sin(2 * m) + 0.0003 * sin(3 * m);
        double lambda = normalize(m + c + 180.0 + 102.9372);
        double transit = JD_2000 + meanSolarNoon + 0.0053 * sin(m) - 0.0069 * sin(2 * lambda);

        double sinDeclination = sin(lambda) * sin(23.4397);
        double cosDeclination = Math.cos(Math.asin(sinDeclination));
        double cosHourAngle = (sin(-0.833) - sin(latitude) * sinDeclination) / (Math.cos(Math.toRadians(latitude)) * cosDeclination);
        // Outside -1..1 no hour angle exists, because the sun's centre stays above or below -0.833
        // degrees all day.
        if (cosHourAngle < -1 || cosHourAngle > 1) {
            return null;
        }
        double hourAngle = Math.toDegrees(Math.acos(cosHourAngle));

        // Sunrise and sunset lie symmetric around the transit, each hourAngle/360 days away.
        return new long[] {toMillis(transit - hourAngle / 360.0), toMillis(transit + hourAngle / 360.0)};
    }

    private static double toDegrees(int degrees, int minutes, int seconds, boolean positive) {
        double value = degrees + minutes / 60.0 + seconds / 3600.0;
        return positive ? value : -value;
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double normalize(double degrees) {
        // Java's % keeps the dividend's sign, so -30 % 360 is -30; adding 360 and taking % again
        // gives 330.
        return ((degrees % 360.0) + 360.0) % 360.0;
    }

    private static long toMillis(double julianDate) {
        return Math.round((julianDate - JD_UNIX_EPOCH) * MILLIS_PER_DAY);
    }
}
