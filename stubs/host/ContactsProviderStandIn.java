/*
 * Rows inserted through addContact or the content resolver are kept in SQLite tables that query
 * reads back, and each insert notifies observers of the Contacts and Data URIs.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;

/**
 * HOST STAND-IN, not part of the app: the contacts provider of the OS (authority
 * com.android.contacts), which Robolectric does not have. Contacts, raw contacts and data rows
 * (structured names, nicknames, birthday events, any mimetype) live in an in-memory SQLite
 * database; each raw contact gets a contact of its own, whose display name and sort key come from
 * its structured name, as the real provider aggregates them. Queries on Data and Contacts run the
 * caller's projection, selection, arguments and sort order on views with the provider's column
 * names. Also serves the SIM phone book content://icc/adn, empty.
 */
public class ContactsProviderStandIn extends ContentProvider {

    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 2;
    private static final int CONTACTS = 3;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
    }

    private SQLiteOpenHelper helper;

    /** Registers this provider and the empty SIM phone book with the test's content resolver. */
    public static ContactsProviderStandIn install() {
        Robolectric.setupContentProvider(IccAdn.class, "icc");
        return Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    }

    /**
     * Adds a contact through the content resolver, as a contacts app would: a raw contact, its
     * structured name and, when birthday is not null, a birthday event (e.g. "1990-05-17").
     */
    public static void addContact(Context context, String givenName, String familyName, String birthday) {
        ContentResolver resolver = context.getContentResolver();
        long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, rawId);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, givenName);
        name.put(StructuredName.FAMILY_NAME, familyName);
        resolver.insert(Data.CONTENT_URI, name);
        if (birthday != null) {
            ContentValues event = new ContentValues();
            event.put(Data.RAW_CONTACT_ID, rawId);
            event.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
            event.put(Event.START_DATE, birthday);
            event.put(Event.TYPE, Event.TYPE_BIRTHDAY);
            resolver.insert(Data.CONTENT_URI, event);
        }
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                StringBuilder dataColumns = new StringBuilder();
                StringBuilder dataView = new StringBuilder();
                for (int i = 1; i <= 15; i++) {
                    dataColumns.append(", data").append(i).append(" TEXT");
                    dataView.append(", d.data").append(i);
                }
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
                        + " display_name TEXT, sort_key TEXT, photo_uri TEXT)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, account_name TEXT, account_type TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER, mimetype TEXT" + dataColumns + ")");
                db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
                        + " r.contact_id AS contact_id, d.mimetype AS mimetype" + dataView + ","
                        + " c.lookup AS lookup, c.display_name AS display_name, c.sort_key AS sort_key,"
                        + " c.photo_uri AS photo_uri"
                        + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                        + " JOIN contacts c ON r.contact_id = c._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        switch (MATCHER.match(uri)) {
            case DATA:
                table = "view_data";
                break;
            case CONTACTS:
                table = "contacts";
                break;
            default:
                // Raw contacts cannot be queried here, unlike the real provider, which answers
                // queries on that URI.
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        Cursor cursor = helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                long contactId = db.insert("contacts", Contacts.DISPLAY_NAME, new ContentValues());
                ContentValues contact = new ContentValues();
                ContentValues raw = new ContentValues(values);
                raw.put(RawContacts.CONTACT_ID, contactId);
                long rawId = db.insert("raw_contacts", null, raw);
                contact.put(Contacts.LOOKUP_KEY, "0r" + rawId);
                db.update("contacts", contact, "_id = ?", new String[]{String.valueOf(contactId)});
                notifyChange();
                return ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId);
            }
            case DATA: {
                long dataId = db.insert("data", null, values);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
                    String name = values.getAsString(StructuredName.DISPLAY_NAME);
                    if (name == null || name.isEmpty()) {
                        // The display name is only the given and family name joined by a space,
                        // e.g. "Anna" and null give "Anna " trimmed to "Anna"; the real provider
                        // also takes prefix, middle name and suffix into account.
                        name = join(values.getAsString(StructuredName.GIVEN_NAME), values.getAsString(StructuredName.FAMILY_NAME));
                    }
                    ContentValues contact = new ContentValues();
                    contact.put(Contacts.DISPLAY_NAME, name);
                    // The sort key is the display name itself, whereas the real provider derives
                    // it through its own locale rules.
                    contact.put(Contacts.SORT_KEY_PRIMARY, name);
                    db.update("contacts", contact, "_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
                            new String[]{values.getAsString(Data.RAW_CONTACT_ID)});
                }
                notifyChange();
                return ContentUris.withAppendedId(Data.CONTENT_URI, dataId);
            }
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    private static String join(String given, String family) {
        String name = (given == null ? "" : given) + " " + (family == null ? "" : family);
        return name.trim();
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(Data.CONTENT_URI, null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update always throws here, whereas the real provider changes the matching rows and
        // returns their count.
        throw new UnsupportedOperationException("update is not used by the app");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete always throws here, whereas the real provider removes the matching rows.
        throw new UnsupportedOperationException("delete is not used by the app");
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given here, unlike the real provider, which returns the directory or
        // item type of each URI it serves.
        return null;
    }

    /** The SIM phone book (ADN) of a device without SIM contacts: no rows. */
    public static class IccAdn extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return new MatrixCursor(new String[]{"_id", "name", "number", "emails"});
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
