/*
 * Finds the contacts whose names match today's name days and, when the preference allows, today's
 * nicknames, and returns them as an in-memory cursor. Today's names become SQL LIKE prefilters for
 * a contacts-provider query, and each returned row is then confirmed by an exact comparison that
 * can ignore diacritics. If there is a name for today and a SIM is reported present, SIM phonebook
 * entries with a matching word trigger a second lookup of contacts by the whole SIM name. One
 * shared set of contact IDs keeps each contact to a single row across both passes.
 */
package sk.obdelio.app.kalendarpl.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;

import androidx.collection.LongSparseArray;
import androidx.loader.content.CursorLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import sk.obdelio.app.kalendarpl.data.DenMesiacRok;
import sk.obdelio.app.kalendarpl.data.KalendarData;
import sk.obdelio.app.kalendarpl.data.KalendarDataLanguageSpecific;

/**
 * A loader whose background load delegates to the static builder, so the same result can also be
 * produced without a loader.
 */
public class CursorLoaderMeniny extends CursorLoader {

    public CursorLoaderMeniny(Context context) {
        super(context);
    }


    public CursorLoaderMeniny(Context context, Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        return loadMeninyCursor(getContext());
    }

    /**
     * Being static and synchronized, calls lock on the class object and run one at a time, even
     * when they come from different loaders. When nothing matches it returns an empty cursor, not
     * null.
     */
    public synchronized static Cursor loadMeninyCursor(Context context) {
        MatrixCursor matrixCursor = new MatrixCursor(ContactsQueryMeniny.PROJECTION);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        boolean prezyvky = KalendarDataLanguageSpecific.pouzitPrezyvky(sharedPreferences);
        // Defaults to true, so names are compared in normalized form unless the user has turned
        // this off.
        boolean ignorovatDiakritiku = sharedPreferences.getBoolean("meniny_ignoruj_diakritiku", true);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int den = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based (0 for January) and is passed on unchanged.
        int mesiac = calendar.get(Calendar.MONTH);
        int rok = calendar.get(Calendar.YEAR);
        DenMesiacRok dm = new DenMesiacRok(den, mesiac, rok);

        ArrayList<String> patternList = new ArrayList<String>(0);

        ArrayList<String> meninyNormalizovane = new ArrayList<String>(0);
        // Expects a comma-separated list; a blank string leaves both lists empty.
        String stringMeniny = KalendarDataLanguageSpecific.getMeninyNesklonovane(dm);
        if (stringMeniny.trim().length() != 0) {
            String[] staticStringArray = stringMeniny.split(",");
            for (int i = 0; i < staticStringArray.length; i++) {
                String meno = staticStringArray[i].trim().toLowerCase();
                String menoNormalizovane = KalendarDataLanguageSpecific.normalize(meno);
                // Only the stored form depends on the preference; the LIKE pattern is always built
                // from both the raw spelling and the normalized one.
                if (!ignorovatDiakritiku) {
                    meninyNormalizovane.add(meno);
                } else {
                    meninyNormalizovane.add(menoNormalizovane);
                }

                String pattern = prepareLike(meno, menoNormalizovane);
                patternList.add(pattern);
            }
        }

        //PREZ.
        ArrayList<String> prezyvkyNormalizovane = new ArrayList<String>(0);
        // Nicknames go into their own list so they are checked only after no name-day name has
        // matched.
        if (prezyvky) {
            String stringPrezyvky = KalendarData.getPrezyvky(dm);
            if (stringPrezyvky.trim().length() != 0) {
                String[] staticStringArray = stringPrezyvky.split(",");
                for (int i = 0; i < staticStringArray.length; i++) {
                    String meno = staticStringArray[i].trim().toLowerCase();
                    String menoNormalizovane = KalendarDataLanguageSpecific.normalize(meno);
                    if (!ignorovatDiakritiku) {
                        prezyvkyNormalizovane.add(meno);
                    } else {
                        prezyvkyNormalizovane.add(menoNormalizovane);
                    }

                    String pattern = prepareLike(meno, menoNormalizovane);
                    patternList.add(pattern);
                }
            }

        }

        // Contact ids already added to the result
        LongSparseArray<Integer> pridaneId = new LongSparseArray<Integer>();
        String extendedSelection = "";
        // With no names or nicknames for today the selection stays empty, and every query below is
        // skipped, the SIM pass included.
        if (patternList.size() != 0) {

            extendedSelection = "" + " AND (";
            for (int i = 0; i < patternList.size(); i++) {
                if (i != 0) {
                    extendedSelection += " OR ";
                }
                // Each pattern is tried against both the given name and the family name. All pairs
                // are joined by OR inside one parenthesised group, which is appended with AND to
                // the base selection. The trailing % makes this only a prefix prefilter; exact
                // matching happens while the rows are read.
                extendedSelection += "" + StructuredName.GIVEN_NAME + " LIKE '" + patternList.get(i) + "'"
                        + " OR " + StructuredName.FAMILY_NAME + " LIKE '" + patternList.get(i) + "'";
            }
            extendedSelection += ")";
        }

        if (!extendedSelection.equals("")) {

            // Rows come back sorted by data1 using the localized collation.
            Cursor cursor = context.getContentResolver().query(
                    ContactsQueryMeniny.CONTENT_URI,
                    ContactsQueryMeniny.PROJECTION,
                    ContactsQueryMeniny.SELECTION + extendedSelection,
                    ContactsQueryMeniny.PARAMETERS,
                    "data1 COLLATE LOCALIZED ASC");

            if (cursor != null) {
                // On an empty cursor moveToFirst fails and isAfterLast is already true, so the
                // loop body never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Long ID = cursor.getLong(ContactsQueryMeniny.CONTACT_ID);
                    // The ID set works as a set: a null lookup means the contact is not yet in the
                    // result, and the stored value 1 is never read. A contact can have several
                    // data rows. A row that does not match leaves the ID unrecorded, so a later
                    // row of the same contact is still examined.
                    if (pridaneId.get(ID) == null) {
                        String firstName = (cursor.getString(ContactsQueryMeniny.GIVEN_NAME) == null ? "" : cursor.getString(ContactsQueryMeniny.GIVEN_NAME).trim().toLowerCase());
                        boolean isMeno = false;
                        // The family name is consulted only when the given name is null or blank.
                        // A non-empty given name that fails to match rejects the row, even when
                        // the family name would match.
                        if (!firstName.isEmpty()) {
                            String menoNormalizovane = firstName;
                            if (ignorovatDiakritiku) menoNormalizovane = KalendarDataLanguageSpecific.normalize(firstName);
                            for (String meno : meninyNormalizovane) {
                                // Exact comparison against the list prepared above; when
                                // diacritics are ignored, both sides are in normalized form.
                                isMeno = (meno.compareTo(menoNormalizovane) == 0);
                                if (isMeno) break;
                            }
                            if (!isMeno && prezyvky) {
                                for (String prezyvka : prezyvkyNormalizovane) {
                                    isMeno = (prezyvka.compareTo(menoNormalizovane) == 0);
                                    if (isMeno) break;
                                }
                            }

                        } else {
                            String secondName = (cursor.getString(ContactsQueryMeniny.FAMILY_NAME) == null ? "" : cursor.getString(ContactsQueryMeniny.FAMILY_NAME).trim().toLowerCase());
                            if (!secondName.isEmpty()) {
                                String menoNormalizovane = secondName;
                                if (ignorovatDiakritiku) menoNormalizovane = KalendarDataLanguageSpecific.normalize(secondName);
                                for (String meno : meninyNormalizovane) {
                                    isMeno = (meno.compareTo(menoNormalizovane) == 0);
                                    if (isMeno) break;
                                }

                                if (!isMeno && prezyvky) {
                                    for (String prezyvka : prezyvkyNormalizovane) {
                                        isMeno = (prezyvka.compareTo(menoNormalizovane) == 0);
                                        if (isMeno) break;
                                    }
                                }
                            }
                        }

                        if (isMeno) {
                            pridaneId.put(ID, 1);
                            // Copies the nine columns by position, with fixed long and string
                            // types, so this must stay in step with the column order of
                            // ContactsQueryMeniny.PROJECTION.
                            matrixCursor.addRow(new Object[]{
                                    cursor.getLong(0),
                                    cursor.getString(1),
                                    cursor.getString(2),
                                    cursor.getString(3),
                                    cursor.getString(4),
                                    cursor.getLong(5),
                                    cursor.getLong(6),
                                    cursor.getString(7),
                                    cursor.getString(8)
                            });
                        }

                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }

            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any state other than SIM_STATE_ABSENT, unknown or locked included, is treated as a
            // SIM being present.
            boolean simExists = telManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
            boolean queryFailed;
            Cursor simcursor = null;
            if (simExists) {
                queryFailed = false;
                Uri simUri = Uri.parse("content://icc/adn");
                // If the SIM phonebook query throws, the exception is swallowed and only this pass
                // is skipped.
                try {
                    simcursor = context.getContentResolver().query(simUri, null, null, null,
                            null);
                } catch (Exception e) {
                    queryFailed = true;
                }
                if (!queryFailed && simcursor != null) {
                    while (simcursor.moveToNext()) {
                        String simName = simcursor.getString(simcursor.getColumnIndex("name"));
                        if (simName != null) {
                            // Vertical bars are removed before the name is split on runs of
                            // whitespace and before it is used in the lookup below.
                            simName = simName.replace("|", "");
                            String[] meno = simName.split("\\s+"); // rozdeli na slova podla whitespace

                            // SIM names of a single word are skipped entirely.
                            if (meno.length > 1) {


                                for (String slovo : meno) {

                                    boolean isMeno = false;
                                    String menoNormalizovane = slovo.toLowerCase();
                                    if (ignorovatDiakritiku) menoNormalizovane = KalendarDataLanguageSpecific.normalize(menoNormalizovane);

                                    for (String nameFromList : meninyNormalizovane) {
                                        isMeno = (nameFromList.compareTo(menoNormalizovane) == 0);
                                        if (isMeno) break;
                                    }
                                    if (!isMeno && prezyvky) {
                                        for (String prezyvka : prezyvkyNormalizovane) {
                                            isMeno = (prezyvka.compareTo(menoNormalizovane) == 0);
                                            if (isMeno) break;
                                        }
                                    }
                                    // There is no break after a match, so every matching word
                                    // repeats the same lookup; the ID set keeps the rows from
                                    // being duplicated.
                                    if (isMeno) {

                                        StringBuilder stringBuilder = new StringBuilder();
                                        stringBuilder.append(Data.DISPLAY_NAME).append("<>'' AND ");
                                        stringBuilder
                                                .append(Data.MIMETYPE).append(" = '")
                                                .append(StructuredName.CONTENT_ITEM_TYPE).append("' AND (");
                                        // The lookup uses the whole SIM name, not the matching
                                        // word. For a SIM entry 'word1 word2' where word1 is
                                        // today's name, contacts whose display, given or family
                                        // name equals 'word1 word2' are added.
                                        stringBuilder.append(Data.DISPLAY_NAME).append(" = ? OR ")
                                                .append(StructuredName.GIVEN_NAME).append(" = ? OR ")
                                                .append(StructuredName.FAMILY_NAME).append(" = ? )");

                                        // The same SIM name fills all three placeholders and is
                                        // passed as an argument rather than inlined.
                                        String[] menoArray = new String[]{simName, simName, simName};

                                        Cursor cursor1 = context.getContentResolver().query(
                                                ContactsQueryMeniny.CONTENT_URI,
                                                ContactsQueryMeniny.PROJECTION,
                                                stringBuilder.toString(),
                                                menoArray,
                                                null);

                                        if (cursor1 != null) {
                                            cursor1.moveToFirst();
                                            while (!cursor1.isAfterLast()) {
                                                Long ID = cursor1.getLong(ContactsQueryMeniny.CONTACT_ID);
                                                // The ID set is shared with the first pass, so a
                                                // contact already found by name is not added again.
                                                if (pridaneId.get(ID) == null) {
                                                    pridaneId.put(ID, 1);
                                                    matrixCursor.addRow(new Object[]{
                                                            cursor1.getLong(0),
                                                            cursor1.getString(1),
                                                            cursor1.getString(2),
                                                            cursor1.getString(3),
                                                            cursor1.getString(4),
                                                            cursor1.getLong(5),
                                                            cursor1.getLong(6),
                                                            cursor1.getString(7),
                                                            cursor1.getString(8)
                                                    });
                                                }
                                                cursor1.moveToNext();
                                            }
                                            cursor1.close();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    simcursor.close();
                }
            }
        }


        return matrixCursor;
    }

    /**
     * Builds a LIKE pattern by walking meno. Each character equal to the one at the same index in
     * menoNormalizovane is kept, any other becomes the single-character wildcard _, and % is
     * appended at the end. For 'zebra' and 'zebro' this yields 'zebr_%'. menoNormalizovane must be
     * at least as long as meno, or charAt throws StringIndexOutOfBoundsException.
     */
    public static String prepareLike(String meno, String menoNormalizovane){
        String pattern = "";
        for (int i = 0; i < meno.length(); i++){
            if (meno.charAt(i) == menoNormalizovane.charAt(i)){
                pattern = pattern + meno.charAt(i);
            } else {
                pattern = pattern + "_";
            }
        }
        pattern += "%";

        return pattern;
    }

    /**
     * With the flag set, the two strings are compared as given; otherwise both are normalized
     * first and the normalized forms are compared. Equality comes from compareTo, so the
     * comparison is case-sensitive.
     */
    private static boolean porovnajMeno(String meno, String menoZoSim, boolean ignorujDiakitiku){

        if (ignorujDiakitiku) {
            return (meno.compareTo(menoZoSim) == 0);
        } else {
            String menoNorm = KalendarDataLanguageSpecific.normalize(meno);
            String menoZoSimNorm = KalendarDataLanguageSpecific.normalize(menoZoSim);

            return (menoNorm.compareTo(menoZoSimNorm) == 0);
        }
    }


    /**
     * Counts how often the nickname occurs across every entry returned by getPrezyvky(); each
     * entry is split on commas, and each part is trimmed and lowercased. The argument is compared
     * as given, so it should already be trimmed and lowercase. A nickname found on two entries
     * gives a count of 2 and returns true; a single occurrence returns false.
     */
    private static boolean zistiViacnasobnuPrezyvku(String prezyvka){
        int pocet = 0;
        String[] staticStringArray = KalendarData.getPrezyvky();

        for (String stringPrezyvky : staticStringArray) {

            if (stringPrezyvky.trim().length() != 0) {

                String[] prezyvkyDniMesiaca = stringPrezyvky.split(",");
                for (int i = 0; i < prezyvkyDniMesiaca.length; i++) {
                    String prezyvkaAPK = prezyvkyDniMesiaca[i].trim().toLowerCase();
                    if (prezyvkaAPK.compareTo(prezyvka) == 0) {
                        pocet++;
                    }
                }
            }
        }
        return pocet > 1;
    }
}
