/*
 * Pairs a 1-based or 0-based month number, as the caller chooses, with a year; only classes in
 * this package can construct one.
 */
package sk.obdelio.app.kalendarpl.data;

public class MesiacRok {
    public int mesiac;
    public int rok;

    MesiacRok(int mesiac, int rok) {
        this.mesiac = mesiac;
        this.rok = rok;
    }
}
