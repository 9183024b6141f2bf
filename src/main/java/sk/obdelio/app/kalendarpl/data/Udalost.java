/*
 * Holds one calendar event and turns it into display text and next occurrences. Start, end and
 * reminder are each kept twice: as epoch millis and as hour, minute, day, 0-based month and year
 * fields. The constructor derives the millis from those fields in the device time zone.
 * getFormatedString and getCasUpozornenia read the millis back through Calendar to build short
 * strings. getNextFromSlave and getNextFromMaster shift the dates and build a new instance through
 * the same constructor, so the millis are recomputed. The nested enums map integer codes back to
 * constants through static lookup maps.
 */
package sk.obdelio.app.kalendarpl.data;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import sk.obdelio.app.kalendarpl.R;

public class Udalost {
    public static final int DUMMY_ID = -1;

    public static final int HOUR_DEFAULT = 8;
    public static final int MINUTE_DEFAULT = 0;

    /**
     * Both ids are passed unchanged into copy and into every instance built by getNextFromSlave
     * and getNextFromMaster.
     */
    public long eventId;
    public long instanceId;
    public String text;
    public boolean celyDen;

    /**
     * Computed by the constructor from the five fields below; assigning the fields later does not
     * update it.
     */
    public long casOd;
    public int hodinaOd;
    public int minutaOd;
    public int denOd;
    public int mesiacOd;
    public int rokOd;

    /**
     * For all-day events getFormatedString treats this as one day past the last shown day and
     * subtracts a day before formatting.
     */
    public long casDo;
    public int hodinaDo;
    public int minutaDo;
    public int denDo;
    public int mesiacDo;
    public int rokDo;

    /**
     * casUpozornenia is computed from its fields even when this flag is false.
     */
    public boolean upozornenie;
    public long casUpozornenia;
    public int hodinaUpozornenia;
    public int minutaUpozornenia;
    public int denUpozornenia;
    public int mesiacUpozornenia;
    public int rokUpozornenia;

    public TypOpakovania opakovanie;
    public TrvanieOpakovania trvanieOpakovania;
    public int pocetOpakovani;

    public int denMaxOpakovania;
    public int mesiacMaxOpakovania;
    public int rokMaxOpakovania;

    public VlastneOpakovanie vlastneOpakovanie;

    /**
     * Never null after the long constructor, which replaces null with an empty string.
     */
    public String poznamka;

    public Udalost() {
    }

    /**
     * Stores every argument and derives casOd, casDo and casUpozornenia with convertToMillis. This
     * way the millis and the component fields agree at construction time; months are Calendar's
     * 0-based values.
     */
    public Udalost(long eventId, long instanceId, String text, boolean celyDen,
                   int hodinaOd, int minutaOd, int denOd, int mesiacOd, int rokOd,
                   int hodinaDo, int minutaDo, int denDo, int mesiacDo, int rokDo,
                   boolean upozornenie, int hodinaUpozornenia, int minutaUpozornenia, int denUpozornenia, int mesiacUpozornenia, int rokUpozornenia,
                   TypOpakovania opakovanie, TrvanieOpakovania trvanieOpakovania, int pocetOpakovani,
                   int denMaxOpakovania, int mesiacMaxOpakovania, int rokMaxOpakovania,
                   VlastneOpakovanie vlastneOpakovanie,
                   String poznamka) {
        this.eventId = eventId;
        this.instanceId = instanceId;
        this.text = text;
        this.celyDen = celyDen;
        //t.j. podľa výberu používateľa, nezohľadní sa pripočítavanie ku dnu pri celodennej udalosti

        this.casOd = convertToMillis(hodinaOd, minutaOd, denOd, mesiacOd, rokOd);
        this.hodinaOd = hodinaOd;
        this.minutaOd = minutaOd;
        this.denOd = denOd;
        this.mesiacOd = mesiacOd;
        this.rokOd = rokOd;

        this.casDo = convertToMillis(hodinaDo, minutaDo, denDo, mesiacDo, rokDo);
        this.hodinaDo = hodinaDo;
        this.minutaDo = minutaDo;
        this.denDo = denDo;
        this.mesiacDo = mesiacDo;
        this.rokDo = rokDo;

        this.upozornenie = upozornenie;
        // Computed unconditionally, so a disabled reminder still carries a valid time.
        this.casUpozornenia = convertToMillis(hodinaUpozornenia, minutaUpozornenia, denUpozornenia, mesiacUpozornenia, rokUpozornenia);
        this.hodinaUpozornenia = hodinaUpozornenia;
        this.minutaUpozornenia = minutaUpozornenia;
        this.denUpozornenia = denUpozornenia;
        this.mesiacUpozornenia = mesiacUpozornenia;
        this.rokUpozornenia = rokUpozornenia;

        this.opakovanie = opakovanie;
        this.trvanieOpakovania = trvanieOpakovania;
        this.pocetOpakovani = pocetOpakovani;

        this.denMaxOpakovania = denMaxOpakovania;
        this.mesiacMaxOpakovania = mesiacMaxOpakovania;
        this.rokMaxOpakovania = rokMaxOpakovania;

        this.vlastneOpakovanie = vlastneOpakovanie;

        // A null note becomes "", so callers can append poznamka without a null check.
        this.poznamka = (poznamka == null) ? "" : poznamka;
    }

    /**
     * @param context - aby sa vypísal názov udalosti
     * @return If !celyDen: formát 9:00-10:00 praca<br>
     * formát 1.9. 9:00-10.9. 11:30 praca<br>
     * <p>
     * If celyDen: formát praca<br>
     * formát praca (10.2.-19.4.2016)<br>
     */
    public String getFormatedString(Context context) {
        // Starts in the device time zone; only all-day events switch it to GMT.
        Calendar c = new GregorianCalendar();

        if (celyDen) {
            // All-day times are read in GMT rather than the device zone, so the day taken from
            // casOd and casDo does not move with the local offset.
            c.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        c.setTimeInMillis(casOd);
        int rokOd = c.get(Calendar.YEAR);
        int mesiacOd = c.get(Calendar.MONTH);
        int denOd = c.get(Calendar.DAY_OF_MONTH);

        c.setTimeInMillis(casDo);
        if (celyDen) {
            c.add(Calendar.DAY_OF_MONTH, -1);//lebo je to v modeli uložené vždy ako +1 deň, takže odpočítavam
        }
        int rokDo = c.get(Calendar.YEAR);
        int mesiacDo = c.get(Calendar.MONTH);
        int denDo = c.get(Calendar.DAY_OF_MONTH);

        boolean rovnakyRok = (rokOd == rokDo);
        // Same day requires the same year too, so 1.9. in two different years counts as different
        // days.
        boolean rovnakyDen = rovnakyRok && ((denOd == denDo) && (mesiacOd == mesiacDo));

        //if je treba to rozdelit, pretoze ak je priznak celyDen true, obelkuje inak
        if (!celyDen) {
            // This branch keeps the device zone, because celyDen is false here.
            c.setTimeInMillis(casOd);
            String casOdStr = getCas(c);

            String datumOdStr = "";
            if (!rovnakyDen) {
                datumOdStr = getDatum(c, rovnakyRok);
            }

            String casDoStr = "";
            String datumDoStr = "";
            // When start equals end, the end strings stay empty and the result is just the start
            // time, e.g. "9:00 praca".
            if (casOd != casDo) {
                c.setTimeInMillis(casDo);
                casDoStr = getCas(c);

                if (!rovnakyDen) {
                    datumDoStr = getDatum(c, rovnakyRok);
                }
            }

            String datumStr = "";

            if (rovnakyDen) {
                //ak je rovnaký deň, daj to na jeden string
                datumStr += casOdStr;

                if (casOd != casDo) {//aby sa nedával za čas do=od taký rovnaký aj pomlčka
                    datumStr += "-" + casDoStr;
                }
            }
            else {//deň je odlišný, vypíš aj dátumy
                // Different days print both dates; the year is dropped only when both are in the
                // same year, e.g. "1.9. 9:00-10.9. 11:30".
                datumStr = datumOdStr + " " + casOdStr + "-" + datumDoStr + " " + casDoStr;
            }

            return datumStr + " " + getCheckedEventName(context);
        }
        else {
            // All-day events show no times, only the name and, when the days differ, a date range.
            String str = getCheckedEventName(context);

            // Example: start 28.12. and stored end 3.1. of the next year give "praca
            // (28.12.yyyy-2.1.yyyy)" with full years, because rovnakyRok is false. Within one
            // year, the years are omitted.
            if (!rovnakyDen) {
                c.setTimeInMillis(casOd);
                String datumOdStr = getDatum(c, rovnakyRok);
                c.setTimeInMillis(casDo);
                if (celyDen) {
                    c.add(Calendar.DAY_OF_MONTH, - 1);//lebo je to v modeli uložené vždy ako +1 deň, takže odpočítavam
                }
                String datumDoStr = getDatum(c, rovnakyRok);

                str += " (" + datumOdStr + "-" + datumDoStr + ")";
            }

            return str;
        }
    }

    private String getCheckedEventName(Context context) {
        // Falls back to the localized placeholder when the name is null, empty or only whitespace.
        return (text != null && !text.isBlank()) ? text : context.getString(R.string.event_without_name);
    }

    public static String getCas(Calendar c) {
        // The hour is not padded but the minute always has two digits, e.g. 9:05 or 14:30.
        return c.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", c.get(Calendar.MINUTE));
    }

    public static String getDatum(Calendar c) {
        // Looks up a weekday label through KalendarDataDniMesiace from Calendar's DAY_OF_WEEK. It
        // then always appends the full date including the year.
        String denTyzdnaStr = KalendarDataDniMesiace.getDayOfWeekShortSmallLetter(KalendarDataDniMesiace.convertCalendar_DAY_OF_WEEK_ToIndex(c.get(Calendar.DAY_OF_WEEK)));
        return denTyzdnaStr + " " + getDatum(c, false);
    }

    /**
     * @param skratene ak je true, rok sa vynechá
     * @return príklady: 1.9.2015 alebo 8.2.
     */
    private static String getDatum(Calendar c, boolean skratene) {
        // Formats in the calendar's own time zone; day and month are not zero-padded.
        String datumStr = "";
        int rok = c.get(Calendar.YEAR);
        int mesiac = c.get(Calendar.MONTH) + 1;//lebo 0-11, tak +1
        int den = c.get(Calendar.DAY_OF_MONTH);

        if (skratene) {
            datumStr = den + "." + mesiac + ".";
        }
        else {
            datumStr = den + "." + mesiac + "." + rok;
        }

        return datumStr;
    }

    /**
     * Chooses how much of the reminder time to print relative to the event and the displayed day.
     * For a one-day event, a reminder on the start day prints only "h:mm". Otherwise it prints the
     * date plus time, dropping the year when the reminder falls in the start's year. All calendars
     * here use the device time zone.
     */
    public String getCasUpozornenia(DenMesiacRok pZobrazenyDenMesiacRok) {
        Calendar rcZobrazenyDenMesiacRok = new GregorianCalendar();
        // set takes mesiac as Calendar's 0-based month; the time of day stays at the current time,
        // which isRovnakyDen ignores.
        rcZobrazenyDenMesiacRok.set(pZobrazenyDenMesiacRok.rok, pZobrazenyDenMesiacRok.mesiac, pZobrazenyDenMesiacRok.den);

        Calendar rcOd = new GregorianCalendar();
        rcOd.setTimeInMillis(this.casOd);

        Calendar rcDo = new GregorianCalendar();
        rcDo.setTimeInMillis(this.casDo);

        Calendar rcUpozornenie = new GregorianCalendar();
        rcUpozornenie.setTimeInMillis(this.casUpozornenia);

        if (isRovnakyDen(rcOd, rcDo)) {
            //ak upozornenie je v deň začiatku, vypíš len čas
            if (isRovnakyDen(rcOd, rcUpozornenie)) {
                return getCas(rcUpozornenie);
            }
            else {//ak nie, vypíš aj deň
                return getDatum(rcUpozornenie, isRovnakyRok(rcOd, rcUpozornenie)) + " " + getCas(rcUpozornenie);
            }
        }
        else {//začiatok a koniec udalosti nie je v ten istý deň

            //skontroluj teda, či upozornenie nie je v deň, v ktorý sa zobrazuje udalosť
            if (isRovnakyDen(rcZobrazenyDenMesiacRok, rcUpozornenie)) {//ak je, tak vypíš len čas (hodiny aj minúty),
                // For an event spanning days, the reminder is compared with the displayed day
                // rather than the start, so the event shows just the time on the day the reminder
                // fires.
                return getCas(rcUpozornenie);
            }
            else {//ak nie je, vypíš aj dátum
                // Example: event 30.12.-2.1. and reminder 29.12. print the full date, because the
                // start and end years differ.
                if (isRovnakyRok(rcOd, rcDo)) {//začiatok aj koniec sú v tom istom roku, rok sa vynechá, ak je upozornenie v zobrazenom roku
                    return getDatum(rcUpozornenie, isRovnakyRok(rcZobrazenyDenMesiacRok, rcUpozornenie)) + " " + getCas(rcUpozornenie);
                }
                else {//začiatok a koniec sú v rôznych rokoch, vypíš celý dátum
                    return getDatum(rcUpozornenie, false) + " " + getCas(rcUpozornenie);
                }
            }
        }
    }

    private boolean isRovnakyRok(Calendar c1, Calendar c2) {
        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR));
    }

    /**
     * Compares year, month and day in each calendar's own zone, so the time of day is ignored.
     */
    private boolean isRovnakyDen(Calendar c1, Calendar c2) {
        int c1Year = c1.get(Calendar.YEAR);
        int c1Month = c1.get(Calendar.MONTH);
        int c1Day = c1.get(Calendar.DAY_OF_MONTH);

        int c2Year = c2.get(Calendar.YEAR);
        int c2Month = c2.get(Calendar.MONTH);
        int c2Day = c2.get(Calendar.DAY_OF_MONTH);

        return ((c1Day == c2Day) && (c1Month == c2Month) && (c1Year == c2Year));
    }

    public static long convertToMillis(int hodina, int minuta, int den, int mesiac, int rok) {
        // Uses the device time zone with seconds and milliseconds zero. The calendar is lenient,
        // so day 32 of a month rolls into the next month instead of failing.
        return new GregorianCalendar(rok, mesiac, den, hodina, minuta).getTimeInMillis();
    }

    /**
     * Returns the UTC hour of an epoch time: whole days are removed, and the rest is divided by an
     * hour. For example, 1.5 days of millis leaves 12 hours and returns 12.
     */
    private int calculateHour(long millis) {
        final long DAY = 1000 * 60 * 60 * 24;

        millis = millis - DAY * (int)(millis / DAY);//zbavím sa celých dní

        final long HOUR = 1000 * 60 * 60;

        return (int) millis / (int) HOUR;
    }

    /**
     * Rebuilds through the constructor, so the millis are recomputed from the component fields.
     * The vlastneOpakovanie reference is shared with the original rather than duplicated.
     */
    public Udalost copy() {
        Udalost nova = new Udalost(this.eventId, this.instanceId, this.text, this.celyDen,
                                   this.hodinaOd, this.minutaOd, this.denOd, this.mesiacOd, this.rokOd,
                                   this.hodinaDo, this.minutaDo, this.denDo, this.mesiacDo, this.rokDo,
                                   this.upozornenie, this.hodinaUpozornenia, this.minutaUpozornenia, this.denUpozornenia, this.mesiacUpozornenia, this.rokUpozornenia,
                                   this.opakovanie,
                                   this.trvanieOpakovania,
                                   this.pocetOpakovani,
                                   this.denMaxOpakovania, this.mesiacMaxOpakovania, this.rokMaxOpakovania,
                                   this.vlastneOpakovanie,
                                   this.poznamka);
        return nova;
    }

    /**
     * Moves start, end and reminder by 1, 7 or 14 calendar days for the daily, weekly and
     * two-weekly types. Any other type, including monthly, yearly and user defined, returns an
     * equal copy with the dates unchanged. A null type makes the switch throw
     * NullPointerException.
     */
    public Udalost getNextFromSlave(TypOpakovania pTypOpakovania) {
        Calendar rcOd = new GregorianCalendar(this.rokOd, this.mesiacOd, this.denOd, this.hodinaOd, this.minutaOd);
        Calendar rcDo = new GregorianCalendar(this.rokDo, this.mesiacDo, this.denDo, this.hodinaDo, this.minutaDo);
        Calendar rcUpozornenie = new GregorianCalendar(this.rokUpozornenia, this.mesiacUpozornenia, this.denUpozornenia, this.hodinaUpozornenia, this.minutaUpozornenia);

        switch (pTypOpakovania) {
            case REPEAT_NEVER:
                break;
            case REPEAT_DAILY:
                // Calendar.add carries over month and year ends, e.g. 31.1. plus one day gives
                // 1.2.
                rcOd.add(Calendar.DAY_OF_MONTH, 1);
                rcDo.add(Calendar.DAY_OF_MONTH, 1);
                rcUpozornenie.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case REPEAT_WEEKLY:
                rcOd.add(Calendar.DAY_OF_MONTH, 7);
                rcDo.add(Calendar.DAY_OF_MONTH, 7);
                rcUpozornenie.add(Calendar.DAY_OF_MONTH, 7);
                break;
            case REPEAT_EVERY_2_WEEKS:
                rcOd.add(Calendar.DAY_OF_MONTH, 14);
                rcDo.add(Calendar.DAY_OF_MONTH, 14);
                rcUpozornenie.add(Calendar.DAY_OF_MONTH, 14);
                break;
        }

        // Only the day, month and year come from the shifted calendars; hours and minutes are
        // copied from this object's fields.
        Udalost nova = new Udalost(this.eventId, this.instanceId, this.text, this.celyDen,
                                   this.hodinaOd, this.minutaOd, rcOd.get(Calendar.DAY_OF_MONTH), rcOd.get(Calendar.MONTH), rcOd.get(Calendar.YEAR),
                                   this.hodinaDo, this.minutaDo, rcDo.get(Calendar.DAY_OF_MONTH), rcDo.get(Calendar.MONTH), rcDo.get(Calendar.YEAR),
                                   this.upozornenie, this.hodinaUpozornenia, this.minutaUpozornenia,
                                   rcUpozornenie.get(Calendar.DAY_OF_MONTH), rcUpozornenie.get(Calendar.MONTH), rcUpozornenie.get(Calendar.YEAR),
                                   this.opakovanie,
                                   this.trvanieOpakovania,
                                   this.pocetOpakovani,
                                   this.denMaxOpakovania, this.mesiacMaxOpakovania, this.rokMaxOpakovania,
                                   this.vlastneOpakovanie,
                                   this.poznamka);
        return nova;
    }

    /**
     * Builds an occurrence of a monthly or yearly event. The start is this start plus
     * pPocetOpakovani months or years, but the reminder is moved by only one month or year from
     * this object's reminder. The end keeps the original duration in millis. Other types leave the
     * start date and reminder unchanged.
     */
    public Udalost getNextFromMaster(TypOpakovania pTypOpakovania, int pPocetOpakovani) {
        //vypočítaj najprv novy začiatok
        Calendar rcOd = new GregorianCalendar(this.rokOd, this.mesiacOd, this.denOd, 0, 0);//najprv bez hodin a minut
        Calendar rcUpozornenie = new GregorianCalendar(this.rokUpozornenia, this.mesiacUpozornenia, this.denUpozornenia, this.hodinaUpozornenia, this.minutaUpozornenia);
        switch (pTypOpakovania) {
            case REPEAT_YEARLY:
                // Calendar.add clamps the day to the target month's length, e.g. 29.2. plus one
                // year gives 28.2.
                rcOd.add(Calendar.YEAR, pPocetOpakovani);
                rcUpozornenie.add(Calendar.YEAR, 1);
                break;
            case REPEAT_MONTHLY:
                rcOd.add(Calendar.MONTH, pPocetOpakovani);
                rcUpozornenie.add(Calendar.MONTH, 1);
                break;
            default ://ostatné typy sa tu neposúvajú
        }
        // Rebuilding from the shifted date with hodinaOd and minutaOd restores the start's
        // wall-clock time on the new day.
        rcOd = new GregorianCalendar(rcOd.get(Calendar.YEAR), rcOd.get(Calendar.MONTH), rcOd.get(Calendar.DAY_OF_MONTH), this.hodinaOd, this.minutaOd);//až teraz tu pridaj aj hodinu a minutu

        //potom vypočítaj koniec udalosti podľa trvania - to zratám z casDo - casOd a pripočítam k začiatku
        long trvanieUdalosti = this.casDo - this.casOd;

        // getTime returns a new Date, so moving it does not change rcOd.
        Date novyKonecUdalosti = rcOd.getTime();
        // Duration is added in millis, so an end that crosses a daylight saving change can land an
        // hour off its original wall time.
        novyKonecUdalosti.setTime(novyKonecUdalosti.getTime() + trvanieUdalosti);

        Calendar rcDo = new GregorianCalendar();
        rcDo.setTime(novyKonecUdalosti);

        //ak sa pri posune zmenil deň v mesiaci začiatku (napr. kratší mesiac), posuň primerane aj upozornenie,
        //aby ostalo blízko začiatku udalosti

        int rozdielDniDoVoci = this.denOd - rcOd.get(Calendar.DAY_OF_MONTH);
        // Both differences are zero unless add clamped a day to a shorter month.
        int rozdielDniUpozornenieVoci = this.denUpozornenia - rcUpozornenie.get(Calendar.DAY_OF_MONTH);

        // Example: start 31.1. moved one month gives 28.2. in a non-leap year, so rozdielDniDoVoci
        // is 3. Reminder 30.1. also clamps to 28.2., so its difference is 2. Since 2 < 3, the
        // reminder moves back 1 day to 27.2. and stays one day before the start.
        if (rozdielDniDoVoci != 0 && rozdielDniUpozornenieVoci < rozdielDniDoVoci) {
            int chybajuceDni = Math.abs(rozdielDniDoVoci - rozdielDniUpozornenieVoci);
            rcUpozornenie.add(Calendar.DAY_OF_MONTH, -chybajuceDni);
        }

        // Only the date of rcDo is used; the end hour and minute come from hodinaDo and minutaDo.
        Udalost nova = new Udalost(this.eventId, this.instanceId, this.text, this.celyDen,
                                   this.hodinaOd, this.minutaOd, rcOd.get(Calendar.DAY_OF_MONTH), rcOd.get(Calendar.MONTH), rcOd.get(Calendar.YEAR),
                                   this.hodinaDo, this.minutaDo, rcDo.get(Calendar.DAY_OF_MONTH), rcDo.get(Calendar.MONTH), rcDo.get(Calendar.YEAR),
                                   this.upozornenie, this.hodinaUpozornenia, this.minutaUpozornenia,
                                   rcUpozornenie.get(Calendar.DAY_OF_MONTH), rcUpozornenie.get(Calendar.MONTH), rcUpozornenie.get(Calendar.YEAR),
                                   this.opakovanie,
                                   this.trvanieOpakovania,
                                   this.pocetOpakovani,
                                   this.denMaxOpakovania, this.mesiacMaxOpakovania, this.rokMaxOpakovania,
                                   this.vlastneOpakovanie,
                                   this.poznamka);
        return nova;
    }

    @Override
    public String toString() {
        String opakovanieStr = null;
        // Both opakovanie and trvanieOpakovania must be non-null, because switching on a null enum
        // throws NullPointerException.
        switch (this.opakovanie) {
            case REPEAT_NEVER:
                opakovanieStr = "REPEAT_NEVER";
                break;
            case REPEAT_DAILY:
                opakovanieStr = "REPEAT_DAILY";
                break;
            case REPEAT_WEEKLY:
                opakovanieStr = "REPEAT_WEEKLY";
                break;
            case REPEAT_EVERY_2_WEEKS:
                opakovanieStr = "REPEAT_EVERY_2_WEEKS";
                break;
            case REPEAT_MONTHLY:
                opakovanieStr = "REPEAT_MONTHLY";
                break;
            case REPEAT_YEARLY:
                opakovanieStr = "REPEAT_YEARLY";
                break;
            case REPEAT_USER_DEFINED:
                opakovanieStr = "REPEAT_USER_DEFINED";
                break;
        }

        String trvanieOpakovaniaStr = null;
        switch (this.trvanieOpakovania) {
            case UD_REPEAT_FOREVER:
                trvanieOpakovaniaStr = "UD_REPEAT_FOREVER";
                break;
            case UD_REPEAT_COUNT:
                trvanieOpakovaniaStr = "UD_REPEAT_COUNT";
                break;
            case UD_REPEAT_MAX_DATE:
                trvanieOpakovaniaStr = "UD_REPEAT_MAX_DATE";
                break;
        }

        // The repetition count, end limit, custom repetition and note are not included.
        return "eventId=" + eventId + ", instanceId=" + instanceId + "\n" +
                "text=" + this.text + ", celyDen=" + this.celyDen + "\n" +
                "casOd=" + this.casOd + ", hodinaOd=" + this.hodinaOd + ", minutaOd=" + this.minutaOd + ", denOd=" + this.denOd + ", mesiacOd=" + this.mesiacOd + ", rokOd=" + this.rokOd + "\n" +
                "casDo=" + this.casDo + ", hodinaDo=" + this.hodinaDo + ", minutaDo=" + this.minutaDo + ", denDo=" + this.denDo + ", mesiacDo=" + this.mesiacDo + ", rokDo=" + this.rokDo + "\n" +
                "upozornenie=" + this.upozornenie + ", casUpozornenia=" + this.casUpozornenia + ", hodinaUpozornenia=" + this.hodinaUpozornenia + ", minutaUpozornenia=" + this.minutaUpozornenia + ", denUpozornenia=" + this.denUpozornenia + ", mesiacUpozornenia=" + this.mesiacUpozornenia + ", rokUpozornenia=" + this.rokUpozornenia + "\n" +
                "opakovanie=" + opakovanieStr + ", trvanieOpakovania=" + trvanieOpakovaniaStr + "\n";
    }

    /**
     * Each constant carries a fixed integer code used with getValue and valueOf(int). valueOf(int)
     * returns null for an unknown code.
     */
    public enum TypOpakovania {
        REPEAT_NEVER(0),
        REPEAT_DAILY(1),
        REPEAT_WEEKLY(2),
        REPEAT_EVERY_2_WEEKS(3),
        REPEAT_MONTHLY(4),
        REPEAT_YEARLY(5),
        REPEAT_USER_DEFINED(6);

        private int value;
        /**
         * Filled by the static block, which runs after the constants and this field are set. The
         * constructor runs earlier, so it must not touch map.
         */
        private static Map<Integer, TypOpakovania> map = new HashMap<>();

        private TypOpakovania(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static {
            for (TypOpakovania typOpakovania : TypOpakovania.values()) {
                map.put(typOpakovania.value, typOpakovania);
            }
        }

        /**
         * Overloads the built-in valueOf(String); this one looks up by integer code.
         */
        public static TypOpakovania valueOf(int typOpakovania) {
            return map.get(typOpakovania);
        }
    }

    /**
     * Same code-to-constant scheme as TypOpakovania; valueOf(int) returns null for codes other
     * than 0 to 2.
     */
    public enum TrvanieOpakovania {
        UD_REPEAT_FOREVER(0),
        UD_REPEAT_COUNT(1),
        UD_REPEAT_MAX_DATE(2);

        private int value;
        private static Map<Integer, TrvanieOpakovania> map = new HashMap<>();

        private TrvanieOpakovania(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static {
            for (TrvanieOpakovania trvanieOpakovania : TrvanieOpakovania.values()) {
                map.put(trvanieOpakovania.value, trvanieOpakovania);
            }
        }

        public static TrvanieOpakovania valueOf(int trvanieOpakovania) {
            return map.get(trvanieOpakovania);
        }

    }

    /**
     * Same lookup scheme as the other enums. It selects whether a monthly custom repetition uses
     * dayOfMonth, or weekInMonth with dayInWeek, in VlastneOpakovanie.
     */
    public enum MonthlyIntervalType {
        DAY_OF_MONTH(0),
        WEEK_SERIAL_NUMBER(1),
        LAST_WEEK(2);

        private int value;
        private static Map<Integer, MonthlyIntervalType> map = new HashMap<>();

        private MonthlyIntervalType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static {
            for (MonthlyIntervalType monthlyIntervalType : MonthlyIntervalType.values()) {
                map.put(monthlyIntervalType.value, monthlyIntervalType);
            }
        }

        public static MonthlyIntervalType valueOf(int monthlyIntervalType) {
            return map.get(monthlyIntervalType);
        }
    }

    /**
     * Unit of a custom repetition, multiplied by VlastneOpakovanie.intervalCount; codes 0 to 3 map
     * back through valueOf(int).
     */
    public enum Interval {
        DAILY(0),
        WEEKLY(1),
        MONTHLY(2),
        YEARLY(3);

        private int value;
        private static Map<Integer, Interval> map = new HashMap<>();

        private Interval(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static {
            for (Interval interval : Interval.values()) {
                map.put(interval.value, interval);
            }
        }

        public static Interval valueOf(int interval) {
            return map.get(interval);
        }
    }
}
