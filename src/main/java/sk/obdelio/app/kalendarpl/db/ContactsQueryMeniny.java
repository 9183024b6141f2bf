package sk.obdelio.app.kalendarpl.db;

import static sk.obdelio.app.kalendarpl.contactslist.util.Utils.hasHoneycomb;

import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import java.text.Normalizer;
import java.util.ArrayList;

import sk.obdelio.app.kalendarpl.data.DenMesiacRok;
import sk.obdelio.app.kalendarpl.data.KalendarData;

/**
 * Column positions and the query text used to look up contacts by their given or family name for
 * name days; the index constants must match the order of PROJECTION.
 */
public class ContactsQueryMeniny {
	

	public static final int QUERY_ID = 1;
	// Contacts URI
	public static final Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;
	// The column index for the _ID column
	public static final int ID = 0;
	// The column index for the LOOKUP_KEY column
	public static final int LOOKUP_KEY = 1;
	// The column index for the DISPLAY_NAME column
	public static final int DISPLAY_NAME = 2;
	// The column index for the PHOTO_URI/RAW_CONTACT_ID column depending on whether or not
	// this is Honeycomb.
	public static final int PHOTO_DATA = 3;
	// The column index for the SORT_KEY column
	public static final int SORT_KEY = 4;
	
	// The column index for the RAW_CONTACT_ID column
	public static final int RAW_CONTACT_ID = 5;

	/**
	 * The column index for the CONTACT_ID column; rows are deduplicated per contact by this value,
	 * since one contact can have several raw contacts.
	 */
	public static final int CONTACT_ID = 6;

	// The column index for the GIVEN_NAME column
	public static final int GIVEN_NAME = 7;

	// The column index for the FAMILY_NAME column
	public static final int FAMILY_NAME = 8;
	
	// Defines the text expression
	public static final String SELECTION;
	static {
		// Keeps only rows with a non-empty display name that are structured-name data rows, so
		// GIVEN_NAME and FAMILY_NAME hold names rather than other data.
		SELECTION = (hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME) + "<>''" + " AND "
				+ Data.MIMETYPE + " = '" + StructuredName.CONTENT_ITEM_TYPE + "'";
	}
	// Defines the array to hold values that replace the ?
	public static final String[] PARAMETERS = null;
	// Defines the constant to fill the SORT_ORDER value.
	public static final String SORT_ORDER =
			// Uses the sort key for the newer table versions.
			(hasHoneycomb()) ? ContactsContract.Data.SORT_KEY_PRIMARY
					// Uses the older display name for the older table versions.
					: ContactsContract.Contacts.DISPLAY_NAME;
	/**
	 * Entry 3 differs by platform level, so PHOTO_DATA holds a photo URI on Honeycomb and later
	 * and a raw contact id before it; readers must not assume a URI.
	 */
	public static final String[] PROJECTION = { ContactsContract.Contacts._ID, // 0
			Contacts.LOOKUP_KEY, // 1
			hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME, // 2
			hasHoneycomb() ? Contacts.PHOTO_URI : Data.RAW_CONTACT_ID, // 3
			SORT_ORDER, // 4
			Data.RAW_CONTACT_ID, // 5
			Data.CONTACT_ID, // 6
			StructuredName.GIVEN_NAME, // 7
			StructuredName.FAMILY_NAME, // 8
	};
	/**
	 * Builds a selection that matches the day's names against the trimmed given name, and, for
	 * contacts with an empty given name, against the trimmed family name instead. Names are pasted
	 * into the SQL as LIKE patterns, so any quote or wildcard in them takes effect.
	 */
	public static String createWhereCondition(DenMesiacRok datum) {
		String sqlSelection;
		int pocitadlo = 0;
		// An empty name list gives each group a 0 (false) term instead, so the SQL stays valid and
		// matches no contact.
		sqlSelection = (hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME) + "<>''";
		sqlSelection += " AND (";
		ArrayList<String> meninyPrezyvky = KalendarData.getMeninyPrezyvky(datum);
		for (String menom : meninyPrezyvky) {
			if (pocitadlo > 0) {
				sqlSelection += " OR ";
			}
			String menomBezDiakritiky = Normalizer.normalize(menom, Normalizer.Form.NFD);
			// NFD splits letters into a base letter plus combining marks, and dropping every
			// non-ASCII char keeps the base; for example "Ľubica" becomes "Lubica".
			menomBezDiakritiky = menomBezDiakritiky.replaceAll("[^\\p{ASCII}]", "");
			sqlSelection += " trim(" + StructuredName.GIVEN_NAME + ") LIKE '" + menom + "'";
			// The plain form is added only when it differs, so a name without diacritics adds one
			// LIKE term, not two.
			if (!menom.equals(menomBezDiakritiky)) {
				sqlSelection += " OR trim(" + StructuredName.GIVEN_NAME + ") LIKE '" + menomBezDiakritiky + "'";
			}
			pocitadlo++;
		}
		if (pocitadlo == 0) sqlSelection += "0";
		// The family-name group applies only when GIVEN_NAME is exactly empty; a given name of
		// spaces does not qualify.
		sqlSelection += " OR (" + StructuredName.GIVEN_NAME + " = ''" + " AND (";
		pocitadlo = 0;
		for (String prezyvka : meninyPrezyvky) {
			if (pocitadlo > 0) {
				sqlSelection += " OR ";
			}
			String prezyvkaBezDiakritiky = Normalizer.normalize(prezyvka, Normalizer.Form.NFD);
			prezyvkaBezDiakritiky = prezyvkaBezDiakritiky.replaceAll("[^\\p{ASCII}]", "");
			sqlSelection += " trim(" + StructuredName.FAMILY_NAME + ") LIKE '" + prezyvka + "'";
			if (!prezyvka.equals(prezyvkaBezDiakritiky)) {
				sqlSelection += " OR trim(" + StructuredName.FAMILY_NAME + ") LIKE '" + prezyvkaBezDiakritiky + "'";
			}
			pocitadlo++;
		}
		if (pocitadlo == 0) sqlSelection += "0";
		sqlSelection += "))";
		// Closes the outer group opened after the display-name test; the MIMETYPE condition sits
		// outside it so it restricts every OR branch.
		sqlSelection += ") AND " + Data.MIMETYPE + " = '" + StructuredName.CONTENT_ITEM_TYPE + "'";
		return sqlSelection;
	}

	
	
	
}
