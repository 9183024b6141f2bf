package sk.obdelio.app.kalendarpl.db;

import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Query columns for contact birthday events and helpers to parse their START_DATE strings.
 */
public class ContactsQueryNarodeniny {
	public static String[] columns = new String[] {
			ContactsContract.CommonDataKinds.Event.START_DATE, // 0
			ContactsContract.CommonDataKinds.Event.TYPE, // 1
			Data.MIMETYPE, // 2
			Contacts._ID, // 3
			Contacts.LOOKUP_KEY, // 4
			Contacts.DISPLAY_NAME, // 5
			Contacts.PHOTO_URI, // 6
			Contacts.SORT_KEY_PRIMARY, // 7
			Data.RAW_CONTACT_ID, // 8
			Data.CONTACT_ID, // 9
	};
		
	// The column index for the START_DATE column
		public static final int START_DATE = 0;
		//The column index for the TYPE column
		public static final int TYPE = 1;

		// The column index for the MIMETYPE column
		public static final int MIMETYPE = 2;
		
		// The column index for the _ID column
		public static final int ID = 3;
		// The column index for the LOOKUP_KEY column
		public static final int LOOKUP_KEY = 4;
		// The column index for the DISPLAY_NAME column
		public static final int DISPLAY_NAME = 5;
		// The column index for the PHOTO_URI column
		public static final int PHOTO_DATA = 6;
		// The column index for the SORT_KEY column
		public static final int SORT_KEY = 7;
		
		// The column index for the RAW_CONTACT_ID column
		public static final int RAW_CONTACT_ID = 8;

		public static final int CONTACT_ID = 9;

		
		/**
		 * Tried in order; a full date is tried before the yearless "--MM-dd" form. These formats
		 * are shared static instances and SimpleDateFormat is not thread-safe.
		 */
		public static final SimpleDateFormat[] birthdayDateFormats = { new SimpleDateFormat("yyyy-MM-dd"),
				new SimpleDateFormat("yyyyMMdd"), new SimpleDateFormat("--MM-dd") };
		public static final SimpleDateFormat[] birthdayDateFormatsWithoutYear = { new SimpleDateFormat("--MM-dd") };

		/**
		 * Returns the first successful parse, or null when no format accepts the string; parse
		 * errors are swallowed.
		 */
		static Date decodeBirthdayDateFromString(String dateStr) {
			Date date = null;
			for (SimpleDateFormat format : birthdayDateFormats) {
				try {
					date = format.parse(dateStr);
					if (date!=null) {
						break;
					}
				} catch (Exception e) {
				}
			}
			return date;
		}
		/**
		 * True unless the string parses as "--MM-dd"; an unparsable string also counts as having a
		 * year.
		 */
		static boolean hasDateFormatWithYear(String dateStr) {
			for (SimpleDateFormat format : birthdayDateFormatsWithoutYear) {
				try {
					Date date = format.parse(dateStr);
					if (date!=null) {
						return false;
					}
				} catch (Exception e) {
					
				}
			}
			return true;
		}

}
