/*
 * Holds a latitude and longitude as whole degrees, minutes and seconds with hemisphere flags.
 * Built from explicit values, from an Android Location in decimal degrees, or by parsing the
 * semicolon string it produces for shared preferences. toString renders the same values for
 * display.
 */
package sk.obdelio.app.kalendarpl.utils;

import android.location.Location;

public class MyCoordinates {
    /**
     * The Location constructor stores non-negative magnitudes here and puts the sign into
     * isNorthHemisphere and isEastHemisphere.
     */
    public int     latitudeDegrees;
    public int     latitudeMinutes;
    public int     latitudeSeconds;
    public boolean isNorthHemisphere;
    public int     longitudeDegrees;
    public int     longitudeMinutes;
    public int     longitudeSeconds;
    public boolean isEastHemisphere;


    /**
     * Package-private; getDefaultLocation in the same package builds its fallback with it.
     */
    MyCoordinates(int latitudeDegrees, int latitudeMinutes, int latitudeSeconds, boolean isNorthHemisphere,
                  int longitudeDegrees, int longitudeMinutes, int longitudeSeconds, boolean isEastHemisphere) {
        this.latitudeDegrees = latitudeDegrees;
        this.latitudeMinutes = latitudeMinutes;
        this.latitudeSeconds = latitudeSeconds;
        this.isNorthHemisphere = isNorthHemisphere;

        this.longitudeDegrees = longitudeDegrees;
        this.longitudeMinutes = longitudeMinutes;
        this.longitudeSeconds = longitudeSeconds;
        this.isEastHemisphere = isEastHemisphere;
    }


    /**
     * Expects the eight fields written by convertToSharedPreferencesString, in the same order.
     * Fewer fields throw ArrayIndexOutOfBoundsException and a non-numeric number throws
     * NumberFormatException.
     */
    public MyCoordinates(String coordinatesParams) {
        String[] coordinateValues = coordinatesParams.split(";");

        this.latitudeDegrees = Integer.parseInt(coordinateValues[0]);
        this.latitudeMinutes = Integer.parseInt(coordinateValues[1]);
        this.latitudeSeconds = Integer.parseInt(coordinateValues[2]);
        // Any token other than "N" means south; likewise any token other than "E" below means
        // west.
        this.isNorthHemisphere = coordinateValues[3].equals("N") ? true : false;

        this.longitudeDegrees = Integer.parseInt(coordinateValues[4]);
        this.longitudeMinutes = Integer.parseInt(coordinateValues[5]);
        this.longitudeSeconds = Integer.parseInt(coordinateValues[6]);
        this.isEastHemisphere = coordinateValues[7].equals("E") ? true : false;
    }


    // converts decimal degrees to degrees, minutes and seconds
    public MyCoordinates(Location location) {
        double currentLatitude = location.getLatitude();
        // Zero counts as north, and likewise as east for longitude below.
        this.isNorthHemisphere = currentLatitude >= 0;
        currentLatitude = currentLatitude >= 0 ? currentLatitude : -currentLatitude;
        this.latitudeDegrees = (int) currentLatitude;
        currentLatitude = currentLatitude % 1;
        currentLatitude = currentLatitude * 60;
        this.latitudeMinutes = (int) currentLatitude;
        currentLatitude = currentLatitude % 1;
        // Seconds are rounded rather than cut off. For example 10.7525 gives 10 degrees; the
        // fraction 0.7525 × 60 = 45.15 gives 45 minutes; 0.15 × 60 is about 9.0, which rounds to 9
        // seconds, so floating-point error doesn't turn it into 8.
        this.latitudeSeconds = (int) Math.round(currentLatitude * 60);

        double currentLongitude = location.getLongitude();
        this.isEastHemisphere = currentLongitude >= 0;
        currentLongitude = currentLongitude >= 0 ? currentLongitude : -currentLongitude;
        this.longitudeDegrees = (int) currentLongitude;
        currentLongitude = currentLongitude % 1;
        currentLongitude = currentLongitude * 60;
        this.longitudeMinutes = (int) currentLongitude;
        currentLongitude = currentLongitude % 1;
        this.longitudeSeconds = (int) Math.round(currentLongitude * 60);
    }


    /**
     * Produces the format that the String constructor parses: four latitude fields, then four
     * longitude fields, joined by ';', with N/S and E/W as hemisphere tokens.
     */
    public String convertToSharedPreferencesString() {
        StringBuilder paramsBuilder = new StringBuilder();
        paramsBuilder.append(this.latitudeDegrees).append(";");
        paramsBuilder.append(this.latitudeMinutes).append(";");
        paramsBuilder.append(this.latitudeSeconds).append(";");
        paramsBuilder.append(this.isNorthHemisphere ? "N" : "S").append(";");

        paramsBuilder.append(this.longitudeDegrees).append(";");
        paramsBuilder.append(this.longitudeMinutes).append(";");
        paramsBuilder.append(this.longitudeSeconds).append(";");
        paramsBuilder.append(this.isEastHemisphere ? "E" : "W");
        return paramsBuilder.toString();
    }



    @Override
    public String toString() {
        StringBuilder coordinates = new StringBuilder();
        coordinates.append(this.latitudeDegrees).append("°").append(this.latitudeMinutes).append("'").append(this.latitudeSeconds).append("\"");
        coordinates.append(this.isNorthHemisphere ? "N" : "S");
        coordinates.append(" ");
        coordinates.append(this.longitudeDegrees).append("°").append(this.longitudeMinutes).append("'").append(this.longitudeSeconds).append("\"");
        coordinates.append(this.isEastHemisphere ? "E" : "W");
        return coordinates.toString();
    }

}
