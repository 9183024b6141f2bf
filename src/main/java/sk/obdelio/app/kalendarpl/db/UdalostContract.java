/*
 * Names the SQLite table and its column strings for one kind of record, so SQL and queries can
 * refer to them by constant instead of by literal. The outer class only groups the nested
 * constants holder. Each value is the exact text used as a table or column name, so changing one
 * changes which column any code built from it reads or writes.
 */
package sk.obdelio.app.kalendarpl.db;

import android.provider.BaseColumns;

public class UdalostContract {

    /**
     * Being abstract, this class is never instantiated. Implementing BaseColumns gives it the
     * inherited _ID and _COUNT constants next to the column names below.
     */
    public static abstract class UdalostDB implements BaseColumns {

        public static final String TABLE_NAME = "udalost";
        /**
         * This key column has its own name, separate from the "_id" string that BaseColumns._ID
         * supplies.
         */
        public static final String COLUMN_NAME_KALENDAR_ID = "udalostId";
        public static final String COLUMN_NAME_KALENDAR_MASTER_ID = "masterId";
        public static final String COLUMN_NAME_KALENDAR_TEXT = "text";
        public static final String COLUMN_NAME_KALENDAR_UPOZORNENIE = "upozornenie";
        public static final String COLUMN_NAME_KALENDAR_TYP_OPAKOVANIA = "typOpakovania";
        public static final String COLUMN_NAME_KALENDAR_POZNAMKA = "poznamka";
        public static final String COLUMN_NAME_KALENDAR_ROK_OD = "rokOd";
        public static final String COLUMN_NAME_KALENDAR_ROK_DO = "rokDo";
        public static final String COLUMN_NAME_KALENDAR_MESIAC_OD = "mesiacOd";
        public static final String COLUMN_NAME_KALENDAR_MESIAC_DO = "mesiacDo";
        public static final String COLUMN_NAME_KALENDAR_DEN_OD = "denOd";
        public static final String COLUMN_NAME_KALENDAR_DEN_DO = "denDo";
        /**
         * Start time has a "cas" column and also separate hour and minute columns below, and the
         * end time is laid out the same way.
         */
        public static final String COLUMN_NAME_KALENDAR_CAS_OD = "casOd";
        public static final String COLUMN_NAME_KALENDAR_HODINA_OD = "hodinaOd";
        public static final String COLUMN_NAME_KALENDAR_MINUTA_OD = "minutaOd";
        public static final String COLUMN_NAME_KALENDAR_CAS_DO = "casDo";
        public static final String COLUMN_NAME_KALENDAR_HODINA_DO = "hodinaDo";
        public static final String COLUMN_NAME_KALENDAR_MINUTA_DO = "minutaDo";
        public static final String COLUMN_NAME_KALENDAR_CELY_DEN = "celyDen";
        public static final String COLUMN_NAME_KALENDAR_POCET_OPAKOVANI = "pocetOpakovani";
        public static final String COLUMN_NAME_KALENDAR_TRVANIE_OPAKOVANIA = "trvanieOpakovania";
        public static final String COLUMN_NAME_KALENDAR_ROK_MAX_OPAKOVANIA = "rokMaxOpakovania";
        public static final String COLUMN_NAME_KALENDAR_MESIAC_MAX_OPAKOVANIA = "mesiacMaxOpakovania";
        public static final String COLUMN_NAME_KALENDAR_DEN_MAX_OPAKOVANIA = "denMaxOpakovania";
        /**
         * The notification time follows the same pattern, with one "cas" column plus year, month,
         * day, hour and minute columns.
         */
        public static final String COLUMN_NAME_KALENDAR_CAS_UPOZORNENIA = "casUpozornenia";
        public static final String COLUMN_NAME_KALENDAR_ROK_UPOZORNENIA = "rokUpozornenia";
        public static final String COLUMN_NAME_KALENDAR_MESIAC_UPOZORNENIA = "mesiacUpozornenia";
        public static final String COLUMN_NAME_KALENDAR_DEN_UPOZORNENIA = "denUpozornenia";
        public static final String COLUMN_NAME_KALENDAR_HODINA_UPOZORNENIA = "hodinaUpozornenia";
        public static final String COLUMN_NAME_KALENDAR_MINUTA_UPOZORNENIA = "minutaUpozornenia";
    }
}
