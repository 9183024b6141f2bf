/*
 * Describes a named vacation span between two android.text.format.Time dates, with a short text
 * form and equality based on the start date.
 */
package sk.obdelio.app.kalendarpl.data;

import android.text.format.Time;

/**
 * Vacation
 * 
 */
public class Prazdniny {
	
	public String nazov;
	public Time datumZac;
	public Time datumKon;
	
	Prazdniny(String nazov, int denZac, int mesiacZac, int rokZac, int denKon, int mesiacKon, int rokKon) {
		this.nazov = nazov;
		datumZac = new Time();
		// Time.set takes a 0-based month, so 1-based input is shifted down, e.g. July passed as 7
		// is stored as 6.
		datumZac.set(denZac, mesiacZac-1, rokZac);
		datumKon = new Time();
		datumKon.set(denKon, mesiacKon-1, rokKon);
	}
	
	public String toString() {
		// Only day and month decide the single-date form, e.g. start 24.12. and end 24.12. print
		// as "24.12. name".
		if( datumZac.monthDay==datumKon.monthDay && datumZac.month==datumKon.month ) {
			return "" + datumZac.monthDay + "." + (datumZac.month+1) + ". " + nazov;
		} else {
			return "" + datumZac.monthDay + "." + (datumZac.month+1) + ".-" +
					datumKon.monthDay + "." + (datumKon.month+1) + ". " + nazov;
		}
	}
	
	public boolean equals(Object object2) {
		if( object2==null || !(object2 instanceof Prazdniny) )
			return false;
		// Name and end date are ignored; two spans with the same start date are equal.
		return Time.compare(datumZac, ((Prazdniny)object2).datumZac )==0;
	}
	
}
