/*
 * Static lookups over the calendar's data tables: names and nicknames by day of year, public
 * holidays and moon phases by a yyyyMMdd key, and holiday periods by date range. init has to run
 * first: it builds the list of displayable months for the fixed year range and fills the holiday
 * and moon-phase maps from their arrays, which findStatnySviatok and findMoonPhase then query.
 * Day-of-year lookups use a 366-slot layout in which February always has 29 days, so 29 February
 * has its own slot every year.
 */
package sk.obdelio.app.kalendarpl.data;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public abstract class KalendarData {

    /**
     * Inclusive span of months listed by init, January 2021 through December 2027; months here are
     * 1-based.
     */
    public static final int kalendarRokZac = 2021;
    public static final int kalendarRokKon = 2027;
    public static final int kalendarMesiacZac = 1;
    public static final int kalendarMesiacKon = 12;



    /**
     * Leap-year month lengths, used to turn a 0-based month and a day into a 0-based index from 0
     * to 365.
     */
    public static final int[] daysOfMonths = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31}; // februar s 29 dnami (priestupny rok)


    public static ArrayList<MesiacRok> zobrazitelneMesiace = new ArrayList<MesiacRok>();
    static ArrayList<StatnySviatok> zobrazeneSviatky = new ArrayList<StatnySviatok>();
    static ArrayList<Prazdniny> zobrazenePrazdniny = new ArrayList<Prazdniny>();



    /**
     * Uses today's date in the device's default time zone. Each table entry is a comma-separated
     * string; a blank entry gives an empty list, and "x, y" yields [x, y] after trimming.
     */
    public static ArrayList<String> getDnesneMeniny()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int den = cal.get(Calendar.DAY_OF_MONTH);
        int mesiac = cal.get(Calendar.MONTH);
        int rok = cal.get(Calendar.YEAR);
        String meniny = getMeniny(new DenMesiacRok(den, mesiac, rok));

        ArrayList<String> listMeniny = new ArrayList<String>(0); // default is 10 which may not be necessary
        if (meniny.trim().length() != 0)
        {
            String menyArr[] = meniny.split(",");
            for (int i=0; i<menyArr.length; i++)
                listMeniny.add(menyArr[i].trim());
        }

        return listMeniny;
    }






    /**
     * Returns the names first, then the nicknames, for the date, trimming each comma-separated
     * part; nothing is deduplicated, so a name present in both tables appears twice.
     */
    public static ArrayList<String> getMeninyPrezyvky(DenMesiacRok datum)
    {
        ArrayList<String> listMeniny = new ArrayList<String>(0); // default is 10 which may not be necessary
        String meniny = getMeniny(datum);
        if (meniny.trim().length() != 0)
        {
            String menyArr[] = meniny.split(",");
            for (int i=0; i<menyArr.length; i++)
                listMeniny.add(menyArr[i].trim());
        }

        String prezyvky = getPrezyvky(datum);
        if (prezyvky.trim().length() != 0)
        {
            String prezyvkyArr[] = prezyvky.split(",");
            for (int i = 0; i < prezyvkyArr.length; i++)
                listMeniny.add(prezyvkyArr[i].trim());
        }

        return listMeniny;
    }





    /**
     * datum.mesiac is 0-based: 1 March (mesiac 2, den 1) gives 31 + 29 + 0 = 60, and 29 February
     * gives 31 + 28 = 59.
     */
    public static String getMeniny(DenMesiacRok datum)
    {
        int den = datum.den;
        int mesiac = datum.mesiac;

        int meniny_den = 0;
        for (int i=0; i<mesiac; i++)
            meniny_den += daysOfMonths[i];
        meniny_den += den - 1;

        return KalendarDataMena.mena[meniny_den];
    }




    /**
     * Same day-of-year index as getMeniny, applied to the nickname table.
     */
    public static String getPrezyvky(DenMesiacRok datum)
    {
        int den = datum.den;
        int mesiac = datum.mesiac;

        int prezyvky_den = 0;
        for (int i=0; i<mesiac; i++)
            prezyvky_den += daysOfMonths[i];
        prezyvky_den += den - 1;

        return KalendarDataPrezyvky.prezyvky[prezyvky_den];
    }




    /**
     * Returns the nickname array itself, not a copy.
     */
    public static String[] getPrezyvky()
    {
        return KalendarDataPrezyvky.prezyvky;
    }




    /**
     * The key is the four-digit year, the 1-based month and the day, each zero-padded; 5 January
     * 2024 (mesiac 0) gives "20240105". Relies on init having filled the map, and a date without a
     * holiday gives null.
     */
    public static StatnySviatok findStatnySviatok(DenMesiacRok datum)
    {
        String key = String.format("%04d", datum.rok);
        key += String.format("%02d", datum.mesiac + 1);
        key += String.format("%02d", datum.den);

        return KalendarDataStatneSviatky.hmStatneSviatky.get(key);
    }


    /**
     * Scans every period and keeps those whose start and end enclose the date inclusively, so
     * overlapping periods are all returned and no match gives an empty list. Time.set takes a
     * 0-based month, matching datum.mesiac.
     */
    public static ArrayList<Prazdniny> findPrazdniny(DenMesiacRok datum)
    {
        ArrayList<Prazdniny> arrPrazdniny = new ArrayList<Prazdniny>();

        Time datum1 = new Time();
        datum1.set(datum.den, datum.mesiac, datum.rok);

        for (int i=0; i<KalendarDataPrazdniny.prazdniny.length; i++)
        {
            Prazdniny pr = KalendarDataPrazdniny.prazdniny[i];
            if (Time.compare(pr.datumZac, datum1) <= 0 && Time.compare(pr.datumKon, datum1) >= 0)
                arrPrazdniny.add(pr);
        }
        return arrPrazdniny;
    }


    /**
     * Uses the same yyyyMMdd key as findStatnySviatok; a date with no entry gives
     * MoonPhase.DO_NOT_SHOW instead of null.
     */
    public static int findMoonPhase(DenMesiacRok datum)
    {
        String key = String.format("%04d", datum.rok);
        key += String.format("%02d", datum.mesiac + 1);
        key += String.format("%02d", datum.den);

        Integer ph = KalendarDataMoonPhase.hmMoonPhase.get(key);
        if (ph == null)
            return MoonPhase.DO_NOT_SHOW;
        return ph.intValue();
    }


    /**
     * Clearing first lets init run again without leaving stale entries.
     */
    public static void init()
    {
        zobrazitelneMesiace.clear();

        Calendar c = Calendar.getInstance();
        // kalendarMesiacZac is 1-based, hence the - 1; the list starts with MesiacRok(1, 2021).
        c.set(kalendarRokZac,kalendarMesiacZac - 1,1);
        int mesiac = c.get(Calendar.MONTH) + 1;
        int rok = c.get(Calendar.YEAR);
        zobrazitelneMesiace.add(new MesiacRok(mesiac, rok));
        // Adds one month per pass and stops once December 2027 has been added, giving 84 entries
        // in total.
        do {
            c.add(Calendar.MONTH, 1);
            mesiac = c.get(Calendar.MONTH) + 1;
            rok = c.get(Calendar.YEAR);
            zobrazitelneMesiace.add(new MesiacRok(mesiac, rok));
        }
        while (!(mesiac == kalendarMesiacKon && rok == kalendarRokKon));


        KalendarDataMoonPhase.hmMoonPhase.clear();
        for (int i=0; i<KalendarDataMoonPhase.moonPhases.length; i++)
            KalendarDataMoonPhase.hmMoonPhase.put(KalendarDataMoonPhase.moonPhases[i].key, KalendarDataMoonPhase.moonPhases[i].moonPhase);

        KalendarDataStatneSviatky.hmStatneSviatky.clear();
        for (int i=0; i<KalendarDataStatneSviatky.statneSviatky.length; i++)
            KalendarDataStatneSviatky.hmStatneSviatky.put(KalendarDataStatneSviatky.statneSviatky[i].key, KalendarDataStatneSviatky.statneSviatky[i]);
    }
}
