/*
 * Holds one dated public holiday with its name, extra info and work-free flag, plus a yyyyMMdd key
 * built from the date.
 */
package sk.obdelio.app.kalendarpl.data;

/**
 * Public holiday
 * 
 *
 */
public class StatnySviatok {

	public int den;
	public int mesiac;
	public int rok;
	public String key;
	public String nazov;
	public String doplnujuceInfo;
	public boolean jeDnomPracovnehoPokoja;
	
	StatnySviatok(String nazov, String doplnujuceInfo, int den, int mesiac, int rok,
			boolean jeDnomPracovnehoPokoja) {
		this.den = den;
		this.mesiac = mesiac;
		this.rok = rok;
		// Zero-padded to eight digits, e.g. 1 November 2024 gives "20241101", the same format
		// MoonPhase uses.
		key = String.format( "%04d", rok) +
				String.format( "%02d", mesiac) + 
				String.format( "%02d", den );
		this.nazov = nazov;
		this.doplnujuceInfo = doplnujuceInfo;
		this.jeDnomPracovnehoPokoja = jeDnomPracovnehoPokoja;
	}
	
	public String toString() {
		// The year is left out and the month is not padded, e.g. "1.11. " followed by the name.
		return ""+ den + "." + mesiac + ". " + nazov;
	}
	
}
