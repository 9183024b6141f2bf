/*
 * Builds an in-memory cursor of today's birthday and nameday contacts, laid out as sections: a
 * birthday header, then matching contacts or a "no contact" row, then a nameday header followed
 * the same way. loadInBackground hands the work to the static, synchronized
 * getNamedayBirthdayCursorAndCount, which also returns how many contacts each section holds.
 * Birthdays are read only when ProUtils.isVersionPro reports true, from contact event rows whose
 * day and month equal today. Namedays use a coarse SQL LIKE prefilter on the contacts provider,
 * then exact name comparison in Java, then a second pass over SIM (ADN) entries. Every row follows
 * PROJECTION, and one LongSparseArray keeps each contact from being listed twice.
 */
package sk.obdelio.app.kalendarpl.db;

import static sk.obdelio.app.kalendarpl.contactslist.util.Utils.hasHoneycomb;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.collection.LongSparseArray;
import androidx.loader.content.CursorLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import sk.obdelio.app.kalendarpl.data.DenMesiacRok;
import sk.obdelio.app.kalendarpl.data.KalendarData;
import sk.obdelio.app.kalendarpl.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarpl.versionpro.ProUtils;

public class CursorLoaderBirthdaysNamedays extends CursorLoader {
	
	/**
	 * Column indices into PROJECTION; every addRow below passes its 12 values in exactly this
	 * order.
	 */
	public static final int ITEM_TYPE = 0;
	public static final int ID = 1;
	public static final int LOOKUP_KEY = 2;
	public static final int DISPLAY_NAME = 3;
	public static final int PHOTO_DATA = 4;
	public static final int SORT_KEY = 5;
	public static final int RAW_CONTACT_ID = 6;
	public static final int CONTACT_ID = 7;
	public static final int GIVEN_NAME = 8;
	public static final int FAMILY_NAME = 9;
	public static final int NAMEDAY_LIST = 10;
	public static final int BIRTHDAY_AGE = 11;
	
	public static final String COLUMN_NAME_ITEM_TYPE = "ITEM_TYPE";
	public static final String COLUMN_NAME_NAMEDAY_LIST = "NAMEDAY_LIST";
	public static final String COLUMN_BIRTHDAY_AGE = "BIRTHDAY_AGE";
	
	/**
	 * Values stored in the ITEM_TYPE column so the consumer can tell headers, contacts and the "no
	 * contact" placeholder apart.
	 */
	public static final int ITEM_TYPE_BIRTHDAY_HEADER = 0;
	public static final int ITEM_TYPE_BIRTHDAY_CONTACT = 1;
	public static final int ITEM_TYPE_NAMEDAY_HEADER = 2;
	public static final int ITEM_TYPE_NAMEDAY_CONTACT = 3;
	public static final int ITEM_TYPE_NO_CONTACT_FOUND = 4;

	/**
	 * ITEM_TYPE, NAMEDAY_LIST and BIRTHDAY_AGE are not provider columns; they exist only in the
	 * MatrixCursor. NAMEDAY_LIST carries the day's names on the nameday header row, and
	 * BIRTHDAY_AGE carries the age text on birthday rows.
	 */
	public static final String[] PROJECTION = new String[] {
			COLUMN_NAME_ITEM_TYPE, // 0
			Contacts._ID, // 1
			Contacts.LOOKUP_KEY, // 2
			hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME, // 3
			hasHoneycomb() ? Contacts.PHOTO_URI : Data.RAW_CONTACT_ID, // 4
			Contacts.SORT_KEY_PRIMARY, // 5

			Data.RAW_CONTACT_ID, // 6
			Data.CONTACT_ID, // 7
			StructuredName.GIVEN_NAME, // 8
			StructuredName.FAMILY_NAME, // 9
			COLUMN_NAME_NAMEDAY_LIST, // 10
			COLUMN_BIRTHDAY_AGE // 11
	};

	private static final String TAG="CursorLoaderBirthdaysNamedays";
	
	public CursorLoaderBirthdaysNamedays(Context context) {
		super(context);
	}
	public CursorLoaderBirthdaysNamedays(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
	}
	@Override
	public Cursor loadInBackground() {
		// Both sections are always requested here; the counts are discarded and only the cursor
		// reaches the loader.
		return getNamedayBirthdayCursorAndCount(getContext(), true, true).getCursor();
	}
	/**
	 * Static and synchronized, so concurrent callers build their cursors one at a time.
	 */
	public static synchronized NamedayBirthdayCursorAndCounts getNamedayBirthdayCursorAndCount(Context context,
			boolean zobrazitNarodeniny, boolean zobrazitMeniny) {
		MatrixCursor pridanePriezviska = new MatrixCursor(PROJECTION);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		Calendar datumTeraz = Calendar.getInstance();
		datumTeraz.setTime(new Date());
		// Calendar.MONTH is zero-based, but the birthday month below comes from Calendar too, so
		// the comparison stays consistent.
		int dnesDen = datumTeraz.get(Calendar.DAY_OF_MONTH);
		int dnesMesiac = datumTeraz.get(Calendar.MONTH);
		int dnesRok = datumTeraz.get(Calendar.YEAR);
		
		
		int pocetNarodenin = 0;
		if (ProUtils.isVersionPro(context) && zobrazitNarodeniny) {
			// dnes aj narodeniny
			Log.d(TAG, "in read birthdays");
			// Header row: only the type matters, and the other 11 slots are placeholders so the
			// row matches PROJECTION.
			pridanePriezviska.addRow(new Object[] {ITEM_TYPE_BIRTHDAY_HEADER, Long.valueOf(0), "", "", "", 
					"", Long.valueOf(0), Long.valueOf(0), "", "", "", ""});
			final Cursor narodeninyHladanie = context.getContentResolver().query(Data.CONTENT_URI,
					ContactsQueryNarodeniny.columns, "data2=3 and mimetype = 'vnd.android.cursor.item/contact_event'", null,
					Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
			if (narodeninyHladanie.getCount()>0) {
				while (narodeninyHladanie.moveToNext()) {
					String nar = narodeninyHladanie.getString(ContactsQueryNarodeniny.START_DATE);
					String kontaktMeno = narodeninyHladanie.getString(ContactsQueryNarodeniny.DISPLAY_NAME);
					Log.d(TAG, "displayName="+kontaktMeno+", birthday="+nar);
					if (nar!=null && nar.length()>0) {
						// Tries yyyy-MM-dd, then yyyyMMdd, then --MM-dd, and yields null if none
						// of them parse, which skips the contact.
						Date narodeninyDatum = ContactsQueryNarodeniny.decodeBirthdayDateFromString(nar);
						if (narodeninyDatum!=null) {
							Calendar narodeninyCalendar = Calendar.getInstance();
							narodeninyCalendar.setTime(narodeninyDatum);
							int narodeninyMesiac = narodeninyCalendar.get(Calendar.MONTH);
							int narodeninyDen = narodeninyCalendar.get(Calendar.DAY_OF_MONTH);
							int narodeninyRok = narodeninyCalendar.get(Calendar.YEAR);
							// The year is ignored. For example, a birthday of 1990-03-15 matches
							// on every 15 March.
							if (narodeninyMesiac == dnesMesiac && narodeninyDen == dnesDen) {
								Log.d(TAG, "ADDING TO LIST: displayName="+kontaktMeno+", birthday="+nar+", birthdayYear="+narodeninyRok);
								// vypocitame rocnik;
								String rocnik = "";
								// An age is shown only when the string does not parse as the
								// year-less --MM-dd form and the year is after 1904. For example,
								// 1990 on a 2024 date gives vek 34 and "(34 " plus
								// getYearsString(34) plus ")".
								if (ContactsQueryNarodeniny.hasDateFormatWithYear(nar) && narodeninyRok>1904) {
									int vek = dnesRok-narodeninyRok;
									rocnik = "("+vek+" "+KalendarDataLanguageSpecific.getYearsString(vek)+")";
								}
								pridanePriezviska.addRow(new Object[] {ITEM_TYPE_BIRTHDAY_CONTACT,
										narodeninyHladanie.getLong(ContactsQueryNarodeniny.ID), 
										narodeninyHladanie.getString(ContactsQueryNarodeniny.LOOKUP_KEY),
										narodeninyHladanie.getString(ContactsQueryNarodeniny.DISPLAY_NAME),
										narodeninyHladanie.getString(ContactsQueryNarodeniny.PHOTO_DATA),
										narodeninyHladanie.getString(ContactsQueryNarodeniny.SORT_KEY), 
										narodeninyHladanie.getLong(ContactsQueryNarodeniny.RAW_CONTACT_ID),
										narodeninyHladanie.getLong(ContactsQueryNarodeniny.CONTACT_ID),
										"", "", "", rocnik});
								pocetNarodenin++;
							}
						}
					}
				}
			}
			narodeninyHladanie.close();
			// narodeniny
			if (pocetNarodenin==0) {
				pridanePriezviska.addRow(new Object[] { ITEM_TYPE_NO_CONTACT_FOUND, Long.valueOf(0), "", "", "", 
						"", Long.valueOf(0), Long.valueOf(0), "", "", "", ""});
			}
		}
		int pocetMenin = 0;
		if (zobrazitMeniny) {
			boolean zobrazPrezyvky = KalendarDataLanguageSpecific.pouzitPrezyvky(prefs); 
			// Diacritics are ignored unless the preference is explicitly turned off.
			boolean ignorovatDiakritiku = prefs.getBoolean("meniny_ignoruj_diakritiku", true);
			DenMesiacRok cdatum = new DenMesiacRok(dnesDen, dnesMesiac, dnesRok);
			HashSet<String> filter = new HashSet<String>();

			ArrayList<String> meninyList = new ArrayList<String>(0);
			String meniny = KalendarDataLanguageSpecific.getMeninyNesklonovane(cdatum);
			String meninyZobrazit = meniny;
			// An empty nameday string is shown as "--" in the header, which is added even when no
			// names follow.
			if (meniny != null && meniny.length() == 0) {
				meninyZobrazit = "--";
			}
			pridanePriezviska.addRow(new Object[] {ITEM_TYPE_NAMEDAY_HEADER, Long.valueOf(0), "", "", "", 
					"", Long.valueOf(0), Long.valueOf(0), "", "", meninyZobrazit, ""});
			// The comma-separated names are each trimmed and lowercased. When diacritics are
			// ignored, the list keeps the normalized form and the SQL filter only gets
			// first-letter patterns from prepareLike. Otherwise the exact lowercased name becomes
			// the LIKE pattern.
			if (meniny.trim().length() != 0) {
				String[] pole = meniny.split(",");
				for (int i = 0; i < pole.length; i++) {
					String meno = pole[i].trim().toLowerCase();
					String menoBezDiakritiky = KalendarDataLanguageSpecific.normalize(meno);
					if (!ignorovatDiakritiku) {
						meninyList.add(meno);
						filter.add(meno);
					} else {
						meninyList.add(menoBezDiakritiky);
						prepareLike(menoBezDiakritiky, filter);
					}
				}
			}
			
			// Nicknames go through the same steps into their own list and into the shared filter;
			// if nicknames are off, the list stays empty.
			ArrayList<String> prezyvkyList = new ArrayList<String>(0);
			if (zobrazPrezyvky) {
				String prezyvky = KalendarData.getPrezyvky(cdatum);
				if (prezyvky.trim().length() != 0) {
					String[] pole = prezyvky.split(",");
					for (int i = 0; i < pole.length; i++) {
						String meno = pole[i].trim().toLowerCase();
						String menoBezDiakritiky = KalendarDataLanguageSpecific.normalize(meno);
						if (!ignorovatDiakritiku) {
							prezyvkyList.add(meno);
							filter.add(meno);
						} else {
							prezyvkyList.add(menoBezDiakritiky);
							prepareLike(menoBezDiakritiky, filter);
						}
					}
				}
			}
			// Holds the CONTACT_IDs already added, so a contact with several name rows, or one
			// also found through the SIM, appears only once.
			LongSparseArray<Integer> longSparseArray = new LongSparseArray<>();
			String filterStr = "";
			// Each pattern is tested against data2 and data3, the columns that hold
			// StructuredName.GIVEN_NAME and FAMILY_NAME. For example, the set {"j%"} yields " AND
			// (data2 LIKE 'j%' OR data3 LIKE 'j%')". HashSet order varies, but the OR result does
			// not.
			if (filter.size() != 0) {
				filterStr += " AND (";
				String[] values = new String[filter.size()];
				filter.toArray(values);
				for (int i = 0; i < filter.size(); i++) {
					if (i != 0) {
						filterStr += " OR ";
					}
					filterStr += "data2 LIKE '" + values[i] + "' " + "OR data3 LIKE '" + values[i] + "'";
				}
				filterStr += ")";
			}

			// With no patterns, neither the contacts provider nor the SIM is queried, and only the
			// header and the "no contact" row remain.
			if (!filterStr.equals("")) {
				final Cursor menocursor = context.getContentResolver().query(ContactsQueryMeniny.CONTENT_URI,
						ContactsQueryMeniny.PROJECTION, ContactsQueryMeniny.SELECTION + filterStr,
						ContactsQueryMeniny.PARAMETERS, Data.DATA1 + " COLLATE LOCALIZED ASC");
				if (menocursor != null) {
					menocursor.moveToFirst();
					while (!menocursor.isAfterLast()) {
						Long contactId = menocursor.getLong(ContactsQueryMeniny.CONTACT_ID);
						boolean preskocitKontakt = true;
						// The contact was already listed from an earlier row, so this row is
						// skipped.
						if (longSparseArray.get(contactId) == null) {
							preskocitKontakt = false;
						}
						if (preskocitKontakt) {
							menocursor.moveToNext();
							continue;
						}
						String pomocnyString;
						pomocnyString = menocursor.getString(ContactsQueryMeniny.GIVEN_NAME);
						if (pomocnyString == null) {
							pomocnyString = "";
						} else {
							pomocnyString = pomocnyString.trim().toLowerCase();
						}
						boolean najdene = false;
						// the family name is checked only when the given name is empty
						boolean vyskusajPrezy = true;
						// The name is normalized only when the lists hold normalized names, so
						// both sides of compareTo have the same form.
						if (!pomocnyString.isEmpty()) {
							if (ignorovatDiakritiku) {
								pomocnyString = KalendarDataLanguageSpecific.normalize(pomocnyString);
							}
							for (String meno : meninyList) {
								// The SQL filter is coarse, so exact equality decides. For
								// example, 'j%' lets "janka" through, but it will not equal "jan".
								najdene = meno.compareTo(pomocnyString) == 0;
								if (najdene) {
									break;
								}
							}
							if (!najdene && zobrazPrezyvky) {
								for (String prezyvka : prezyvkyList) {
									najdene = prezyvka.compareTo(pomocnyString) == 0;
									if (najdene) {
										break;
									}
								}
							}
							// A non-empty given name settles the result, even if it did not match.
							vyskusajPrezy = false;
						}
						if (vyskusajPrezy) {
							pomocnyString = menocursor.getString(ContactsQueryMeniny.FAMILY_NAME);
							if (pomocnyString == null) {
								pomocnyString = "";
							} else {
								pomocnyString = pomocnyString.trim().toLowerCase();
							}
							if (!pomocnyString.isEmpty()) {
								if (ignorovatDiakritiku) {
									pomocnyString = KalendarDataLanguageSpecific.normalize(pomocnyString);
								}
								for (String meno : meninyList) {
									najdene = meno.compareTo(pomocnyString) == 0;
									if (najdene) {
										break;
									}
								}
								if (!najdene && zobrazPrezyvky) {
									for (String prezyvka : prezyvkyList) {
										najdene = prezyvka.compareTo(pomocnyString) == 0;
										if (najdene) {
											break;
										}
									}
								}
							} else {
								// Both names empty means the contact cannot match.
								najdene = false;
							}
						}
						// nastavenie poznaceneho kontaktu, ak je v zozname
						if (najdene) {
							// The ID is recorded before the row is added, so later rows and the
							// SIM pass skip this contact.
							longSparseArray.put(contactId,Integer.valueOf(1));
							pridanePriezviska.addRow(new Object[] {ITEM_TYPE_NAMEDAY_CONTACT,
									menocursor.getLong(ContactsQueryMeniny.ID), 
									menocursor.getString(ContactsQueryMeniny.LOOKUP_KEY),
									menocursor.getString(ContactsQueryMeniny.DISPLAY_NAME),
									menocursor.getString(ContactsQueryMeniny.PHOTO_DATA),
									menocursor.getString(ContactsQueryMeniny.SORT_KEY), 
									menocursor.getLong(ContactsQueryMeniny.RAW_CONTACT_ID),
									menocursor.getLong(ContactsQueryMeniny.CONTACT_ID),
									menocursor.getString(ContactsQueryMeniny.GIVEN_NAME),
									menocursor.getString(ContactsQueryMeniny.FAMILY_NAME), "", ""});
							pocetMenin++;
						}
						menocursor.moveToNext();
					}
					menocursor.close();
				}

				// contacts stored on the SIM card (ADN)
				final TelephonyManager tm = (TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
				// SIM entries are read only when a SIM is present. An exception from the query
				// skips the SIM pass and leaves the rows collected so far in place.
				if (tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
					Uri simUri = Uri.parse("content://icc/adn");
					Cursor simContacts = null;
					boolean simQueryFailed = true;
					try {
						simContacts = context.getContentResolver().query(simUri, null, null, null, null);
						simQueryFailed = false;
					} catch (Exception e) {
						simQueryFailed = true;
					}
					if (!simQueryFailed) {
						if (simContacts != null) {
							while (simContacts.moveToNext()) {
								// Get the contact's Name
								String name = simContacts.getString(simContacts.getColumnIndex("name"));
								if (name != null) {
									// After '|' is stripped, the name is split on whitespace, and
									// single-word names are not checked. Each word is lowercased
									// and normalized like the nameday lists, then compared with
									// them.
									name = name.replace("|", "");
									String[] rozdelMena = name.split("\\s+");
									if (rozdelMena.length > 1) {
										for (String meno : rozdelMena) {
											meno = meno.toLowerCase();
											if (ignorovatDiakritiku) {
												meno = KalendarDataLanguageSpecific.normalize(meno);
											}
											boolean najdene = false;
											for (String pomMeno : meninyList) {
												najdene = pomMeno.compareTo(meno) == 0;
												if (najdene) {
													break;
												}
											}
											if (!najdene && zobrazPrezyvky) {
												for (String prezyvka : prezyvkyList) {
													najdene = prezyvka.compareTo(meno) == 0;
													if (najdene) {
														break;
													}
												}
											}
											if (najdene) {
												// A matching word triggers a lookup of phone
												// contacts whose display, given or family name
												// equals the whole SIM name, passed as bound
												// arguments. Rows already present in longSparseArray
												// are skipped.
												String selection = (hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME)
														+ "<>'' AND " + Data.MIMETYPE + " = '" + StructuredName.CONTENT_ITEM_TYPE + "' AND (";
												selection += (hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME) + " = ? OR ";
														selection += StructuredName.GIVEN_NAME + " = ? OR " + StructuredName.FAMILY_NAME + " = ? )";
														
														String[] selectionArgs = new String[] { name, name, name };
														final Cursor menocursor2 = context.getContentResolver().query(
																ContactsQueryMeniny.CONTENT_URI, ContactsQueryMeniny.PROJECTION,
																selection, selectionArgs, null);
														if (menocursor2 != null) {
															menocursor2.moveToFirst();
															while (!menocursor2.isAfterLast()) {
																Long contactId = menocursor2.getLong(ContactsQueryMeniny.CONTACT_ID);
																boolean preskocitKontakt = true;
																if (longSparseArray.get(contactId) == null) {
																	preskocitKontakt = false;
																}
																if (preskocitKontakt) {
																	menocursor2.moveToNext();
																	continue;
																}
																longSparseArray.put(contactId,Integer.valueOf(1));
																pridanePriezviska.addRow(new Object[] {ITEM_TYPE_NAMEDAY_CONTACT,
																		menocursor2.getLong(ContactsQueryMeniny.ID), 
																		menocursor2.getString(ContactsQueryMeniny.LOOKUP_KEY),
																		menocursor2.getString(ContactsQueryMeniny.DISPLAY_NAME),
																		menocursor2.getString(ContactsQueryMeniny.PHOTO_DATA),
																		menocursor2.getString(ContactsQueryMeniny.SORT_KEY), 
																		menocursor2.getLong(ContactsQueryMeniny.RAW_CONTACT_ID),
																		menocursor2.getLong(ContactsQueryMeniny.CONTACT_ID),
																		menocursor2.getString(ContactsQueryMeniny.GIVEN_NAME),
																		menocursor2.getString(ContactsQueryMeniny.FAMILY_NAME), "", ""});
																pocetMenin++;
																menocursor2.moveToNext();
															}
															menocursor2.close();
														}
											}
										}
									}
								}
							}
							simContacts.close();
						}
					}
				}
			}
			// The placeholder also appears when filtering ran but nothing matched.
			if (pocetMenin==0) {
				pridanePriezviska.addRow(new Object[] { ITEM_TYPE_NO_CONTACT_FOUND, Long.valueOf(0), "", "", "", 
						"", Long.valueOf(0), Long.valueOf(0), "", "", "", ""});
			}
		}
		return new NamedayBirthdayCursorAndCounts(pridanePriezviska, pocetNarodenin, pocetMenin);
	}
	/**
	 * Builds a LIKE pattern that keeps the characters of word equal to key at the same index and
	 * puts '_' elsewhere, then appends '%'. For example, word "jan" with key "ján" gives "j_n%".
	 * key must be at least as long as word.
	 */
	public static String prepareLike(String word, String key) {
		String result = "";
		for (int i=0; i<word.length(); i++) {
			if (word.charAt(i)==key.charAt(i)) {
				result+=word.charAt(i);
			} else {
				result+="_";
			}
		}
		return result+="%";
	}
	/**
	 * Adds one "<letter>%" pattern per variant of key's first character, taken from the language's
	 * diacritic table. For example, a first letter absent from that table adds just that letter
	 * plus '%'. key must be non-empty.
	 */
	public static void prepareLike(String key, HashSet<String> filter) {
		String allLettersWithDiacritics = KalendarDataLanguageSpecific.getCharactersWithDiacritics();
		char found = key.charAt(0);
		int index = allLettersWithDiacritics.indexOf(found);
		if (index==-1) {
			// not found
			filter.add(found+"%");
			return;
		}
		String allVariantsChars = KalendarDataLanguageSpecific.getAllDiacriticVariants(index);
		for (int i=0; i< allVariantsChars.length(); i++) {
			filter.add(allVariantsChars.charAt(i)+"%");
		}
	}
	/**
	 * With ignDiak true, the inputs are compared as they are, already normalized. Otherwise both
	 * are normalized first, so "ján" and "jan" compare equal.
	 */
	private static boolean porovnajMeno(String meno, String priez, boolean ignDiak) {
		if (ignDiak) {
			return meno.compareTo(priez) == 0;
		} else {
			return KalendarDataLanguageSpecific.normalize(meno).compareTo(
					KalendarDataLanguageSpecific.normalize(priez)) == 0;
		}
	}
	/**
	 * Counts how often priezvisko appears among all comma-separated nickname entries, and returns
	 * true only for two or more matches. For example, a name listed on two days gives pocet 2, so
	 * the result is true.
	 */
	private static boolean zistiViacnasobnuPrezyvku(String priezvisko) {
		int pocet = 0;
		String[] pole = KalendarData.getPrezyvky();
		for (String s : pole) {
			if (s.trim().length() == 0)
				continue;
			String[] containers = s.split(",");
			for (int j = 0; j < containers.length; j++) {
				String pomStrg = containers[j].trim().toLowerCase();
				if (pomStrg.compareTo(priezvisko) == 0) {
					pocet++;
				}
			}
		}

		return pocet > 1;
	}

	/**
	 * Pairs the built cursor with the number of birthday and nameday contact rows; placeholder and
	 * header rows are not counted.
	 */
	public static class NamedayBirthdayCursorAndCounts {
		private Cursor cursor;
		private int birthdayCount;
		private int namedayCount;
		public NamedayBirthdayCursorAndCounts(Cursor c, int birthdayCount, int namedayCount) {
			this.cursor = c;
			this.birthdayCount = birthdayCount;
			this.namedayCount = namedayCount;
		}
		public Cursor getCursor() {
			return cursor;
		}
		public int getBirthdayCount() {
			return birthdayCount;
		}
		public int getNamedayCount() {
			return namedayCount;
		}
	}
}
