/*
 * Settings and text helpers for the Polish edition: the app URI, the order of calendar editions in
 * the main menu, the Polish locale and Warsaw time zone, date and year texts, and letter tables
 * for diacritic-insensitive matching. getMeninyNesklonovane reads its own name table with the same
 * day-of-year index as KalendarData.getMeniny.
 */
package sk.obdelio.app.kalendarpl.data;

import android.content.SharedPreferences;

import java.text.Normalizer;
import java.util.Locale;
import java.util.TimeZone;

public class KalendarDataLanguageSpecific {

    public static final String URI_SK = "sk.obdelio.app.kalendarsk";
    public static final String URI_CZ = "sk.obdelio.app.kalendarcz";
    public static final String URI_PL = "sk.obdelio.app.kalendarpl";

    /**
     * Identifiers that fill the menu order arrays below.
     */
    public static final int SK = 1;
    public static final int CZ = 2;
    public static final int PL = 3;


    private static final int mainCalendarMenuOrderSK[] = new int[] {SK, CZ, PL};
    private static final int mainCalendarMenuOrderCZ[] = new int[] {CZ, SK, PL};
    private static final int mainCalendarMenuOrderPL[] = new int[] {PL, CZ, SK};



    /**
     * Returns false regardless of the preferences passed in.
     */
    public static boolean pouzitPrezyvky(SharedPreferences preferences)
    {
        return false;
    }






    /**
     * Returns the shared PL, CZ, SK array itself.
     */
    public static int[] getMainCalendarMenuOrder()
    {
        return mainCalendarMenuOrderPL;
    }


    public static String getAppUri()
    {
        return URI_PL;
    }



    /**
     * Index example: 10 February (mesiac 1, den 10) gives 31 + 9 = 40.
     */
    public static String getMeninyNesklonovane(DenMesiacRok datum)
    {
        int den = datum.den;
        int mesiac = datum.mesiac;

        int meniny_den = 0;
        for (int i=0; i<mesiac; i++)
            meniny_den += KalendarData.daysOfMonths[i];
        meniny_den += den - 1;

        return KalendarDataMenaPL.mena_nesklonovane[meniny_den];
    }







    /**
     * NFD splits accented letters into a base letter plus combining marks, which the regex
     * removes, so "ż" becomes "z"; "ł" has no such decomposition and is replaced separately.
     */
    public static String normalize(String word)
    {
        String wordNormalized = Normalizer.normalize(word, Normalizer.Form.NFD);
        wordNormalized = wordNormalized.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        wordNormalized = wordNormalized.replaceAll("ł", "l");

        return wordNormalized;
    }



    public static String getDateText(int den, int mesiac, int rok)
    {
        return den + " " + KalendarDataDniMesiace.getMonthOfYearSmallLetter(mesiac) + " " + rok;
    }


    public static String getDateTextWithoutYear(int den, int mesiac)
    {
        return den + " " + KalendarDataDniMesiace.getMonthOfYearSmallLetter(mesiac);
    }






    /**
     * Each letter here lines up by index with the entry of allDiacriticVariants that starts with
     * the same plain letter followed by its accented forms, so both must keep 14 items in the same
     * order.
     */
    private final static String charactersWithDiacritics = "acdeilnorstuyz";
    private final static String[] allDiacriticVariants = new String[] {"a" + "\u00e1" + "\u00e4" + "\u0105",
                                                                 "c" + "\u010d" + "\u0107",
                                                                 "d" + "\u010f",
                                                                 "e" + "\u00e9" + "\u011b" + "\u0119",
                                                                 "i" + "\u00ed",
                                                                 "l" + "\u013a" + "\u013e" + "\u0142",
                                                                 "n" + "\u0148" + "\u0144",
                                                                 "o" + "\u00f3" + "\u00f4",
                                                                 "r" + "\u0155" + "\u0159",
                                                                 "s" + "\u0161" + "\u015b",
                                                                 "t" + "\u0165",
                                                                 "u" + "\u00fa" + "\u016f",
                                                                 "y" + "\u00fd",
                                                                 "z" + "\u017e" + "\u017c"};



    public static String getCharactersWithDiacritics() {
        return charactersWithDiacritics;
    }

    /**
     * index is the letter's position in getCharactersWithDiacritics, 0 to 13; any other value
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String getAllDiacriticVariants(int index) {
        return allDiacriticVariants[index];
    }


    /**
     * Creates a new Locale object on each call.
     */
    public static Locale getLocale() {
        return new Locale("pl", "PL");
    }


    public static TimeZone getTimeZone() {
        return TimeZone.getTimeZone("Europe/Warsaw");
    }

    /**
     * Only 1 and -1 get "r."; every other count, including 0, gets "l.".
     */
    public static String getYearsString(int years) {
        return years == 1 || years == -1 ? "r." : "l.";
    }
}
