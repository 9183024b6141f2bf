package sk.obdelio.app.kalendarpl.data;

/**
 * Day, month and year of a date. mesiac is 0-based, as Calendar.MONTH returns it; the values are
 * stored as the caller supplied them, without a range check (-1 marks a missing value).
 */
public class DenMesiacRok {
    /**
     * Public, mutable fields: a holder of a shared instance sees every change made through another
     * reference.
     */
    public int den;
    public int mesiac;
    public int rok;

    public DenMesiacRok(int den, int mesiac, int rok) {
        this.den = den;
        this.mesiac = mesiac;
        this.rok = rok;
    }
}
