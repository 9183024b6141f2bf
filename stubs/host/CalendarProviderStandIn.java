/*
 * Imitates the OS calendar provider with one SQLite file. Only calendars, events and reminders (as
 * lists or by id) and instances by time range are matched, so other calendar uris the OS provider
 * serves, such as attendees or instances by day, throw IllegalArgumentException here.
 */
package host;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.parameter.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * HOST STAND-IN, not part of the app: the calendar provider of the OS (authority
 * com.android.calendar), which Robolectric lacks. SQLite-backed Calendars, Events and Reminders
 * tables; Instances (instances/when/BEGIN/END) are expanded for the asked range from DTSTART,
 * DTEND or DURATION and RRULE (ical4j's Recur; timed events in the device zone, all-day events
 * in UTC) and kept with stable ids. Queries apply the caller's projection, selection, arguments
 * and sort order. Like the OS provider it wants READ_CALENDAR / WRITE_CALENDAR, keeps
 * events.hasAlarm in step with the reminders, deletes an event's reminders and instances with it
 * and notifies observers of changes.
 */
public class CalendarProviderStandIn extends ContentProvider {

    private static final int CALENDARS = 1;
    private static final int CALENDAR_ID = 2;
    private static final int EVENTS = 3;
    private static final int EVENT_ID = 4;
    private static final int REMINDERS = 5;
    private static final int REMINDER_ID = 6;
    private static final int INSTANCES_WHEN = 7;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = CalendarContract.AUTHORITY;
        MATCHER.addURI(a, "calendars", CALENDARS);
        MATCHER.addURI(a, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(a, "events", EVENTS);
        MATCHER.addURI(a, "events/#", EVENT_ID);
        MATCHER.addURI(a, "reminders", REMINDERS);
        MATCHER.addURI(a, "reminders/#", REMINDER_ID);
        MATCHER.addURI(a, "instances/when/#/#", INSTANCES_WHEN);
    }

    private SQLiteOpenHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new SQLiteOpenHelper(getContext(), "calendar_provider_stand_in.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                        + " account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
                        + " calendar_access_level INTEGER, ownerAccount TEXT, sync_events INTEGER DEFAULT 0,"
                        + " allowedReminders TEXT, visible INTEGER DEFAULT 1, isPrimary INTEGER DEFAULT 0,"
                        + " calendar_location TEXT, calendar_timezone TEXT, deleted INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                        + " title TEXT, description TEXT, eventLocation TEXT, allDay INTEGER DEFAULT 0,"
                        + " dtstart INTEGER, dtend INTEGER, duration TEXT, rrule TEXT, rdate TEXT, exdate TEXT,"
                        + " eventTimezone TEXT, eventEndTimezone TEXT, hasAlarm INTEGER DEFAULT 0,"
                        + " customAppPackage TEXT, customAppUri TEXT, availability INTEGER DEFAULT 0,"
                        + " accessLevel INTEGER DEFAULT 0, eventStatus INTEGER, organizer TEXT,"
                        + " deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, _sync_id TEXT)");
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                        + " minutes INTEGER, method INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                        + " begin INTEGER, end INTEGER, UNIQUE (event_id, begin))");
                db.execSQL("CREATE VIEW view_events AS SELECT events.*, calendars.account_name AS account_name,"
                        + " calendars.account_type AS account_type, calendars.calendar_displayName AS calendar_displayName,"
                        + " calendars.calendar_color AS calendar_color, calendars.visible AS visible"
                        + " FROM events LEFT JOIN calendars ON events.calendar_id = calendars._id");
                db.execSQL("CREATE VIEW view_instances AS SELECT instances._id AS _id, instances.event_id AS event_id,"
                        + " instances.begin AS begin, instances.end AS end, view_events.calendar_id AS calendar_id,"
                        + " view_events.title AS title, view_events.description AS description,"
                        + " view_events.eventLocation AS eventLocation, view_events.allDay AS allDay,"
                        + " view_events.dtstart AS dtstart, view_events.dtend AS dtend, view_events.duration AS duration,"
                        + " view_events.rrule AS rrule, view_events.eventTimezone AS eventTimezone,"
                        + " view_events.hasAlarm AS hasAlarm, view_events.customAppPackage AS customAppPackage,"
                        + " view_events.deleted AS deleted, view_events.account_name AS account_name,"
                        + " view_events.account_type AS account_type, view_events.calendar_displayName AS calendar_displayName,"
                        + " view_events.calendar_color AS calendar_color, view_events.visible AS visible"
                        + " FROM instances JOIN view_events ON instances.event_id = view_events._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gets a null type here, while the OS provider answers MIME types such as
        // vnd.android.cursor.dir/event for events.
        return null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        enforce(Manifest.permission.READ_CALENDAR);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int match = MATCHER.match(uri);
        Cursor cursor;
        switch (match) {
            case CALENDARS:
            case CALENDAR_ID:
                cursor = db.query("calendars", projection, withId(uri, match == CALENDAR_ID, selection), withIdArgs(uri, match == CALENDAR_ID, selectionArgs), null, null, sortOrder);
                break;
            case EVENTS:
            case EVENT_ID:
                cursor = db.query("view_events", projection, withId(uri, match == EVENT_ID, selection), withIdArgs(uri, match == EVENT_ID, selectionArgs), null, null, sortOrder);
                break;
            case REMINDERS:
            case REMINDER_ID:
                cursor = db.query("reminders", projection, withId(uri, match == REMINDER_ID, selection), withIdArgs(uri, match == REMINDER_ID, selectionArgs), null, null, sortOrder);
                break;
            case INSTANCES_WHEN: {
                List<String> segments = uri.getPathSegments();
                long begin = Long.parseLong(segments.get(2));
                long end = Long.parseLong(segments.get(3));
                expandInstances(db, begin, end);
                String where = "begin <= ? AND end >= ? AND deleted = 0";
                if (!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                // view_instances has no startDay, endDay, startMinute or endMinute columns, so a
                // projection naming these Instances columns, which the OS provider serves, fails
                // here.
                cursor = db.query("view_instances", projection, where,
                        concat(new String[]{String.valueOf(end), String.valueOf(begin)}, selectionArgs), null, null,
                        TextUtils.isEmpty(sortOrder) ? "begin ASC" : sortOrder);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        enforce(Manifest.permission.WRITE_CALENDAR);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id;
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                // As on a device, only a sync adapter (naming its account) may add a calendar.
                if (!"true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER))
                        || uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME) == null
                        || uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE) == null) {
                    throw new IllegalArgumentException("Only sync adapters may insert calendars");
                }
                id = db.insertOrThrow("calendars", null, values);
                break;
            case EVENTS:
                // Event rows are inserted as given, without the OS provider's checks; there, for
                // example, a missing DTSTART throws IllegalArgumentException.
                id = db.insertOrThrow("events", null, values);
                break;
            case REMINDERS:
                id = db.insertOrThrow("reminders", null, values);
                updateHasAlarm(db, values.getAsLong(CalendarContract.Reminders.EVENT_ID));
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        notifyChange();
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        enforce(Manifest.permission.WRITE_CALENDAR);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int match = MATCHER.match(uri);
        int count;
        switch (match) {
            case CALENDARS:
            case CALENDAR_ID:
                count = db.update("calendars", values, withId(uri, match == CALENDAR_ID, selection), withIdArgs(uri, match == CALENDAR_ID, selectionArgs));
                break;
            case EVENTS:
            case EVENT_ID: {
                String where = withId(uri, match == EVENT_ID, selection);
                String[] args = withIdArgs(uri, match == EVENT_ID, selectionArgs);
                List<Long> ids = ids(db, "events", where, args);
                count = db.update("events", values, where, args);
                for (Long eventId : ids) {
                    // The series may have changed: its instances are expanded again.
                    db.delete("instances", "event_id = ?", arg(eventId));
                }
                break;
            }
            case REMINDERS:
            case REMINDER_ID: {
                count = db.update("reminders", values, withId(uri, match == REMINDER_ID, selection), withIdArgs(uri, match == REMINDER_ID, selectionArgs));
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        notifyChange();
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        enforce(Manifest.permission.WRITE_CALENDAR);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int match = MATCHER.match(uri);
        int count;
        switch (match) {
            case CALENDARS:
            case CALENDAR_ID: {
                String where = withId(uri, match == CALENDAR_ID, selection);
                String[] args = withIdArgs(uri, match == CALENDAR_ID, selectionArgs);
                for (Long calendarId : ids(db, "calendars", where, args)) {
                    for (Long eventId : ids(db, "events", "calendar_id = ?", arg(calendarId))) {
                        deleteEvent(db, eventId);
                    }
                }
                count = db.delete("calendars", where, args);
                break;
            }
            case EVENTS:
            case EVENT_ID: {
                // Events without a sync id (the local ones) are removed at once, as on a device.
                List<Long> ids = ids(db, "events", withId(uri, match == EVENT_ID, selection), withIdArgs(uri, match == EVENT_ID, selectionArgs));
                for (Long eventId : ids) {
                    deleteEvent(db, eventId);
                }
                count = ids.size();
                break;
            }
            case REMINDERS:
            case REMINDER_ID: {
                String where = withId(uri, match == REMINDER_ID, selection);
                String[] args = withIdArgs(uri, match == REMINDER_ID, selectionArgs);
                List<Long> eventIds = new ArrayList<Long>();
                Cursor c = db.query("reminders", new String[]{"event_id"}, where, args, null, null, null);
                while (c.moveToNext()) {
                    eventIds.add(c.getLong(0));
                }
                c.close();
                count = db.delete("reminders", where, args);
                for (Long eventId : eventIds) {
                    updateHasAlarm(db, eventId);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        notifyChange();
        return count;
    }

    private void deleteEvent(SQLiteDatabase db, long eventId) {
        db.delete("reminders", "event_id = ?", arg(eventId));
        db.delete("instances", "event_id = ?", arg(eventId));
        db.delete("events", "_id = ?", arg(eventId));
    }

    private void updateHasAlarm(SQLiteDatabase db, Long eventId) {
        if (eventId == null) {
            return;
        }
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM reminders WHERE event_id = ?", arg(eventId));
        c.moveToFirst();
        ContentValues v = new ContentValues();
        v.put("hasAlarm", c.getLong(0) > 0 ? 1 : 0);
        c.close();
        db.update("events", v, "_id = ?", arg(eventId));
    }

    /**
     * Adds the instances of every event that overlap [rangeBegin, rangeEnd]; instances already
     * there keep their ids.
     */
    private void expandInstances(SQLiteDatabase db, long rangeBegin, long rangeEnd) {
        Cursor c = db.query("events", new String[]{"_id", "dtstart", "dtend", "duration", "rrule", "allDay"},
                "deleted = 0 AND dtstart <= ?", arg(rangeEnd), null, null, null);
        while (c.moveToNext()) {
            long eventId = c.getLong(0);
            long dtstart = c.getLong(1);
            boolean allDay = c.getInt(5) != 0;
            String rrule = c.getString(4);
            long length;
            if (!c.isNull(2) && TextUtils.isEmpty(rrule)) {
                length = c.getLong(2) - dtstart;
            } else {
                length = parseDuration(c.getString(3));
            }
            List<Long> begins = new ArrayList<Long>();
            // RDATE and EXDATE are stored but never read here, so instances come only from DTSTART
            // and RRULE; the OS provider adds RDATE dates and drops EXDATE ones.
            if (TextUtils.isEmpty(rrule)) {
                begins.add(dtstart);
            } else {
                begins.addAll(occurrences(rrule, dtstart, allDay, rangeBegin - length, rangeEnd));
            }
            for (long begin : begins) {
                long end = begin + length;
                if (begin <= rangeEnd && end >= rangeBegin) {
                    ContentValues v = new ContentValues();
                    v.put("event_id", eventId);
                    v.put("begin", begin);
                    v.put("end", end);
                    db.insertWithOnConflict("instances", null, v, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
        }
        c.close();
    }

    /**
     * Starts of the occurrences of the rule in [from, to]; all-day series are counted in UTC
     * days, timed ones in the device zone.
     */
    private static List<Long> occurrences(String rrule, long dtstart, boolean allDay, long from, long to) {
        List<Long> result = new ArrayList<Long>();
        try {
            Recur recur = new Recur(rrule);
            Date seed;
            Date periodStart;
            Date periodEnd;
            Value value;
            if (allDay) {
                seed = new Date(dtstart);
                periodStart = new DateTime(from);
                periodEnd = new DateTime(to);
                value = Value.DATE;
            } else {
                seed = new DateTime(dtstart);
                periodStart = new DateTime(from);
                periodEnd = new DateTime(to);
                value = Value.DATE_TIME;
            }
            DateList dates = recur.getDates(seed, periodStart, periodEnd, value);
            for (Object d : dates) {
                result.add(((java.util.Date) d).getTime());
            }
        } catch (Exception e) {
            // A rule that cannot be read gives the first occurrence only.
            if (dtstart >= from && dtstart <= to) {
                result.add(dtstart);
            }
        }
        return result;
    }

    /**
     * RFC 5545 durations as the calendar uses them: P1W, P2D, PT3600S, P1DT2H...
     */
    static long parseDuration(String duration) {
        if (TextUtils.isEmpty(duration)) {
            return 0;
        }
        String d = duration.trim();
        int sign = 1;
        if (d.startsWith("-")) {
            sign = -1;
            d = d.substring(1);
        } else if (d.startsWith("+")) {
            d = d.substring(1);
        }
        if (d.endsWith("W")) {
            return sign * Long.parseLong(d.substring(1, d.length() - 1)) * 7L * 24 * 60 * 60 * 1000;
        }
        return sign * java.time.Duration.parse(d).toMillis();
    }

    private static String withId(Uri uri, boolean hasId, String selection) {
        if (!hasId) {
            return selection;
        }
        String idClause = "_id = ?";
        return TextUtils.isEmpty(selection) ? idClause : idClause + " AND (" + selection + ")";
    }

    /**
     * The arguments of withId's clause: the uri's id first, then the selection's own.
     */
    private static String[] withIdArgs(Uri uri, boolean hasId, String[] selectionArgs) {
        return hasId ? concat(arg(ContentUris.parseId(uri)), selectionArgs) : selectionArgs;
    }

    private static String[] arg(long value) {
        return new String[]{String.valueOf(value)};
    }

    private static String[] concat(String[] first, String[] rest) {
        if (rest == null) {
            return first;
        }
        String[] all = java.util.Arrays.copyOf(first, first.length + rest.length);
        System.arraycopy(rest, 0, all, first.length, rest.length);
        return all;
    }

    private static List<Long> ids(SQLiteDatabase db, String table, String where, String[] args) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = db.query(table, new String[]{"_id"}, where, args, null, null, null);
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }

    private void enforce(String permission) {
        if (getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: calendar provider requires " + permission);
        }
    }

    private void notifyChange() {
        Context context = getContext();
        context.getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
    }
}
