/*
 * Records one dated moon phase as one of the int codes below, together with a yyyyMMdd string key
 * built from the date for lookups.
 */
package sk.obdelio.app.kalendarpl.data;

public class MoonPhase {

	public int den;
	public int mesiac;
	public int rok;
	public String key;
	public int moonPhase;
	
	public static final int DO_NOT_SHOW = 0;
	public static final int NEW_MOON = 1;
	public static final int FIRST_QUARTER_MOON = 2;
	public static final int FULL_MOON = 3;
	public static final int LAST_QUARTER_MOON = 4;
	
	MoonPhase(int den, int mesiac, int rok, int moonPhase) {
		this.den = den;
		this.mesiac = mesiac;
		this.rok = rok;
		// Zero-padding makes keys sort as strings in date order and match the StatnySviatok key
		// format, e.g. 7 March 2024 gives "20240307".
		key = String.format( "%04d", rok) +
				String.format( "%02d", mesiac) + 
				String.format( "%02d", den );
		this.moonPhase = moonPhase;
	}

}
