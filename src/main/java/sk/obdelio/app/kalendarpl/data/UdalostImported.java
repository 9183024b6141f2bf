/*
 * Carries an imported event as plain public fields, with start, end, reminder and repeat limit
 * given directly as epoch millis rather than split into date fields. The repeat limit is also kept
 * as day, month and year.
 */
package sk.obdelio.app.kalendarpl.data;

public class UdalostImported {
    public String text;
    public boolean celyDen;

    public long casOd;
    public long casDo;

    public boolean upozornenie;
    public long casUpozornenia;

    public Udalost.TypOpakovania opakovanie;
    public Udalost.TrvanieOpakovania trvanieOpakovania;
    public int pocetOpakovani;

    public long casMaxOpakovania;
    public int denMaxOpakovania;
    public int mesiacMaxOpakovania;
    public int rokMaxOpakovania;

    public VlastneOpakovanie vlastneOpakovanie;

    public String poznamka;

    /**
     * Stores every argument as given and derives nothing. Unlike Udalost, poznamka can stay null
     * here, and casMaxOpakovania is not checked against its day fields.
     */
    public UdalostImported(String text, boolean celyDen,
                           long casOd, long casDo,
                           boolean upozornenie, long casUpozornenia,
                           Udalost.TypOpakovania pOpakovanie, Udalost.TrvanieOpakovania trvanieOpakovania, int pocetOpakovani,
                           long casMaxOpakovania,
                           int denMaxOpakovania, int mesiacMaxOpakovania, int rokMaxOpakovania,
                           VlastneOpakovanie vlastneOpakovanie,
                           String poznamka) {
        this.text = text;
        this.celyDen = celyDen;

        this.casOd = casOd;
        this.casDo = casDo;

        this.upozornenie = upozornenie;
        this.casUpozornenia = casUpozornenia;

        this.opakovanie = pOpakovanie;
        this.trvanieOpakovania = trvanieOpakovania;
        this.pocetOpakovani = pocetOpakovani;

        this.casMaxOpakovania = casMaxOpakovania;
        this.denMaxOpakovania = denMaxOpakovania;
        this.mesiacMaxOpakovania = mesiacMaxOpakovania;
        this.rokMaxOpakovania = rokMaxOpakovania;

        this.vlastneOpakovanie = vlastneOpakovanie;

        this.poznamka = poznamka;
    }
}
