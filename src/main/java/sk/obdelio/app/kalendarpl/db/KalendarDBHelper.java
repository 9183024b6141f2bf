/*
 * Reads and writes the app's events, reminders and repeat rules through the Android calendar
 * content provider, converting between provider rows and Udalost objects. The constructor, init()
 * or tryToInitializeAgain() fill calendarIds, either with the primary calendars of the account
 * chosen for synchronization or with a local calendar the helper finds or creates; queries and
 * inserts then use only the first id that set yields, and most of them return empty results, null
 * or 0 while the set is empty or calendar access is missing. Event rows are decoded by
 * populateUdalostFromEvent and instance rows by populateUdalostFromInstance, both parsing the
 * RRULE, DURATION and reminder rows that createEvent, buildRrule and createReminder write.
 * MainActivity.calendarStorageDisabled records whether creating the local calendar failed, and
 * createNewFirstEvent with its calculate helpers recomputes the repeat end of a series cut at a
 * later occurrence.
 */
package sk.obdelio.app.kalendarpl.db;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.TimeZone;

import sk.obdelio.app.kalendarpl.MainActivity;
import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.contactslist.util.Utils;
import sk.obdelio.app.kalendarpl.data.DenMesiacRok;
import sk.obdelio.app.kalendarpl.data.KalendarDataDniMesiace;
import sk.obdelio.app.kalendarpl.data.Udalost;
import sk.obdelio.app.kalendarpl.data.Udalost.Interval;
import sk.obdelio.app.kalendarpl.data.Udalost.MonthlyIntervalType;
import sk.obdelio.app.kalendarpl.data.Udalost.TrvanieOpakovania;
import sk.obdelio.app.kalendarpl.data.Udalost.TypOpakovania;
import sk.obdelio.app.kalendarpl.data.VlastneOpakovanie;
import sk.obdelio.app.kalendarpl.notifications.UdalostNotificationAlarmHelper;
import sk.obdelio.app.kalendarpl.utils.AppUtils;

/**
 * Each instance holds its own ContentResolver and calendar id set; only dayReadLock and
 * MainActivity.calendarStorageDisabled are shared between instances.
 */
public class KalendarDBHelper {

    private static final String TAG     = "KalendarDBHelper";
    /**
     * Gates the private log helper; while false that helper writes nothing, whereas most methods
     * call Log.d directly and are not affected.
     */
    private static final boolean LOGD     = false;

    /**
     * Value stored in Events.CUSTOM_APP_PACKAGE of events created on JellyBean or later; the
     * JellyBean variant of the instances projection reads this column back at index 9.
     */
    private static final String CUSTOM_APP_PACKAGE = "KalendarObdelio";

    /**
     * Positions in EVENTS_PROJECTION; populateUdalostFromEvent reads cursors by these numbers, so
     * reordering the projection means changing these values too.
     */
    public static final int EVENTS_COLUMN_INDEX_EVENT_ID                = 0;
    public static final int EVENTS_COLUMN_INDEX_TITLE                   = 1;
    public static final int EVENTS_COLUMN_INDEX_DESCRIPTION             = 2;
    public static final int EVENTS_COLUMN_INDEX_ALL_DAY                 = 3;
    public static final int EVENTS_COLUMN_INDEX_DTSTART                 = 4;
    public static final int EVENTS_COLUMN_INDEX_DTEND                   = 5;
    public static final int EVENTS_COLUMN_INDEX_DURATION                = 6;
    public static final int EVENTS_COLUMN_INDEX_RRULE                   = 7;

    /**
     * Positions in INSTANCES_PROJECTION used by populateUdalostFromInstance; the first nine
     * positions are the same in both variants of the projection.
     */
    public static final int INSTANCES_COLUMN_INDEX_INSTANCE_ID          = 0;
    public static final int INSTANCES_COLUMN_INDEX_EVENT_ID             = 1;
    public static final int INSTANCES_COLUMN_INDEX_TITLE                = 2;
    public static final int INSTANCES_COLUMN_INDEX_DESCRIPTION          = 3;
    public static final int INSTANCES_COLUMN_INDEX_ALL_DAY              = 4;
    public static final int INSTANCES_COLUMN_INDEX_BEGIN                = 5;
    public static final int INSTANCES_COLUMN_INDEX_END                  = 6;
    public static final int INSTANCES_COLUMN_INDEX_DURATION             = 7;
    public static final int INSTANCES_COLUMN_INDEX_RRULE                = 8;
    public static final int INSTANCES_COLUMN_INDEX_CUSTOM_APP_PACKAGE   = 9; // Only available in JellyBean or later

    /**
     * RRULE weekday codes, Monday first; the RRULE parsers and buildRrule use the same index order
     * for selectedDaysOfWeek and dayInWeek, so index 4 is FR and index 6 is SU.
     */
    private static final String[] BYDAY_DAY_OF_WEEK = { "MO", "TU", "WE", "TH", "FR", "SA", "SU" };
    private static final Uri CALENDAR_URI   = CalendarContract.Calendars.CONTENT_URI;
    private static final Uri EVENTS_URI     = CalendarContract.Events.CONTENT_URI;
    /**
     * Returned by createCalendarMain when the provider rejects the insert; init adds no id in that
     * case, so calendarIds can stay empty.
     */
    private static final int NO_CALENDAR_ID = -1;
    private static final long NULL_ID = 0;
    /**
     * Taken only by readInstance(DenMesiacRok); the other reads and all writes run without
     * synchronizing on it.
     */
    private static Object dayReadLock = new Object();

    /**
     * Column list for Events queries; each entry's position must match the EVENTS_COLUMN_INDEX_
     * constants.
     */
    static final String[] EVENTS_PROJECTION = new String[] {
            Events._ID,                         // EVENTS_COLUMN_INDEX_EVENT_ID         = 0
            Events.TITLE,                       // EVENTS_COLUMN_INDEX_TITLE            = 1
            Events.DESCRIPTION,                 // EVENTS_COLUMN_INDEX_DESCRIPTION      = 2
            Events.ALL_DAY,                     // EVENTS_COLUMN_INDEX_ALL_DAY          = 3
            Events.DTSTART,                     // EVENTS_COLUMN_INDEX_DTSTART          = 4
            Events.DTEND,                       // EVENTS_COLUMN_INDEX_DTEND            = 5
            Events.DURATION,                    // EVENTS_COLUMN_INDEX_DURATION         = 6
            Events.RRULE,                       // EVENTS_COLUMN_INDEX_RRULE            = 7
    };

    /**
     * The JellyBean variant only appends CUSTOM_APP_PACKAGE, so indexes 0 to 8 are valid in both
     * variants, while index 9 may only be read when Utils.hasJellyBean() is true.
     */
    static final String[] INSTANCES_PROJECTION = Utils.hasJellyBean() ? new String[] {
            Instances._ID,                      // INSTANCES_COLUMN_INDEX_INSTANCE_ID           = 0
            Instances.EVENT_ID,                 // INSTANCES_COLUMN_INDEX_EVENT_ID              = 1
            Instances.TITLE,                    // INSTANCES_COLUMN_INDEX_TITLE                 = 2
            Instances.DESCRIPTION,              // INSTANCES_COLUMN_INDEX_DESCRIPTION           = 3
            Instances.ALL_DAY,                  // INSTANCES_COLUMN_INDEX_ALL_DAY               = 4
            Instances.BEGIN,                    // INSTANCES_COLUMN_INDEX_BEGIN                 = 5
            Instances.END,                      // INSTANCES_COLUMN_INDEX_END                   = 6
            Instances.DURATION,                 // INSTANCES_COLUMN_INDEX_DURATION              = 7
            Instances.RRULE,                    // INSTANCES_COLUMN_INDEX_RRULE                 = 8
            Instances.CUSTOM_APP_PACKAGE,       // INSTANCES_COLUMN_INDEX_CUSTOM_APP_PACKAGE    = 9
    } : new String[] {
            Instances._ID,                      // INSTANCES_COLUMN_INDEX_INSTANCE_ID           = 0
            Instances.EVENT_ID,                 // INSTANCES_COLUMN_INDEX_EVENT_ID              = 1
            Instances.TITLE,                    // INSTANCES_COLUMN_INDEX_TITLE                 = 2
            Instances.DESCRIPTION,              // INSTANCES_COLUMN_INDEX_DESCRIPTION           = 3
            Instances.ALL_DAY,                  // INSTANCES_COLUMN_INDEX_ALL_DAY               = 4
            Instances.BEGIN,                    // INSTANCES_COLUMN_INDEX_BEGIN                 = 5
            Instances.END,                      // INSTANCES_COLUMN_INDEX_END                   = 6
            Instances.DURATION,                 // INSTANCES_COLUMN_INDEX_DURATION              = 7
            Instances.RRULE,                    // INSTANCES_COLUMN_INDEX_RRULE                 = 8
    };

    /**
     * Taken from the context in the constructor; every provider call of the helper goes through
     * it.
     */
    private ContentResolver cr;
    /**
     * Account name of the local calendar, written into its row by createCalendarMain, added to the
     * sync-adapter URI and matched by isCalendarCreated.
     */
    private final String ACCOUNT_NAME = "sk.obdelio.kalendar";
    /**
     * NAME and display name of the local calendar; isCalendarCreated finds the calendar by this
     * value.
     */
    private final String CALENDAR_NAME_MAIN = "KalendarMain";
    /**
     * Ids of the calendars the helper works with. Being a set, adding the same id twice, as
     * tryToInitializeAgain followed by init can do, has no effect. Synchronization may put several
     * ids here, but queries and inserts only use the first one the set yields. getCalendarIds
     * returns this very object.
     */
    private HashSet<Long> calendarIds = new HashSet<Long>();
    private Context context;

    /**
     * Fills calendarIds without creating anything: with synchronization on it takes the chosen
     * account's calendars, otherwise it looks up the existing local calendar and adds its id when
     * found. Without calendar access the set stays empty and later reads return empty results
     * until init or tryToInitializeAgain succeeds.
     */
    public KalendarDBHelper(Context context) {
        Log.d(TAG, "KalendarDBHelper(Context context)");
        this.context = context;
        cr = context.getContentResolver();
        if (AppUtils.isCalendarAccessGranted(context) && calendarIds.isEmpty()) {
            if (isCalendarSynchronizationActive()) {
                calendarIds = getSynchronizedCalendarIds();
            } else {
                IdHolder idHolder = new IdHolder();
                boolean calendarMainCreated = isCalendarCreated(CALENDAR_NAME_MAIN, idHolder);
                if (calendarMainCreated) {
                    calendarIds.add(idHolder.id);
                }
            }
        }
    }

    /**
     * Reads the calendar_synchronization preference, false when never set; this switch decides
     * whether calendarIds comes from the chosen account or from the local calendar.
     */
    private boolean isCalendarSynchronizationActive() {
        boolean calendarSynchronization = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("calendar_synchronization", false);
        Log.d(TAG, "isCalendarSynchronizationActive(): calendarSynchronization=" + calendarSynchronization);
        return calendarSynchronization;
    }

    /**
     * Works like the constructor but also creates the local calendar when it is missing. If
     * creation fails, createCalendarMain sets MainActivity.calendarStorageDisabled and no id is
     * added, so calendarIds stays empty and event reads and writes return early. Returns at once
     * without calendar access.
     */
    public void init() {
        if (!AppUtils.isCalendarAccessGranted(context)) {
            return;
        }
        if (isCalendarSynchronizationActive()) {
            calendarIds = getSynchronizedCalendarIds();
        } else {
            IdHolder idHolder = new IdHolder();
            boolean calendarMainCreated = isCalendarCreated(CALENDAR_NAME_MAIN, idHolder);
            if (!calendarMainCreated) { // calendar not exist, create
                long nCalId = createCalendarMain();
                if (nCalId != NO_CALENDAR_ID) {
                    calendarIds.add(nCalId);
                }
                if (MainActivity.calendarStorageDisabled) {
                    // calendar could not be created, nothing more is done here
                }
            } else {
                calendarIds.add(idHolder.id);
            }
        }
    }

    /**
     * Retries setup after an earlier failure. With synchronization on it only reloads the
     * account's calendar ids and returns. Otherwise an existing local calendar clears
     * MainActivity.calendarStorageDisabled and its id is added; init then looks the calendar up
     * again, re-adding the same id, which the set ignores, or creating the calendar if it is still
     * missing.
     */
    public void tryToInitializeAgain() {
        if (isCalendarSynchronizationActive()) {
            calendarIds = getSynchronizedCalendarIds();
            return;
        } else {
            IdHolder idHolder = new IdHolder();
            boolean calendarMainCreated = isCalendarCreated(CALENDAR_NAME_MAIN, idHolder);
            if (calendarMainCreated) {
                calendarIds.add(idHolder.id);
                MainActivity.calendarStorageDisabled = false;
            }
        }
        init();
    }

    /**
     * Carries the id found by isCalendarCreated next to its boolean result; id stays null when
     * nothing is found, so it must only be read after a true result, as unboxing null into a long
     * would throw.
     */
    private class IdHolder {
        public Long id = null;
    }

    /**
     * Returns true and stores the _id of the first matching row when a calendar with this NAME
     * exists under the helper's account name and the LOCAL account type. The account name is
     * written into the selection as a literal, while the calendar name is passed as a bound
     * argument. A null cursor or no rows gives false and leaves idHolder untouched.
     */
    private boolean isCalendarCreated(String calendarName, IdHolder idHolder) {
        boolean ret = false;
        String[] projection = { "_id" };
        String selection = "(" + Calendars.ACCOUNT_NAME + " = '" + ACCOUNT_NAME + "' AND "
                + "account_type = 'LOCAL' AND "
                + Calendars.NAME + " = ?)";
        String[] selectionArgs = { calendarName };
        Cursor cur = cr.query(CALENDAR_URI, projection, selection, selectionArgs, null);
        if (cur != null && cur.moveToNext()) {
            idHolder.id = cur.getLong(0);
            ret = true;
        }
        if (cur != null) {
            cur.close();
        }
        return ret;
    }

    /**
     * Debug helper that logs every column of each calendar belonging to accountName; it reads the
     * cursor by the positions of the projection declared here, so the getter types must follow
     * that order.
     */
    public void listCalendars(String accountName) {
        String[] projection = { "_id", "account_name", "account_type", "name",
                "calendar_displayName", "calendar_location", "calendar_access_level",
                "isPrimary", "ownerAccount", "visible" };
        String selection = "(account_name = ?)";
        String[] selectionArgs = { accountName };
        Cursor cur = cr.query(CALENDAR_URI, projection, selection, selectionArgs, null);

        if (cur != null) {
            while (cur.moveToNext()) {
                Log.d(TAG, "_ID=" + cur.getLong(0));
                Log.d(TAG, "ACCOUNT_NAME=" + cur.getString(1));
                Log.d(TAG, "ACCOUNT_TYPE=" + cur.getString(2));
                Log.d(TAG, "NAME=" + cur.getString(3));
                Log.d(TAG, "CALENDAR_DISPLAY_NAME=" + cur.getString(4));
                Log.d(TAG, "CALENDAR_LOCATION=" + cur.getString(5));
                Log.d(TAG, "CALENDAR_ACCESS_LEVEL=" + cur.getInt(6));
                Log.d(TAG, "IS_PRIMARY=" + cur.getInt(7));
                Log.d(TAG, "OWNER_ACCOUNT=" + cur.getString(8));
                Log.d(TAG, "VISIBLE=" + cur.getInt(9) + "\n");
            }
            cur.close();
        }
    }

    /**
     * Returns a new set on each call; the constructor, init and tryToInitializeAgain replace
     * calendarIds with it, so an id added earlier for the local calendar is dropped. The set may
     * be empty or hold several ids.
     */
    public HashSet<Long> getSynchronizedCalendarIds() {
        HashSet<Long> ids = new HashSet<Long>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String accountName = preferences.getString("synchronization_account", null);
        Log.d(TAG, "getSynchronizedCalendarIds(): synchronizationAccount=" + accountName);
        // No account chosen yet (the choice is still open): no calendar, as the provider refuses
        // a null argument.
        if (accountName == null) return ids;
        String[] projection = { "_id" };
        String selection = "(" + Calendars.ACCOUNT_NAME + " = ? AND "
                + Calendars.NAME + " = ? AND isPrimary = 1 AND visible = 1)";
        // The chosen account name is matched as both the account and the calendar name. Only
        // primary, visible calendars qualify.
        String[] selectionArgs = { accountName, accountName };
        Cursor cur = cr.query(CALENDAR_URI, projection, selection, selectionArgs, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                ids.add(cur.getLong(0));
            }
            cur.close();
        }
        return ids;
    }

    /**
     * Builds the Calendars URI marked as coming from a sync adapter for the helper's local
     * account; createCalendarMain inserts and deleteCalendar(long) deletes through it.
     */
    private Uri buildCalendarUri() {
        return CALENDAR_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
    }

    /**
     * Deletes the calendar row with this id and drops the id from calendarIds; if it was the only
     * id, later event reads and writes return early until init adds a new one.
     */
    private void deleteCalendar(long nCalId) {
        Uri calUri = ContentUris.withAppendedId(buildCalendarUri(), nCalId);
        cr.delete(calUri, null, null);
        calendarIds.remove(nCalId);
    }

    /**
     * Deletes the local calendar found by isCalendarCreated and does nothing when it does not
     * exist; calendars of a synchronized account are not looked up here.
     */
    public void deleteCalendar() {
        IdHolder idHolder = new IdHolder();
        boolean calendarMainCreated = isCalendarCreated(CALENDAR_NAME_MAIN, idHolder);
        if (calendarMainCreated) {
            deleteCalendar(idHolder.id);
        }
    }

    /**
     * Inserts the local calendar, owned by the helper's account, and returns its new id parsed
     * from the last path segment of the returned URI. The calendar is stored with VISIBLE 0. An
     * IllegalArgumentException from the provider becomes NO_CALENDAR_ID and sets
     * MainActivity.calendarStorageDisabled, while a successful insert clears that flag.
     */
    private long createCalendarMain() {
        ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
        values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(Calendars.NAME, CALENDAR_NAME_MAIN);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, CALENDAR_NAME_MAIN);
        int color = context.getResources().getColor(R.color.classic_calendar_header_background, null);
        values.put(Calendars.CALENDAR_COLOR, color);
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        values.put(Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
        values.put(Calendars.SYNC_EVENTS, 1);

        // Reminder methods the calendar accepts, as a comma-separated list of method numbers;
        // createReminder writes only METHOD_ALERT.
        values.put(Calendars.ALLOWED_REMINDERS, Reminders.METHOD_DEFAULT + "," + Reminders.METHOD_ALERT);
        values.put(Calendars.VISIBLE, 0);

        Uri calUri = buildCalendarUri();
        try {
            Uri result = cr.insert(calUri, values);
            MainActivity.calendarStorageDisabled = false;
            return Long.parseLong(result.getLastPathSegment());
        } catch (IllegalArgumentException e) {
            MainActivity.calendarStorageDisabled = true;
            return NO_CALENDAR_ID;
        }
    }

    /**
     * Returns the live set, so changes made by the caller or by later init calls are seen on both
     * sides.
     */
    public HashSet<Long> getCalendarIds() {
        return calendarIds;
    }

    public AllEventsCursor getAllEventsCursor() {
        return new AllEventsCursor();
    }

    // Class for returning iterated sequence of all events
    public class AllEventsCursor {
        /**
         * Stays null when calendar access is missing or no calendar id is known; getNextUdalost
         * then returns null on the first call.
         */
        private Cursor cur = null;

        /**
         * Opens one query over the first calendar's events that are not flagged DELETED, ordered
         * by DTSTART ascending, and keeps it open until the rows run out.
         */
        private AllEventsCursor() {
            if (AppUtils.isCalendarAccessGranted(context) && !calendarIds.isEmpty()) {
                String selection = Events.CALENDAR_ID + " = " + calendarIds.toArray(new Long[0])[0]
                        + "  AND " + Events.DELETED + " !=  1";
                cur = cr.query(EVENTS_URI, EVENTS_PROJECTION, selection, null, Events.DTSTART);
            }
        }

        /**
         * Converts the next row with dtEnd false, so a timed UNTIL is read by its leading date
         * digits only. A null return marks the end, and the cursor is closed by the first call
         * that finds no more rows.
         */
        public Udalost getNextUdalost() {
            if (cur != null) {
                if (cur.moveToNext()) {
                    return populateUdalostFromEvent(cur, false);
                } else {
                    cur.close();
                }
            }
            return null;
        }
    }

    /**
     * Reads one event row through its id URI, without the calendar id filter, with dtEnd true.
     * Should the cursor hold several rows the last one wins; null is returned without access, on a
     * null cursor or when no row matches.
     */
    public Udalost readEvent(long eventId) {
        Udalost udalost = null;
        if (AppUtils.isCalendarAccessGranted(context)) {
            Uri eventUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
            Cursor cur = cr.query(eventUri, EVENTS_PROJECTION, null, null, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    udalost = populateUdalostFromEvent(cur, true);
                }
                cur.close();
            }
        }
        return udalost;
    }

    /**
     * Finds events in the first calendar whose title, all-day flag and DTSTART equal the arguments
     * exactly; the title is a bound argument, while celyDen, expected to be 0 or 1, and casOd go
     * into the selection as numbers. Returns an empty list without access or calendar ids.
     */
    public ArrayList<Udalost> readEvent(String text, int celyDen, long casOd) {
        ArrayList<Udalost> events = new ArrayList<Udalost>();
        if (AppUtils.isCalendarAccessGranted(context) && !calendarIds.isEmpty()) {
            String selection = Events.CALENDAR_ID + " = " + calendarIds.toArray(new Long[0])[0]
                    + " AND " + Events.TITLE + " = ?"
                    + " AND " + Events.ALL_DAY + " = " + celyDen
                    + " AND " + Events.DTSTART + " = " + casOd;
            String[] selectionArgs = { text };
            Cursor cur = cr.query(CalendarContract.Events.CONTENT_URI, EVENTS_PROJECTION, selection, selectionArgs, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    events.add(populateUdalostFromEvent(cur, false));
                }
                cur.close();
            }
        }
        return events;
    }

    /**
     * Builds a Udalost from an Events row. The start is DTSTART; the end comes from DTEND for
     * single events and from DTSTART plus DURATION for repeating ones. Alarm fields come from the
     * first non-email reminder row, and the RRULE is decoded into opakovanie, vlastneOpakovanie
     * and a repeat count or last day. dtEnd only changes how a timed UNTIL is read.
     */
    private Udalost populateUdalostFromEvent(Cursor eventsCur, boolean dtEnd) {
        Udalost ev = new Udalost();

        // Read Event from Events
        ev.eventId = eventsCur.getLong(EVENTS_COLUMN_INDEX_EVENT_ID);
        ev.instanceId = NULL_ID; // When instanceId == NULL_ID then Event is not coming from Instance, so we call this udalost without instanceId

        ev.text = eventsCur.getString(EVENTS_COLUMN_INDEX_TITLE);
        ev.poznamka = eventsCur.getString(EVENTS_COLUMN_INDEX_DESCRIPTION);
        // A null description becomes an empty string, so poznamka from this method is never null.
        if (ev.poznamka == null) ev.poznamka = "";

        ev.celyDen = eventsCur.getInt(EVENTS_COLUMN_INDEX_ALL_DAY) != 0;

        // Udalost time
        long casOd = eventsCur.getLong(EVENTS_COLUMN_INDEX_DTSTART);
        Calendar calendarOd = Calendar.getInstance();
        if (ev.celyDen) {
            calendarOd.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        calendarOd.setTimeInMillis(casOd);
        ev.casOd = casOd;
        ev.hodinaOd = ev.celyDen ? 0 : calendarOd.get(Calendar.HOUR_OF_DAY);
        ev.minutaOd = ev.celyDen ? 0 : calendarOd.get(Calendar.MINUTE);
        ev.denOd = calendarOd.get(Calendar.DAY_OF_MONTH);
        ev.mesiacOd = calendarOd.get(Calendar.MONTH);
        ev.rokOd = calendarOd.get(Calendar.YEAR);

        // A null or empty RRULE marks a single event; createEvent writes an empty string for
        // those.
        String rrule = eventsCur.getString(EVENTS_COLUMN_INDEX_RRULE);
        if (rrule == null || rrule.length() == 0) {
            // Udalost doesn't contain RRULE
            long casDo = eventsCur.getLong(EVENTS_COLUMN_INDEX_DTEND);

            Calendar calendarDo = Calendar.getInstance();
            if (ev.celyDen) {
                calendarDo.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
            calendarDo.setTimeInMillis(casDo);
            // Seconds are cut to zero, so an end at 10:30:45.000 becomes 10:30:00.000;
            // milliseconds are left as they are.
            if (calendarDo.get(Calendar.SECOND) != 0) {
                calendarDo.set(Calendar.SECOND, 0);
                casDo = calendarDo.getTimeInMillis();
            }
            ev.casDo = casDo;

            ev.hodinaDo = calendarDo.get(Calendar.HOUR_OF_DAY);
            ev.minutaDo = calendarDo.get(Calendar.MINUTE);
            ev.denDo = calendarDo.get(Calendar.DAY_OF_MONTH);
            ev.mesiacDo = calendarDo.get(Calendar.MONTH);
            ev.rokDo = calendarDo.get(Calendar.YEAR);
        } else {
            // Udalost contains RRULE, so cannot read DTEND
            String duration = eventsCur.getString(EVENTS_COLUMN_INDEX_DURATION);

            // trvanieCasu is the length in milliseconds added to casOd. P0D, P1S and PT1S map
            // straight to 0, and P1D also ends at 0 after the day decrement below, so both values
            // createEvent writes for an end not after the start give casDo equal to casOd.
            long trvanieCasu = 0;
            if("P0D".equals(duration) || "P1S".equals(duration) || "PT1S".equals(duration)) {
                trvanieCasu = 0;
            } else {
                // The last character is the unit and the digits between the P or PT prefix and
                // that unit are the amount: PT5400S gives 5400 seconds, i.e. 5400000 ms. A unit
                // other than D or S leaves trvanieCasu at 0.
                String type = duration.substring(duration.length() - 1, duration.length());
                long trvanie = 0;
                try {
                    if (duration.startsWith("PT")) {
                        trvanie = Integer.valueOf(duration.substring(2, duration.length() - 1));
                    } else {
                        trvanie = Integer.valueOf(duration.substring(1, duration.length() - 1));
                    }
                    // This undoes the extra day that createEvent writes for all-day durations only.
                    // "P2D" becomes 1 day, so casDo = casOd + 86400000; "PT3600S" stays 3600
                    // seconds, as timed durations are written exact. If parsing fails, trvanie
                    // stays 0, and the decrement is skipped because it comes after the failed parse.
                    if (type.equals("D")) trvanie--; // Duration PxD ------>   Trvanie = trvanie - 1
                } catch (Exception e) {

                }
                if (type.equals("D")) trvanieCasu = trvanie * 86400000L;
                if (type.equals("S")) trvanieCasu = trvanie * 1000L;
            }

            // Example: casOd plus PT5400S ends 90 minutes later. Seconds are not trimmed on this
            // path, unlike the DTEND path above.
            long casDo = casOd + trvanieCasu;

            Calendar calendarDo = Calendar.getInstance();
            if (ev.celyDen) {
                calendarDo.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
            calendarDo.setTimeInMillis(casDo);
            ev.casDo = casDo;
            ev.hodinaDo = calendarDo.get(Calendar.HOUR_OF_DAY);
            ev.minutaDo = calendarDo.get(Calendar.MINUTE);
            ev.denDo = calendarDo.get(Calendar.DAY_OF_MONTH);
            ev.mesiacDo = calendarDo.get(Calendar.MONTH);
            ev.rokDo = calendarDo.get(Calendar.YEAR);
        }

        // Reminder Time

        // Try reading Reminders from Reminders
        ArrayList<ReminderModel> reminders = readReminders(ev.eventId);
        // Only the first reminder whose method is not email counts, and its minutes before the
        // start give the alarm time: 15 minutes before a 10:00 start give 09:45, with the fields
        // read in the device zone. When every reminder is email, or none exists, upozornenie is
        // false and all alarm fields are 0.
        if(reminders.size() != 0) {
            boolean hasReminder = false;
            int index = 0;
            ReminderModel reminder = null;
            while(index < reminders.size()){
                reminder = reminders.get(index);
                if (Reminders.METHOD_EMAIL != reminder.method){
                    hasReminder = true;
                    break;
                }
                index++;
            }
            if (hasReminder) {
                // The cast makes the multiplication long; in int arithmetic minutes * 60000 would
                // overflow beyond 35791 minutes.
                long timeReminderInMilliseconds = (long) reminder.minutes * 60 * 1000;
                long casUpozornenia = casOd - timeReminderInMilliseconds;
                Calendar calendarUpozornenia = Calendar.getInstance();
                calendarUpozornenia.setTimeInMillis(casUpozornenia);

                ev.upozornenie = true;
                ev.casUpozornenia = casUpozornenia;
                ev.hodinaUpozornenia = calendarUpozornenia.get(Calendar.HOUR_OF_DAY);
                ev.minutaUpozornenia = calendarUpozornenia.get(Calendar.MINUTE);
                ev.denUpozornenia = calendarUpozornenia.get(Calendar.DAY_OF_MONTH);
                ev.mesiacUpozornenia = calendarUpozornenia.get(Calendar.MONTH);
                ev.rokUpozornenia = calendarUpozornenia.get(Calendar.YEAR);
            } else {
                // We missing Reminder in Reminders table, that means, than we don't have a Reminder of this Udalost
                ev.upozornenie = false;
                ev.casUpozornenia = 0;
                ev.hodinaUpozornenia = 0;
                ev.minutaUpozornenia = 0;
                ev.denUpozornenia = 0;
                ev.mesiacUpozornenia = 0;
                ev.rokUpozornenia = 0;
            }
        } else {
            // We missing Reminder Udalost in Reminders table, that means, than we don't have a Reminder of this Udalost
            ev.upozornenie = false;
            ev.casUpozornenia = 0;
            ev.hodinaUpozornenia = 0;
            ev.minutaUpozornenia = 0;
            ev.denUpozornenia = 0;
            ev.mesiacUpozornenia = 0;
            ev.rokUpozornenia = 0;
        }

        // Starts from VlastneOpakovanie.getInitialValues for the start date; the RRULE parsing
        // below only overwrites the fields the rule mentions.
        VlastneOpakovanie vlastneOpakovanie = VlastneOpakovanie.getInitialValues(calendarOd);
        ev.vlastneOpakovanie = vlastneOpakovanie;

        // Single events report no repetition, and their last repeat day is their start day.
        if (rrule == null || rrule.length() == 0) {
            ev.opakovanie = TypOpakovania.REPEAT_NEVER;
            ev.trvanieOpakovania = TrvanieOpakovania.UD_REPEAT_FOREVER;
            ev.pocetOpakovani = 0;
            ev.denMaxOpakovania = ev.denOd;
            ev.mesiacMaxOpakovania = ev.mesiacOd;
            ev.rokMaxOpakovania = ev.rokOd;
            return ev;
        }

        // Udalost contain RRULE, let's harvest data
        String[] params = rrule.split(";");
        int count = 0;
        int interval = 1;
        String until = ""; // Format: 20151231
        TypOpakovania opakovanie = TypOpakovania.REPEAT_NEVER;
        TrvanieOpakovania trvanieOpakovania = TrvanieOpakovania.UD_REPEAT_FOREVER;
        for (String param : params) {
            int s = param.indexOf('=');
            if (s > 0) {
                String key = param.substring(0, s);
                String val = param.substring(s + 1);
                if (val.length() > 0) {
                    // FREQ
                    if (key.equals("FREQ")) {
                        if (val.equals("DAILY")) {
                            opakovanie = TypOpakovania.REPEAT_DAILY;
                        }
                        if (val.equals("WEEKLY")) {
                            opakovanie = TypOpakovania.REPEAT_WEEKLY;
                        }
                        if (val.equals("MONTHLY")) {
                            opakovanie = TypOpakovania.REPEAT_MONTHLY;
                        }
                        if (val.equals("YEARLY")) {
                            opakovanie = TypOpakovania.REPEAT_YEARLY;
                        }
                    }

                    // INTERVAL
                    if (key.equals("INTERVAL")) {
                        // An INTERVAL that does not parse leaves interval at 1.
                        try {
                            interval = Integer.parseInt(val);
                        } catch (Exception e) {
                        }
                    }

                    // BYDAY for Weekly and Monthly
                    if (key.equals("BYDAY")) {
                        // Weekly BYDAY marks each listed day, so MO,FR sets indexes 0 and 4;
                        // unknown codes are ignored.
                        if (opakovanie == TypOpakovania.REPEAT_WEEKLY) {
                            String[] dni = val.split(",");
                            for (String dan : dni) {
                                switch (dan) {
                                    case "MO":
                                        vlastneOpakovanie.selectedDaysOfWeek[0] = true;
                                        break;
                                    case "TU":
                                        vlastneOpakovanie.selectedDaysOfWeek[1] = true;
                                        break;
                                    case "WE":
                                        vlastneOpakovanie.selectedDaysOfWeek[2] = true;
                                        break;
                                    case "TH":
                                        vlastneOpakovanie.selectedDaysOfWeek[3] = true;
                                        break;
                                    case "FR":
                                        vlastneOpakovanie.selectedDaysOfWeek[4] = true;
                                        break;
                                    case "SA":
                                        vlastneOpakovanie.selectedDaysOfWeek[5] = true;
                                        break;
                                    case "SU":
                                        vlastneOpakovanie.selectedDaysOfWeek[6] = true;
                                        break;
                                }
                            }
                        }
                        // Monthly BYDAY is split into a leading signed ordinal and a weekday code:
                        // -1SU gives LAST_WEEK with day index 6, and 2TU gives WEEK_SERIAL_NUMBER
                        // with weekInMonth 2 and day index 1. A value without an ordinal, or
                        // listing several days such as MO,WE, is logged and leaves the monthly
                        // fields unchanged.
                        if (opakovanie == TypOpakovania.REPEAT_MONTHLY) {
                            int i = 0;
                            String serialNumberString = "";
                            while (i < val.length() &&
                                    "+-0123456789".indexOf(val.charAt(i)) >= 0) {
                                serialNumberString = serialNumberString + val.charAt(i);
                                i++;
                            }
                            String dayInWeekString = val.substring(i, val.length());
                            int dayInWeek = -1;
                            int serialNumber = 0;
                            try {
                                serialNumber = Integer.parseInt(serialNumberString);
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "Wrong serialNumberString in populateUdalostFromInstance method [" + serialNumberString + "]");
                            }
                            for (int j=0; j<BYDAY_DAY_OF_WEEK.length; j++) {
                                if(BYDAY_DAY_OF_WEEK[j].equals(dayInWeekString)) {
                                    dayInWeek = j;
                                    break;
                                }
                            }

                            if (!serialNumberString.isEmpty() && dayInWeek >= 0) {
                                if (serialNumber == -1) {
                                    vlastneOpakovanie.monthlyIntervalType = MonthlyIntervalType.LAST_WEEK;
                                } else {
                                    vlastneOpakovanie.monthlyIntervalType = MonthlyIntervalType.WEEK_SERIAL_NUMBER;
                                    vlastneOpakovanie.weekInMonth = serialNumber;
                                }
                                vlastneOpakovanie.dayInWeek = dayInWeek;
                            } else {
                                Log.e(TAG, "Wrong day in populateUdalostFromEvent method [" + dayInWeekString + "]");
                            }
                        }
                    }

                    // COUNT
                    if (key.equals("COUNT")) { // if event repeats X times, then End Date will not be used, Selection card will be used instead of Calendar
                        // A COUNT that does not parse, or COUNT=0, leaves count at 0, which the
                        // classification below treats as no count.
                        try {
                            count = Integer.parseInt(val);
                        } catch (Exception e) {

                        }
                    }

                    // UNTIL
                    if (key.equals("UNTIL")) {
                        // SimpleDateFormat.parse reads from the start of the text and may ignore
                        // trailing characters, so yyyyMMdd values and longer date-time values both
                        // pass and are kept whole. A value that fails to parse leaves until empty,
                        // and the rule is then read as having no end date.
                        try {
                            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                            format.parse(val);
                            until = val;
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }

        // Checking if some day is selected. If any selected, we will create not simple event
        boolean someDaySelected = false;
        for (boolean daySelected : vlastneOpakovanie.selectedDaysOfWeek){
            if (daySelected){
                someDaySelected = true;
                break;
            }
        }

        // Estimate the opakovanie type
        if (interval > 1) {
            // INTERVAL=2 on a weekly rule with no BYDAY days maps to the preset every-two-weeks
            // type. Any other interval above 1 becomes REPEAT_USER_DEFINED with intervalCount set,
            // so FREQ=DAILY;INTERVAL=3 gives interval DAILY with count 3. An unrecognised FREQ
            // leaves the interval type null.
            if(opakovanie == TypOpakovania.REPEAT_WEEKLY && interval == 2 && !someDaySelected) {
                opakovanie = TypOpakovania.REPEAT_EVERY_2_WEEKS;
            } else {
                Interval intervalType = null;
                switch (opakovanie) {
                    case REPEAT_DAILY:
                        intervalType = Interval.DAILY;
                        break;
                    case REPEAT_WEEKLY:
                        intervalType = Interval.WEEKLY;
                        break;
                    case REPEAT_MONTHLY:
                        intervalType = Interval.MONTHLY;
                        break;
                    case REPEAT_YEARLY:
                        intervalType = Interval.YEARLY;
                        break;
                }
                vlastneOpakovanie.intervalCount = interval;
                vlastneOpakovanie.interval = intervalType;
                opakovanie = TypOpakovania.REPEAT_USER_DEFINED;
            }
        } else {
            // With interval 1, weekly rules listing days and monthly rules whose
            // monthlyIntervalType is not DAY_OF_MONTH become user-defined; other rules keep their
            // preset type.
            if(opakovanie == TypOpakovania.REPEAT_WEEKLY && someDaySelected) {
                opakovanie = TypOpakovania.REPEAT_USER_DEFINED;
                vlastneOpakovanie.interval = Interval.WEEKLY;
            }
            if(opakovanie == TypOpakovania.REPEAT_MONTHLY && vlastneOpakovanie.monthlyIntervalType != MonthlyIntervalType.DAY_OF_MONTH) {
                opakovanie = TypOpakovania.REPEAT_USER_DEFINED;
                vlastneOpakovanie.interval = Interval.MONTHLY;
            }
        }
        ev.opakovanie = opakovanie;

        // Estimate trvanieOpakovania type
        if (count != 0) {
            trvanieOpakovania = TrvanieOpakovania.UD_REPEAT_COUNT;
        }
        // UNTIL is checked after COUNT, so a rule carrying both is read as ending on a date.
        if (until.length() != 0) {
            trvanieOpakovania = TrvanieOpakovania.UD_REPEAT_MAX_DATE;
        }
        ev.trvanieOpakovania = trvanieOpakovania;

        // pocetOpakovani is kept only for COUNT rules and is 0 otherwise.
        ev.pocetOpakovani = trvanieOpakovania == TrvanieOpakovania.UD_REPEAT_COUNT ? count : 0;
        // The UNTIL digits are split into year, month and day, and the month is shifted to the
        // 0-based Calendar month, so month digits 12 give 11. A failing parse leaves the max-day
        // fields as the new Udalost had them.
        if(trvanieOpakovania == TrvanieOpakovania.UD_REPEAT_MAX_DATE) {
            try {
                int year = Integer.parseInt(until.substring(0, 4));
                int month = Integer.parseInt(until.substring(4, 6));
                int day = Integer.parseInt(until.substring(6, 8));
                Calendar untilCalendar = new GregorianCalendar(year, month - 1, day, 0, 0);
                // dtEnd is true only when called from readEvent(long). buildRrule writes the last day
                // itself as an all-day UNTIL and the UTC time of the last day's last second as a
                // timed one; that timestamp is read back as the local day it falls on.
                if (dtEnd && until.length() > 8) {
                    SimpleDateFormat untilSdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                    untilSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    untilCalendar.setTime(untilSdf.parse(until));
                }
                ev.rokMaxOpakovania = untilCalendar.get(Calendar.YEAR);
                ev.mesiacMaxOpakovania = untilCalendar.get(Calendar.MONTH);
                ev.denMaxOpakovania = untilCalendar.get(Calendar.DAY_OF_MONTH);
            } catch (Exception e) {

            }
        } else {
            // Without UNTIL the last repeat day falls back to the start day.
            ev.rokMaxOpakovania = ev.rokOd;
            ev.mesiacMaxOpakovania = ev.mesiacOd;
            ev.denMaxOpakovania = ev.denOd;
        }
        return ev;
    }

    // Method for creating Event
    public long createEvent(Udalost udalost) {
        // Writes the Udalost as a new event in the first calendar and returns its id. It returns 0
        // and writes nothing when calendar access, a calendar id or the WRITE_CALENDAR permission
        // is missing. A reminder row and an alarm are added only when upozornenie is set.
        if (!AppUtils.isCalendarAccessGranted(context)) {
            return 0L;
        }
        if (calendarIds.isEmpty()) {
            return 0L;
        }

        ContentValues values = new ContentValues();

        values.put(Events.CALENDAR_ID, calendarIds.toArray(new Long[0])[0]);
        values.put(Events.TITLE, udalost.text);
        values.put(Events.DESCRIPTION, udalost.poznamka);
        Calendar calendarOd;
        // All-day events are stored at UTC midnight of the start day with time zone UTC, rebuilt
        // from rokOd, mesiacOd and denOd rather than casOd; timed events keep casOd and the device
        // zone. calendarOd also feeds buildRrule, which reads its weekday and week-in-month.
        if (udalost.celyDen) {
            values.put(Events.ALL_DAY, 1);
            values.put(Events.EVENT_TIMEZONE, "UTC");
            calendarOd = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendarOd.set(udalost.rokOd, udalost.mesiacOd, udalost.denOd, 0, 0, 0);
            calendarOd.set(Calendar.MILLISECOND, 0);
            values.put(Events.DTSTART, calendarOd.getTimeInMillis());
        } else {
            values.put(Events.ALL_DAY, 0);
            values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            values.put(Events.DTSTART, udalost.casOd);
            calendarOd = new GregorianCalendar();
            calendarOd.setTimeInMillis(udalost.casOd);
        }
        if (udalost.opakovanie == TypOpakovania.REPEAT_NEVER) {
            // A single all-day event gets an exclusive end at UTC midnight of the day after denDo,
            // so an event on day D ends at D+1 00:00. Timed single events store casDo as it is.
            // DURATION is cleared and RRULE written as an empty string, which
            // populateUdalostFromEvent reads as no repetition.
            if (udalost.celyDen) {
                Calendar calendarDo = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                calendarDo.set(udalost.rokDo, udalost.mesiacDo, udalost.denDo, 0, 0, 0);
                calendarDo.set(Calendar.MILLISECOND, 0);
                calendarDo.add(Calendar.DAY_OF_MONTH, 1);
                values.put(Events.DTEND, calendarDo.getTimeInMillis());
            } else {
                values.put(Events.DTEND, udalost.casDo);
            }
            values.put(Events.DURATION, (String) null);
            values.put(Events.RRULE, "");
        } else {
            String duration;
            // Repeating events store DURATION instead of DTEND. Adding 108000000 ms before
            // dividing by 86400000 rounds an all-day span up by one day: exactly one day gives P2D
            // and two days give P3D, and populateUdalostFromEvent subtracts that day again. Timed
            // spans become whole seconds, e.g. 90 minutes gives PT5400S.
            if (udalost.casDo > udalost.casOd) {
                if (udalost.celyDen) {
                    long days = (udalost.casDo - udalost.casOd + 108000000L) / 86400000L;
                    duration = "P" + days + "D";
                } else {
                    long seconds = (udalost.casDo - udalost.casOd) / 1000L;
                    duration = "PT" + seconds + "S";
                }
            } else {
                // An end not after the start writes P1D or PT1S, both of which
                // populateUdalostFromEvent reads back as zero length.
                duration = udalost.celyDen ? "P1D" : "PT1S";
            }
            values.put(Events.DURATION, duration);
            values.put(Events.DTEND, (Long) null);

            String rrule = buildRrule(udalost, calendarOd);
            values.put(Events.RRULE, rrule);
        }

        // Written only on JellyBean or later, matching the projection variant that can read the
        // column back.
        if (Utils.hasJellyBean()) {
            values.put(Events.CUSTOM_APP_PACKAGE, CUSTOM_APP_PACKAGE);
        }

        // Checked right before the insert, so without WRITE_CALENDAR the prepared values are
        // dropped and 0 is returned.
        if (AppUtils.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return 0L;
        }
        Uri uri = cr.insert(Events.CONTENT_URI, values);

        // get the event ID that is the last element in the Uri
        long eventId = Long.parseLong(uri.getLastPathSegment());
        // Only events with upozornenie get a reminder row and an alarm; createReminder itself can
        // still return 0 without writing when access or permission is missing.
        boolean hasReminder = udalost.upozornenie;
        if (hasReminder) {
            createReminder(eventId, udalost);
            // Create alarm
            UdalostNotificationAlarmHelper.setAlarm(context, udalost, eventId, -1L);
        }
        return eventId;
    }

    /**
     * Builds the RRULE text of a repeating Udalost: FREQ first, then INTERVAL and BYDAY for
     * user-defined rules, then COUNT or UNTIL, and always WKST=MO at the end. Example:
     * user-defined weekly, every 2 weeks on Monday and Wednesday, 10 times, gives
     * FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=10;WKST=MO.
     */
    private String buildRrule(Udalost udalost, Calendar calendarOd) {
        String rrule = "";
        switch(udalost.opakovanie){
            case REPEAT_DAILY:
                rrule = "FREQ=DAILY";
                break;
            case REPEAT_WEEKLY:
                rrule = "FREQ=WEEKLY";
                break;
            case REPEAT_MONTHLY:
                rrule = "FREQ=MONTHLY";
                break;
            case REPEAT_YEARLY:
                rrule = "FREQ=YEARLY";
                break;
            case REPEAT_EVERY_2_WEEKS:
                rrule = "FREQ=WEEKLY;INTERVAL=2";
                break;
            case REPEAT_USER_DEFINED:
                switch(udalost.vlastneOpakovanie.interval){
                    case DAILY:
                        rrule = "FREQ=DAILY";
                        break;
                    case WEEKLY:
                        rrule = "FREQ=WEEKLY";
                        break;
                    case MONTHLY:
                        rrule = "FREQ=MONTHLY";
                        break;
                    case YEARLY:
                        rrule = "FREQ=YEARLY";
                        break;
                }
                // INTERVAL is written only when the count is not 1, matching the parsers' default
                // of 1.
                if (udalost.vlastneOpakovanie.intervalCount != 1){
                    rrule = rrule + ";INTERVAL=" + udalost.vlastneOpakovanie.intervalCount;
                }
                // Selected days are listed in Monday-to-Sunday order separated by commas; when no
                // day is selected no BYDAY part is written.
                if (udalost.vlastneOpakovanie.interval == Interval.WEEKLY){
                    boolean oneDaySelected = false;
                    for (boolean daySelected : udalost.vlastneOpakovanie.selectedDaysOfWeek){
                        if (daySelected){
                            oneDaySelected = true;
                            break;
                        }
                    }
                    if (oneDaySelected) {
                        rrule = rrule + ";BYDAY=";
                        boolean first = true;
                        for (int i = 0; i < 7; i++) {
                            if (udalost.vlastneOpakovanie.selectedDaysOfWeek[i]) {
                                if (first) {
                                    first = false;
                                } else {
                                    rrule = rrule + ",";
                                }
                                rrule = rrule + BYDAY_DAY_OF_WEEK[i];
                            }
                        }
                    }
                }
                // Monthly BYDAY is derived from the start date, not from the stored weekInMonth or
                // dayInWeek: a start on the third Tuesday gives 3TU, or -1TU for LAST_WEEK.
                // DAY_OF_MONTH adds no BYDAY part.
                if (udalost.vlastneOpakovanie.interval == Interval.MONTHLY){
                    String dayInWeek = BYDAY_DAY_OF_WEEK[KalendarDataDniMesiace.convertCalendar_DAY_OF_WEEK_ToIndex(calendarOd.get(Calendar.DAY_OF_WEEK))];
                    switch (udalost.vlastneOpakovanie.monthlyIntervalType){
                        case LAST_WEEK:
                            rrule = rrule + ";BYDAY=" + "-1" + dayInWeek;
                            break;
                        case WEEK_SERIAL_NUMBER:
                            int serialNumberOfWeekInMonth = calendarOd.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                            rrule = rrule + ";BYDAY=" + serialNumberOfWeekInMonth + dayInWeek;
                            break;
                        case DAY_OF_MONTH:
                            break;
                    }
                }
                break;
        }
        if(udalost.trvanieOpakovania == TrvanieOpakovania.UD_REPEAT_COUNT){
            rrule = rrule + ";COUNT=" + udalost.pocetOpakovani;
        }
        if(udalost.trvanieOpakovania == TrvanieOpakovania.UD_REPEAT_MAX_DATE){
            // All-day rules end with the date itself as yyyyMMdd, the month shifted back to
            // 1-based. Timed rules end at the last second of that day in the device zone written
            // in UTC: one day is added to local midnight and one second taken off, giving 23:59:59
            // local, which populateUdalostFromInstance converts back to the same local day.
            Calendar untilCalendar = new GregorianCalendar(udalost.rokMaxOpakovania, udalost.mesiacMaxOpakovania, udalost.denMaxOpakovania, 0, 0);
            if (udalost.celyDen) {
                rrule = rrule + ";UNTIL=" + String.format("%04d", untilCalendar.get(Calendar.YEAR)) + String.format("%02d", untilCalendar.get(Calendar.MONTH) + 1) + String.format("%02d", untilCalendar.get(Calendar.DAY_OF_MONTH));
            } else {
                untilCalendar.add(Calendar.DAY_OF_MONTH, 1);
                untilCalendar.add(Calendar.SECOND, -1);
                SimpleDateFormat untilSdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                untilSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                rrule = rrule + ";UNTIL=" + untilSdf.format(untilCalendar.getTime());
            }
        }
        // WKST=MO is appended to every rule; both parsers skip it, as they know no such key.
        rrule = rrule + ";WKST=MO";
        return rrule;
    }

    //Delete an udalost object with the given Id. If the udalost has alarm/Reminder set, disable it
    public int deleteEvent(Udalost udalost) {
        // Cancels the Udalost's alarm first when it has one, then deletes the event row by eventId
        // and returns the row count the provider reports; 0 without calendar access.
        if (!AppUtils.isCalendarAccessGranted(context)) {
            return 0;
        }
        if(udalost.upozornenie){
            UdalostNotificationAlarmHelper.cancelAlarm(context, udalost);
        }
        Uri eventUri = ContentUris.withAppendedId(Events.CONTENT_URI, udalost.eventId);
        return cr.delete(eventUri, null, null);
    }

    // Method for reading Instances
    private Udalost populateUdalostFromInstance(Cursor instancesCur) {
        // Builds a Udalost from an Instances row: start and end are that occurrence's BEGIN and
        // END, instanceId is set, and reminders and the RRULE are decoded the same way as in
        // populateUdalostFromEvent. Unlike that method it fills alarm fields even without a
        // reminder and turns a timed UNTIL into a local date.
        Udalost ev = new Udalost();

        // Read Event from Instance
        ev.instanceId = instancesCur.getLong(INSTANCES_COLUMN_INDEX_INSTANCE_ID);
        ev.eventId = instancesCur.getLong(INSTANCES_COLUMN_INDEX_EVENT_ID);

        ev.text = instancesCur.getString(INSTANCES_COLUMN_INDEX_TITLE);
        ev.poznamka = instancesCur.getString(INSTANCES_COLUMN_INDEX_DESCRIPTION);
        if (ev.poznamka == null) ev.poznamka = "";

        ev.celyDen = instancesCur.getInt(INSTANCES_COLUMN_INDEX_ALL_DAY) != 0;

        // Event time
        long casOd = instancesCur.getLong(INSTANCES_COLUMN_INDEX_BEGIN);
        Calendar calendarOd = Calendar.getInstance();
        if (ev.celyDen) {
            calendarOd.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        calendarOd.setTimeInMillis(casOd);
        ev.casOd = casOd;
        ev.hodinaOd = ev.celyDen ? 0 : calendarOd.get(Calendar.HOUR_OF_DAY);
        ev.minutaOd = ev.celyDen ? 0 : calendarOd.get(Calendar.MINUTE);
        ev.denOd = calendarOd.get(Calendar.DAY_OF_MONTH);
        ev.mesiacOd = calendarOd.get(Calendar.MONTH);
        ev.rokOd = calendarOd.get(Calendar.YEAR);

        // END is read directly, so no DURATION parsing is needed here; seconds are cut to zero as
        // on the DTEND path of populateUdalostFromEvent.
        long casDo = instancesCur.getLong(INSTANCES_COLUMN_INDEX_END);
        Calendar calendarDo = Calendar.getInstance();
        if (ev.celyDen) {
            calendarDo.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        calendarDo.setTimeInMillis(casDo);
        if (calendarDo.get(Calendar.SECOND) != 0) {
            calendarDo.set(Calendar.SECOND, 0);
            casDo = calendarDo.getTimeInMillis();
        }
        // For all-day rows only the displayed end fields move back a day, because END is the
        // exclusive next midnight; casDo keeps the raw END. A one-day event on day D thus has
        // denDo D and casDo at D+1 00:00 UTC, which the all-day day filters in readInstance and
        // readInstanceFromCache depend on.
        if (ev.celyDen) {
            calendarDo.add(Calendar.DAY_OF_MONTH, -1);
        }
        ev.casDo = casDo;
        ev.hodinaDo = calendarDo.get(Calendar.HOUR_OF_DAY);
        ev.minutaDo = calendarDo.get(Calendar.MINUTE);
        ev.denDo = calendarDo.get(Calendar.DAY_OF_MONTH);
        ev.mesiacDo = calendarDo.get(Calendar.MONTH);
        ev.rokDo = calendarDo.get(Calendar.YEAR);

        // Reminder Time

        // Try reading Reminders from Reminders
        ArrayList<ReminderModel> reminders = readReminders(ev.eventId);
        // The reminder choice matches populateUdalostFromEvent, but without a usable reminder the
        // alarm fields are prefilled while upozornenie stays false: timed events copy the start,
        // all-day events get 08:00 device time on the start day.
        if(reminders.size() != 0) {
            boolean hasReminder = false;
            int index = 0;
            ReminderModel reminder = null;
            while(index < reminders.size()){
                reminder = reminders.get(index);
                if (Reminders.METHOD_EMAIL != reminder.method){
                    hasReminder = true;
                    break;
                }
                index++;
            }
            if (hasReminder) {
                long timeReminderInMilliseconds = (long) reminder.minutes * 60 * 1000;
                long casUpozornenia = casOd - timeReminderInMilliseconds;
                Calendar calendarUpozornenia = Calendar.getInstance();
                calendarUpozornenia.setTimeInMillis(casUpozornenia);

                ev.upozornenie = true;
                ev.casUpozornenia = casUpozornenia;
                ev.hodinaUpozornenia = calendarUpozornenia.get(Calendar.HOUR_OF_DAY);
                ev.minutaUpozornenia = calendarUpozornenia.get(Calendar.MINUTE);
                ev.denUpozornenia = calendarUpozornenia.get(Calendar.DAY_OF_MONTH);
                ev.mesiacUpozornenia = calendarUpozornenia.get(Calendar.MONTH);
                ev.rokUpozornenia = calendarUpozornenia.get(Calendar.YEAR);
            } else {
                // We missing Reminder in Reminders table, that means, than we don't have a Reminder of this Instance
                ev.upozornenie = false;
                if (!ev.celyDen) {
                    ev.casUpozornenia = ev.casOd;

                    ev.hodinaUpozornenia = ev.hodinaOd;
                    ev.minutaUpozornenia = ev.minutaOd;
                    ev.denUpozornenia = ev.denOd;
                    ev.mesiacUpozornenia = ev.mesiacOd;
                    ev.rokUpozornenia = ev.rokOd;
                } else {
                    // The 08:00 default is built in the device zone from the start's date fields,
                    // and milliseconds are zeroed so casUpozornenia falls exactly on the minute.
                    Calendar calendarUpozornenia = new GregorianCalendar(ev.rokOd, ev.mesiacOd, ev.denOd, 8, 0, 0);
                    calendarUpozornenia.set(Calendar.MILLISECOND, 0);
                    ev.casUpozornenia = calendarUpozornenia.getTimeInMillis();
                    ev.hodinaUpozornenia = 8;
                    ev.minutaUpozornenia = 0;
                    ev.denUpozornenia = ev.denOd;
                    ev.mesiacUpozornenia = ev.mesiacOd;
                    ev.rokUpozornenia = ev.rokOd;
                }
            }
        } else {
            // We missing Reminders of this Instance, that means, than we don't have a Reminder of this Instance
            ev.upozornenie = false;
            if (!ev.celyDen) {
                ev.casUpozornenia = ev.casOd;

                ev.hodinaUpozornenia = ev.hodinaOd;
                ev.minutaUpozornenia = ev.minutaOd;
                ev.denUpozornenia = ev.denOd;
                ev.mesiacUpozornenia = ev.mesiacOd;
                ev.rokUpozornenia = ev.rokOd;
            } else {
                Calendar calendarUpozornenia = new GregorianCalendar(ev.rokOd, ev.mesiacOd, ev.denOd, 8, 0, 0);
                calendarUpozornenia.set(Calendar.MILLISECOND, 0);
                ev.casUpozornenia = calendarUpozornenia.getTimeInMillis();
                ev.hodinaUpozornenia = 8;
                ev.minutaUpozornenia = 0;
                ev.denUpozornenia = ev.denOd;
                ev.mesiacUpozornenia = ev.mesiacOd;
                ev.rokUpozornenia = ev.rokOd;
            }
        }

        VlastneOpakovanie vlastneOpakovanie = VlastneOpakovanie.getInitialValues(calendarOd);
        ev.vlastneOpakovanie = vlastneOpakovanie;

        // The instance row carries the RRULE of the event it belongs to, so every occurrence of a
        // series reports the same repetition settings.
        String rrule = instancesCur.getString(INSTANCES_COLUMN_INDEX_RRULE);
        if (rrule == null || rrule.length() == 0) {
            ev.opakovanie = TypOpakovania.REPEAT_NEVER;
            ev.trvanieOpakovania = TrvanieOpakovania.UD_REPEAT_FOREVER;
            ev.pocetOpakovani = 0;
            ev.denMaxOpakovania = ev.denOd;
            ev.mesiacMaxOpakovania = ev.mesiacOd;
            ev.rokMaxOpakovania = ev.rokOd;
            return ev;
        }

        // Udalost contain RRULE, let's harvest data
        String[] params = rrule.split(";");
        int count = 0;
        int interval = 1;
        String until = ""; // Format: 20151231
        boolean dateOnlyUntil = true; // false when UNTIL contains time (yyyyMMdd'T'HHmmss'Z')
        TypOpakovania opakovanie = TypOpakovania.REPEAT_NEVER;
        TrvanieOpakovania trvanieOpakovania = TrvanieOpakovania.UD_REPEAT_FOREVER;
        // Parsed as in populateUdalostFromEvent, including the rule that FREQ must come before
        // BYDAY; only UNTIL differs, recording whether the value carries a time.
        for (String param : params) {
            int s = param.indexOf('=');
            if (s > 0) {
                String key = param.substring(0, s);
                String val = param.substring(s + 1);
                if (val.length() > 0) {
                    // FREQ
                    if (key.equals("FREQ")) {
                        if (val.equals("DAILY")) {
                            opakovanie = TypOpakovania.REPEAT_DAILY;
                        }
                        if (val.equals("WEEKLY")) {
                            opakovanie = TypOpakovania.REPEAT_WEEKLY;
                        }
                        if (val.equals("MONTHLY")) {
                            opakovanie = TypOpakovania.REPEAT_MONTHLY;
                        }
                        if (val.equals("YEARLY")) {
                            opakovanie = TypOpakovania.REPEAT_YEARLY;
                        }
                    }

                    // INTERVAL
                    if (key.equals("INTERVAL")) {
                        try {
                            interval = Integer.parseInt(val);
                        } catch (Exception e) {
                        }
                    }

                    // BYDAY for Weekly and Monthly
                    if (key.equals("BYDAY")) {
                        if (opakovanie == TypOpakovania.REPEAT_WEEKLY) {
                            String[] dni = val.split(",");
                            for (String dan : dni) {
                                switch (dan) {
                                    case "MO":
                                        vlastneOpakovanie.selectedDaysOfWeek[0] = true;
                                        break;
                                    case "TU":
                                        vlastneOpakovanie.selectedDaysOfWeek[1] = true;
                                        break;
                                    case "WE":
                                        vlastneOpakovanie.selectedDaysOfWeek[2] = true;
                                        break;
                                    case "TH":
                                        vlastneOpakovanie.selectedDaysOfWeek[3] = true;
                                        break;
                                    case "FR":
                                        vlastneOpakovanie.selectedDaysOfWeek[4] = true;
                                        break;
                                    case "SA":
                                        vlastneOpakovanie.selectedDaysOfWeek[5] = true;
                                        break;
                                    case "SU":
                                        vlastneOpakovanie.selectedDaysOfWeek[6] = true;
                                        break;
                                }
                            }
                        }
                        if (opakovanie == TypOpakovania.REPEAT_MONTHLY) {
                            int i = 0;
                            String serialNumberString = "";
                            while (i < val.length() &&
                                    "+-0123456789".indexOf(val.charAt(i)) >= 0) {
                                serialNumberString = serialNumberString + val.charAt(i);
                                i++;
                            }
                            String dayInWeekString = val.substring(i, val.length());
                            int dayInWeek = -1;
                            int serialNumber = 0;
                            try {
                                serialNumber = Integer.parseInt(serialNumberString);
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "Wrong serialNumberString in populateUdalostFromInstance method [" + serialNumberString + "]");
                            }

                            for (int j=0; j<BYDAY_DAY_OF_WEEK.length; j++) {
                                if(BYDAY_DAY_OF_WEEK[j].equals(dayInWeekString)) {
                                    dayInWeek = j;
                                    break;
                                }
                            }

                            if (!serialNumberString.isEmpty() && dayInWeek >= 0) {
                                if (serialNumber == -1) {
                                    vlastneOpakovanie.monthlyIntervalType = MonthlyIntervalType.LAST_WEEK;
                                } else {
                                    vlastneOpakovanie.monthlyIntervalType = MonthlyIntervalType.WEEK_SERIAL_NUMBER;
                                    vlastneOpakovanie.weekInMonth = serialNumber;
                                }
                                vlastneOpakovanie.dayInWeek = dayInWeek;
                            } else {
                                Log.e(TAG, "Wrong day in populateUdalostFromInstance method [" + dayInWeekString + "]");
                            }
                        }
                    }

                    // COUNT
                    if (key.equals("COUNT")) { // if event repeats X times, then End Date will not be used, Selection card will be used instead of Calendar
                        try {
                            count = Integer.parseInt(val);
                        } catch (Exception e) {

                        }
                    }

                    // UNTIL
                    if (key.equals("UNTIL")) {
                        try {
                            SimpleDateFormat format;

                            // Values longer than eight characters are parsed as UTC date-times
                            // like the ones buildRrule writes for timed events; a value that fails
                            // to parse leaves until empty and the rule counts as endless.
                            if (val.length() > 8) {
                                dateOnlyUntil = false;
                                format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                            } else {
                                format = new SimpleDateFormat("yyyyMMdd");
                            }
                            format.parse(val);
                            until = val;
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }

        // Checking if some day is selected. If any selected, we will create not simple event
        boolean someDaySelected = false;
        for (boolean daySelected : vlastneOpakovanie.selectedDaysOfWeek){
            if (daySelected){
                someDaySelected = true;
                break;
            }
        }

        // Estimate the opakovanie type
        if (interval > 1) {
            if(opakovanie == TypOpakovania.REPEAT_WEEKLY && interval == 2 && !someDaySelected) {
                opakovanie = TypOpakovania.REPEAT_EVERY_2_WEEKS;
            } else {
                Interval intervalType = null;
                switch (opakovanie) {
                    case REPEAT_DAILY:
                        intervalType = Interval.DAILY;
                        break;
                    case REPEAT_WEEKLY:
                        intervalType = Interval.WEEKLY;
                        break;
                    case REPEAT_MONTHLY:
                        intervalType = Interval.MONTHLY;
                        break;
                    case REPEAT_YEARLY:
                        intervalType = Interval.YEARLY;
                        break;
                }
                vlastneOpakovanie.intervalCount = interval;
                vlastneOpakovanie.interval = intervalType;
                opakovanie = TypOpakovania.REPEAT_USER_DEFINED;
            }
        } else {
            if(opakovanie == TypOpakovania.REPEAT_WEEKLY && someDaySelected) {
                opakovanie = TypOpakovania.REPEAT_USER_DEFINED;
                vlastneOpakovanie.interval = Interval.WEEKLY;
            }
            if(opakovanie == TypOpakovania.REPEAT_MONTHLY && vlastneOpakovanie.monthlyIntervalType != MonthlyIntervalType.DAY_OF_MONTH) {
                opakovanie = TypOpakovania.REPEAT_USER_DEFINED;
                vlastneOpakovanie.interval = Interval.MONTHLY;
            }
        }
        ev.opakovanie = opakovanie;

        // Estimate trvanieOpakovania type
        if (count != 0) {
            trvanieOpakovania = TrvanieOpakovania.UD_REPEAT_COUNT;
        }
        if (until.length() != 0) {
            trvanieOpakovania = TrvanieOpakovania.UD_REPEAT_MAX_DATE;
        }
        ev.trvanieOpakovania = trvanieOpakovania;

        ev.pocetOpakovani = trvanieOpakovania == TrvanieOpakovania.UD_REPEAT_COUNT ? count : 0;
        if(trvanieOpakovania == TrvanieOpakovania.UD_REPEAT_MAX_DATE) {
            try {
                // The last repeat day depends on the UNTIL form: all-day events take the date
                // digits as they are, timed events with a date-only UNTIL take the day before it,
                // and timed events with a UTC date-time convert it to the device zone and take
                // that local date.
                if (ev.celyDen) {
                    int year = Integer.parseInt(until.substring(0, 4));
                    int month = Integer.parseInt(until.substring(4, 6));
                    int day = Integer.parseInt(until.substring(6, 8));
                    Calendar untilCalendar = new GregorianCalendar(year, month - 1, day, 0, 0);
                    ev.rokMaxOpakovania = untilCalendar.get(Calendar.YEAR);
                    ev.mesiacMaxOpakovania = untilCalendar.get(Calendar.MONTH);
                    ev.denMaxOpakovania = untilCalendar.get(Calendar.DAY_OF_MONTH);
                } else {
                    if (dateOnlyUntil) {
                        int year = Integer.parseInt(until.substring(0, 4));
                        int month = Integer.parseInt(until.substring(4, 6));
                        int day = Integer.parseInt(until.substring(6, 8));
                        Calendar untilCalendar = new GregorianCalendar(year, month - 1, day, 0, 0);
                        untilCalendar.add(Calendar.DAY_OF_MONTH, -1);
                        ev.rokMaxOpakovania = untilCalendar.get(Calendar.YEAR);
                        ev.mesiacMaxOpakovania = untilCalendar.get(Calendar.MONTH);
                        ev.denMaxOpakovania = untilCalendar.get(Calendar.DAY_OF_MONTH);
                    } else {
                        // Example: buildRrule writes 23:59:59 local of the last day converted to
                        // UTC; parsing as UTC and formatting in the default zone yields that same
                        // local day, whose yyyyMMdd prefix is split and its month made 0-based.
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date date = format.parse(until);
                        format.setTimeZone(TimeZone.getDefault());
                        String dateStr = format.format(date);
                        ev.rokMaxOpakovania = Integer.parseInt(dateStr.substring(0, 4));
                        ev.mesiacMaxOpakovania = Integer.parseInt(dateStr.substring(4, 6)) - 1;
                        ev.denMaxOpakovania = Integer.parseInt(dateStr.substring(6, 8));
                    }
                }
            } catch (Exception e) {

            }
        }  else  {
            ev.rokMaxOpakovania = ev.rokOd;
            ev.mesiacMaxOpakovania = ev.mesiacOd;
            ev.denMaxOpakovania = ev.denOd;
        }
        return ev;
    }

    /**
     * Returns the occurrence with this instanceId among those of the first calendar between 00:00
     * and 23:59 of the given day, or null when it is not in that window, access is missing or no
     * calendar id is known. Every row up to the match is fully converted, reminder rows included.
     */
    public Udalost readInstance(long instanceId, DenMesiacRok denMesiacRok) {
        Udalost udalost = null;
        if (AppUtils.isCalendarAccessGranted(context)) {
            // Specify the date range you want to search for recurring
            // event instances
            long startMillis = Udalost.convertToMillis(0, 0, denMesiacRok.den, denMesiacRok.mesiac, denMesiacRok.rok);
            long endMillis = Udalost.convertToMillis(23, 59, denMesiacRok.den, denMesiacRok.mesiac, denMesiacRok.rok);

            // Construct the query with the desired date
            // range.
            Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
            // The Instances URI takes the time window as two appended path segments, begin first
            // and end second, so this order must not change.
            ContentUris.appendId(builder, startMillis);
            ContentUris.appendId(builder, endMillis);
            if (calendarIds.isEmpty()) {
                return udalost;
            }
            String selection = Instances.CALENDAR_ID + " = " + calendarIds.toArray(new Long[0])[0];
            Cursor cur = cr.query(builder.build(), INSTANCES_PROJECTION, selection, null, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    Udalost ev = populateUdalostFromInstance(cur);
                    if (ev.instanceId == instanceId) {
                        udalost = ev;
                        break;
                    }
                }
                cur.close();
            }
        }
        return udalost;
    }

    /**
     * Looks up an occurrence of event eventId on the given day. Each row with that event id
     * replaces the result, and the loop stops at one whose start equals originalInstanceStartTime;
     * without an exact match the last matching row in cursor order is returned, or null when none
     * matches.
     */
    public Udalost readInstanceByEventId(long eventId, DenMesiacRok denMesiacRok, long originalInstanceStartTime) {
        Udalost udalost = null;
        if (AppUtils.isCalendarAccessGranted(context)) {
            // Specify the date range you want to search for recurring
            // event instances
            long startMillis = Udalost.convertToMillis(0, 0, denMesiacRok.den, denMesiacRok.mesiac, denMesiacRok.rok);
            long endMillis = Udalost.convertToMillis(23, 59, denMesiacRok.den, denMesiacRok.mesiac, denMesiacRok.rok);

            // Construct the query with the desired date
            // range.
            Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, startMillis);
            ContentUris.appendId(builder, endMillis);
            if (calendarIds.isEmpty()) {
                return udalost;
            }
            String selection = Instances.CALENDAR_ID + " = " + calendarIds.toArray(new Long[0])[0];
            Cursor cur = cr.query(builder.build(), INSTANCES_PROJECTION, selection, null, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    Udalost ev = populateUdalostFromInstance(cur);
                    if (ev.eventId == eventId) {
                        udalost = ev;
                        if (ev.casOd == originalInstanceStartTime) {
                            break;
                        }
                    }
                }
                cur.close();
            }
        }
        return udalost;
    }

    /**
     * Returns the first calendar's occurrences on one day, sorted for display: timed events by
     * start, then all-day events. All-day rows whose GMT date range does not cover the day are
     * dropped even though the query window returned them.
     */
    public ArrayList<Udalost> readInstance(DenMesiacRok denMesiacRok) {
        // dayReadLock is static, so day reads are serialised across all helper instances, not just this
        // one.
        synchronized(dayReadLock) {
            // Specify the date range you want to search for recurring event instances
            ArrayList<Udalost> udalostList = new ArrayList<Udalost>();
            if (!AppUtils.isCalendarAccessGranted(context)) {
                return udalostList;
            }
            long startMillis = Udalost.convertToMillis(0, 0, denMesiacRok.den, denMesiacRok.mesiac, denMesiacRok.rok);
            long endMillis = Udalost.convertToMillis(23, 59, denMesiacRok.den, denMesiacRok.mesiac, denMesiacRok.rok);

            if (calendarIds.isEmpty()) {
                return udalostList;
            }
            String selection = Instances.CALENDAR_ID + " = " + calendarIds.toArray(new Long[0])[0];

            // Construct the query with the desired date range.
            Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, startMillis);
            ContentUris.appendId(builder, endMillis);

            Cursor cur = cr.query(builder.build(), INSTANCES_PROJECTION, selection, null, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    Udalost ev = populateUdalostFromInstance(cur);
                    // All-day rows are kept only when their GMT dates cover the chosen date. casDo
                    // is floored to a UTC midnight by integer division, and the row is skipped
                    // when that floor is at or before the day's UTC midnight or when it starts at
                    // or after the next one. Example: a one-day event on D ends at D+1 00:00, so
                    // it stays on D and is dropped when D+1 is read.
                    if(ev.celyDen) {
                        GregorianCalendar calDenVybrany = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                        calDenVybrany.set(denMesiacRok.rok, denMesiacRok.mesiac, denMesiacRok.den, 0, 0, 0);
                        calDenVybrany.set(Calendar.MILLISECOND, 0);
                        long startOfDay = calDenVybrany.getTimeInMillis();
                        calDenVybrany.add(Calendar.DAY_OF_MONTH, 1);
                        long startOfNextDay = calDenVybrany.getTimeInMillis();
                        if (ev.casDo / 1000 / 60 / 60 / 24 * 1000 * 60 * 60 * 24 <= startOfDay || ev.casOd >= startOfNextDay) {
                            continue;
                        }
                    }
                    udalostList.add(ev);
                }
                cur.close();
            }

            // Timed events compare by start and all sort before all-day events. Among all-day
            // events, zero-length ones (casOd equal to casDo) come first and the rest by start.
            // Equal keys give 0, and Collections.sort is stable, so such rows keep their cursor
            // order.
            class UdalostComparator implements Comparator<Udalost> {
                @Override
                public int compare(Udalost ev1, Udalost ev2) {
                    if (!ev1.celyDen && !ev2.celyDen) {
                        if (ev1.casOd > ev2.casOd) {
                            return 1;
                        } else if (ev1.casOd < ev2.casOd) {
                            return -1;
                        } else {
                            return 0;
                        }
                    } else if (ev1.celyDen && ev2.celyDen) {
                        if (ev1.casOd == ev1.casDo && ev2.casOd == ev2.casDo) {
                            return 0;
                        } else if (ev1.casOd == ev1.casDo && ev2.casOd != ev2.casDo) {
                            return -1;
                        } else if (ev1.casOd != ev1.casDo && ev2.casOd == ev2.casDo) {
                            return 1;
                        } else if (ev1.casOd > ev2.casOd) {
                            return 1;
                        } else if (ev1.casOd < ev2.casOd) {
                            return -1;
                        } else {
                            return 0;
                        }
                    } else if (ev1.celyDen) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            }
            Collections.sort(udalostList, new UdalostComparator());

            return udalostList;
        }
    }

    /**
     * Returns every occurrence in the first calendar from 00:00 of the start date to 23:59 of the
     * end date, in cursor order, without the all-day date filter or sorting; readInstanceFromCache
     * can later pick single days out of such a list.
     */
    public ArrayList<Udalost> readInstance(int startDay, int startMonth, int startYear, int endDay, int endMonth, int endYear) {
        ArrayList<Udalost> udalostList = new ArrayList<Udalost>();

        if (!AppUtils.isCalendarAccessGranted(context)) {
            return udalostList;
        }

        // Specify the date range you want to search for recurring event instances
        long startMillis = Udalost.convertToMillis(0, 0, startDay, startMonth, startYear);
        long endMillis = Udalost.convertToMillis(23, 59, endDay, endMonth, endYear);

        if (calendarIds.isEmpty()) {
            return udalostList;
        }
        String selection = Instances.CALENDAR_ID + " = " + calendarIds.toArray(new Long[0])[0];

        // Construct the query with the desired date range.
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, startMillis);
        ContentUris.appendId(builder, endMillis);

        Cursor cur = cr.query(builder.build(), INSTANCES_PROJECTION, selection, null, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                udalostList.add(populateUdalostFromInstance(cur));
            }
            cur.close();
        }

        return udalostList;
    }

    /**
     * Narrows a list read earlier down to one day without querying the provider or checking
     * access. Timed events are kept when they overlap the day window with both bounds inclusive,
     * so one ending exactly at 00:00 of the day still counts; all-day events use the same GMT date
     * test as readInstance(DenMesiacRok). The result keeps the input order.
     */
    public ArrayList<Udalost> readInstanceFromCache(ArrayList<Udalost> cachedUdalostList, DenMesiacRok denMesiacRok) {
        long startMillis = Udalost.convertToMillis(0, 0, denMesiacRok.den, denMesiacRok.mesiac, denMesiacRok.rok);
        long endMillis = Udalost.convertToMillis(23, 59, denMesiacRok.den, denMesiacRok.mesiac, denMesiacRok.rok);

        ArrayList<Udalost> udalostList = new ArrayList<Udalost>();

        for (Udalost udalost : cachedUdalostList) {
            if (!udalost.celyDen) {
                // All day is not set
                if (udalost.casDo >= startMillis && udalost.casOd <= endMillis) {
                    udalostList.add(udalost);
                }
            } else {
                // All day is set
                GregorianCalendar calDenVybrany = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                calDenVybrany.set(denMesiacRok.rok, denMesiacRok.mesiac, denMesiacRok.den, 0, 0, 0);
                calDenVybrany.set(Calendar.MILLISECOND, 0);
                long startOfDay = calDenVybrany.getTimeInMillis();
                calDenVybrany.add(Calendar.DAY_OF_MONTH, 1);
                long startOfNextDay = calDenVybrany.getTimeInMillis();
                if (udalost.casDo / 1000 / 60 / 60 / 24 * 1000 * 60 * 60 * 24 <= startOfDay || udalost.casOd >= startOfNextDay) {
                    continue;
                }
                udalostList.add(udalost);
            }
        }

        return udalostList;
    }

    // Reads the instances of one event, reminders included
    public ArrayList<Udalost> readInstance(long startMillis, long endMillis, long eventId) {
        // Returns the occurrences of one event between startMillis and endMillis, ordered by begin
        // ascending. Each row is converted separately, so the event's reminder rows are read again
        // for every occurrence.
        ArrayList<Udalost> udalostList = new ArrayList<Udalost>();
        if (AppUtils.isCalendarAccessGranted(context) && !calendarIds.isEmpty()) {
            String selection = Instances.CALENDAR_ID + " = " + calendarIds.toArray(new Long[0])[0]
                    + " AND " + Instances.EVENT_ID + " = " + eventId;

            Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, startMillis);
            ContentUris.appendId(builder, endMillis);

            Cursor cur = cr.query(builder.build(), INSTANCES_PROJECTION, selection, null, "begin ASC");
            if (cur != null) {
                while (cur.moveToNext()) {
                    udalostList.add(populateUdalostFromInstance(cur));
                }
                cur.close();
            }
        }

        return udalostList;
    }

    // Method for creating Reminders
    private long createReminder(long eventId, Udalost udalost) {
        // Adds one alert reminder for eventId and returns its new id, or 0 without access or
        // WRITE_CALENDAR permission. The stored minutes are the gap between the event start and
        // casUpozornenia; for all-day events the start is rebuilt as UTC midnight of the start
        // date, matching the DTSTART createEvent writes.
        if (!AppUtils.isCalendarAccessGranted(context)) {
            return 0L;
        }
        ContentValues REMINDER_VALUES = new ContentValues();
        REMINDER_VALUES.put(Reminders.EVENT_ID, eventId);
        REMINDER_VALUES.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        long casUdalosti;
        if (udalost.celyDen) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.set(udalost.rokOd, udalost.mesiacOd, udalost.denOd, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            casUdalosti = calendar.getTimeInMillis();
        } else {
            casUdalosti = udalost.casOd;
        }
        // Integer division truncates to whole minutes: an alarm 30 minutes and 30 seconds before
        // the start stores 30.
        long reminderSpatneMinuty = (casUdalosti - udalost.casUpozornenia) / 1000 / 60;
        REMINDER_VALUES.put(Reminders.MINUTES, reminderSpatneMinuty);
        if (AppUtils.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return 0L;
        }
        Uri uri = cr.insert(Reminders.CONTENT_URI, REMINDER_VALUES);

        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Returns every reminder row of eventId as ReminderModel objects in cursor order, or an empty
     * list when the cursor is null or has no rows; the populate methods pick from this list and
     * updateReminder deletes each entry by its id.
     */
    private ArrayList<ReminderModel> readReminders(long eventId) {
        ArrayList<ReminderModel> registedReminders = new ArrayList<ReminderModel>();
        // The column order is read by position as id, event id, method and minutes, so it must
        // match ReminderModel.PROJECTION.
        Cursor cur = Reminders.query(cr, eventId, ReminderModel.PROJECTION);
        if(cur != null) {
            while (cur.moveToNext()) {
                long idReminder = cur.getLong(ReminderModel._ID);
                long eventIdReminder = cur.getLong(ReminderModel.EVENT_ID);
                int method = cur.getInt(ReminderModel.METHOD);
                int minutes = cur.getInt(ReminderModel.MINUTES);
                registedReminders.add(new ReminderModel(idReminder, eventIdReminder, method, minutes));
            }
            cur.close();
        }
        return registedReminders;
    }

    /**
     * Collects future occurrences that have an alarm, in start order, from nowMillis up to
     * 23:59:59 of a fixed year-end date, moved forward to the next Sunday when needed. Returns an
     * empty list without access or calendar ids.
     */
    public ArrayList<Udalost> readUdalostFutureInstancesWithRemindersUntilEndOfCalendar(long nowMillis) {
        ArrayList<Udalost> udalostList = new ArrayList<Udalost>();

        if (!AppUtils.isCalendarAccessGranted(context)) {
            return udalostList;
        }

        Calendar endOfCurrentCalendar = new GregorianCalendar(2027, 11, 31, 23, 59, 59);
        endOfCurrentCalendar.set(Calendar.MILLISECOND, 0);
        // Moves the end forward one day at a time until it falls on a Sunday, at most six steps,
        // keeping the time 23:59:59.
        while (endOfCurrentCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            endOfCurrentCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        long endOfCurrentCalendarMillis = endOfCurrentCalendar.getTimeInMillis();

        // Specify the date range you want to search for recurring event instances
        long startMillis = nowMillis;
        long endMillis = endOfCurrentCalendarMillis;

        // Construct the query with the desired date range
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, startMillis);
        ContentUris.appendId(builder, endMillis);

        if (calendarIds.isEmpty()) {
            return udalostList;
        }

        // hasAlarm = 1 keeps only events with reminders, and begin >= startMillis drops
        // occurrences that started before nowMillis even when the time window returns them.
        String selection = Instances.CALENDAR_ID + " = " + calendarIds.toArray(new Long[0])[0]
            + " AND hasAlarm = 1 AND begin >= " + startMillis;

        Cursor cur = cr.query(builder.build(), INSTANCES_PROJECTION, selection, null, "begin ASC");
        if (cur != null) {
            while (cur.moveToNext()) {
                udalostList.add(populateUdalostFromInstance(cur));
            }
            cur.close();
        }

        return udalostList;
    }

    // Method for updating Reminders
    private long updateReminder(long eventId, Udalost udalost) {
        // Delete all Reminders
        ArrayList<ReminderModel> reminders = readReminders(eventId);
        // Replaces all reminders of eventId: each existing row is deleted by its id, then
        // createReminder adds one alert reminder built from the Udalost and its id, or 0, is
        // returned.
        for(ReminderModel reminder : reminders) {
            Uri reminderUri = ContentUris.withAppendedId(Reminders.CONTENT_URI, reminder.id);
            cr.delete(reminderUri, null, null);
        }

        // Create new Reminder
        return createReminder(eventId, udalost);
    }

    // Method for deleting Reminder
    private long deleteReminder(long reminderId) {
        // Deletes one reminder row by id and returns the deleted row count widened to long.
        Uri reminderUri = ContentUris.withAppendedId(Reminders.CONTENT_URI, reminderId);
        return cr.delete(reminderUri, null, null);
    }

    // Create new Udalost, which will be new first Udalost of some repetition.
    // Calling method provides the second Udalost, the repetition end of the first one is recalculated
    public Udalost createNewFirstEvent(Udalost udalost_second) {
        // Read Udalost from EVENTS
        if (!AppUtils.isCalendarAccessGranted(context)) {
            return null;
        }
        // udalost_second must be an occurrence of an existing event; the event is read again by id
        // with dtEnd true so its stored repeat end is used. The result copies that event's data
        // with both ids 0 and a repeat end just before udalost_second. When udalost_second starts
        // at the series start, nothing lies before it and null is returned.
        Udalost udalost_first = this.readEvent(udalost_second.eventId);

        if (udalost_second.casOd == udalost_first.casOd) {
            // Calling method didn't want to create Udalost
            return null;
        }

        // These defaults stay only when trvanieOpakovania matches none of the three cases below.
        TrvanieOpakovania trvanieOpakovaniaNew = TrvanieOpakovania.UD_REPEAT_FOREVER;
        int pocetOpakovaniNew = 0;
        int denMaxOpakovaniaNew = 0;
        int mesiacMaxOpakovaniaNew = 0;
        int rokMaxOpakovaniaNew = 0;

        // Check trvanieOpakovania
        if (udalost_first.trvanieOpakovania == TrvanieOpakovania.UD_REPEAT_FOREVER) {
            // Change event into event which will have end_date = date of day before the second event
            trvanieOpakovaniaNew = TrvanieOpakovania.UD_REPEAT_MAX_DATE;
            // An endless series is cut to end on the day before udalost_second; pocetOpakovani is
            // copied, but buildRrule writes a count only for COUNT rules.
            pocetOpakovaniNew = udalost_first.pocetOpakovani;
            DenMesiacRok novyDenMesiacRok = calculateNewEndDateForFirstEvent(udalost_second);
            denMaxOpakovaniaNew = novyDenMesiacRok.den;
            mesiacMaxOpakovaniaNew = novyDenMesiacRok.mesiac;
            rokMaxOpakovaniaNew = novyDenMesiacRok.rok;
        }

        // A date-ended series gets the same cut: its old last day is replaced by the day before
        // udalost_second.
        if (udalost_first.trvanieOpakovania == TrvanieOpakovania.UD_REPEAT_MAX_DATE) {
            // When DATE, solved by setting end date in first Udalost
            // Change event into event which will have end_date = date of day before the second event
            trvanieOpakovaniaNew = TrvanieOpakovania.UD_REPEAT_MAX_DATE;
            pocetOpakovaniNew = udalost_first.pocetOpakovani;
            DenMesiacRok novyDenMesiacRok = calculateNewEndDateForFirstEvent(udalost_second);
            denMaxOpakovaniaNew = novyDenMesiacRok.den;
            mesiacMaxOpakovaniaNew = novyDenMesiacRok.mesiac;
            rokMaxOpakovaniaNew = novyDenMesiacRok.rok;
        }

        // A counted series keeps COUNT, reduced to the occurrences before udalost_second, and its
        // max-day fields fall back to the start date.
        if (udalost_first.trvanieOpakovania == TrvanieOpakovania.UD_REPEAT_COUNT) {
            // When COUNT, solved by setting count in first Udalost
            trvanieOpakovaniaNew = TrvanieOpakovania.UD_REPEAT_COUNT;
            pocetOpakovaniNew = calculateNewCountForFirstEvent(udalost_first, udalost_second);
            denMaxOpakovaniaNew = udalost_first.denOd;
            mesiacMaxOpakovaniaNew = udalost_first.mesiacOd;
            rokMaxOpakovaniaNew = udalost_first.rokOd;
        }

        // Copy of the first event with the new repetition end
        return new Udalost(
            0,                          //instanceId
            0,                          //eventId
            udalost_first.text,           //text,
            udalost_first.celyDen,        //celyDen
            udalost_first.hodinaOd,       //hodinaOd
            udalost_first.minutaOd,       //minutaOd
            udalost_first.denOd,          //denOd
            udalost_first.mesiacOd,       //mesiacOd
            udalost_first.rokOd,          //rokOd
            udalost_first.hodinaDo,       //hodinaDo,
            udalost_first.minutaDo,       //minutaDo,
            udalost_first.denDo,          //denDo,
            udalost_first.mesiacDo,       //mesiacDo,
            udalost_first.rokDo,          //rokDo,
            udalost_first.upozornenie,    //bool upozornenie
            udalost_first.hodinaUpozornenia,   //hodinaUpozornenia
            udalost_first.minutaUpozornenia,   //minutaUpozornenia
            udalost_first.denUpozornenia,      //denUpozornenia
            udalost_first.mesiacUpozornenia,   //mesiacUpozornenia
            udalost_first.rokUpozornenia,      //rokUpozornenia
            udalost_first.opakovanie,     // opakovanie
            // We change in pocetOpakovaniNew and trvanieOpakovaniaNew
            trvanieOpakovaniaNew,    // trvanieOpakovania
            pocetOpakovaniNew,       // pocetOpakovani
            // Next we change in denMaxOpakovaniaNew, mesiacMaxOpakovaniaNew, rokMaxOpakovaniaNew
            denMaxOpakovaniaNew,     // denMaxOpakovania
            mesiacMaxOpakovaniaNew,  // mesiacMaxOpakovania
            rokMaxOpakovaniaNew,     // rokMaxOpakovania
            udalost_first.vlastneOpakovanie,
            udalost_first.poznamka
        );
    }

    /**
     * Returns the calendar day before udalost_second's start date, taken from local midnight of
     * that date minus two hours; a start on the 1st of a month gives the last day of the previous
     * month.
     */
    private DenMesiacRok calculateNewEndDateForFirstEvent(Udalost udalost_second){
        GregorianCalendar calendar = new GregorianCalendar(udalost_second.rokOd, udalost_second.mesiacOd, udalost_second.denOd, 0, 0);
        calendar.add(Calendar.HOUR_OF_DAY, -2);  // Step back 2 hours into the previous day
        return new DenMesiacRok(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
    }

    /**
     * Counts the first series' occurrences before the start of udalost_second, by repeat type.
     * Daily from the 1st to a second on the 8th gives 6 whole days plus 1, i.e. 7; monthly from
     * January to April gives 3; yearly gives the year difference; REPEAT_NEVER gives 0.
     */
    private int calculateNewCountForFirstEvent(Udalost udalost_first, Udalost udalost_second){
        int pocetOpakovaniNew = 0;
        switch(udalost_first.opakovanie){
            case REPEAT_NEVER:
                break;
            case REPEAT_DAILY:
                pocetOpakovaniNew = (int) (calculateNumberOfDaysBetween(udalost_first, udalost_second) + 1);
                break;
            case REPEAT_WEEKLY:
                // Weekly and every-two-weeks divide the day gap by 7 or 14 and add 1 for the first
                // occurrence: two weeks apart gives a gap of 13, and 13 / 7 + 1 = 2.
                pocetOpakovaniNew = (int) (calculateNumberOfDaysBetween(udalost_first, udalost_second) / 7 + 1);
                break;
            case REPEAT_MONTHLY:
                pocetOpakovaniNew = (udalost_second.rokOd * 12 + udalost_second.mesiacOd) - (udalost_first.rokOd * 12 + udalost_first.mesiacOd);
                break;
            case REPEAT_YEARLY:
                pocetOpakovaniNew = udalost_second.rokOd - udalost_first.rokOd;
                break;
            case REPEAT_EVERY_2_WEEKS:
                pocetOpakovaniNew = (int) (calculateNumberOfDaysBetween(udalost_first, udalost_second) / 14 + 1);
                break;
            case REPEAT_USER_DEFINED:
                VlastneOpakovanie vlastneOpakovanie = udalost_first.vlastneOpakovanie;
                switch (vlastneOpakovanie.interval) {
                    case DAILY:
                        // User-defined daily divides the same gap by intervalCount: every 3 days
                        // from the 1st to a second on the 10th gives 8 / 3 + 1 = 3, namely the
                        // 1st, 4th and 7th.
                        pocetOpakovaniNew = (int) (calculateNumberOfDaysBetween(udalost_first, udalost_second) / vlastneOpakovanie.intervalCount + 1);
                        break;
                    case WEEKLY:
                        long numberOfDaysBetween = calculateNumberOfDaysBetween(udalost_first, udalost_second);
                        int numberOfDaysSelectedInWeek = VlastneOpakovanie.calculateNumberOfDaysSelectedInWeek(udalost_first);
                        // With one selected weekday the day gap is divided by the interval in
                        // days. With several, whole weeks divided by the interval times the
                        // selected-day count are added to the selected days walked from the
                        // first's weekday to the day before the second. Example: Monday and
                        // Wednesday weekly, from a Monday to the Monday two weeks later: gap 13, 1
                        // week, 1 * 2 plus 2 from the walk gives 4.
                        if (numberOfDaysSelectedInWeek == 1) {
                            pocetOpakovaniNew = (int) (numberOfDaysBetween / (vlastneOpakovanie.intervalCount * 7) + 1);
                        } else {
                            int numberOfWeeks = (int) numberOfDaysBetween / 7;
                            int remainingDays = calculateNumberOfDaysSelectedBetweenDayInWeekBeginningAndDayInWeekEnd(udalost_first, udalost_second);
                            pocetOpakovaniNew = (numberOfWeeks / vlastneOpakovanie.intervalCount) * numberOfDaysSelectedInWeek + remainingDays;
                        }
                        break;
                    case MONTHLY:
                        // User-defined monthly and yearly divide the month or year difference by
                        // intervalCount, without the +1 of the day-based types: every 2 months
                        // from January to July gives 6 / 2 = 3, namely January, March and May.
                        pocetOpakovaniNew = ((udalost_second.rokOd * 12 + udalost_second.mesiacOd) - (udalost_first.rokOd * 12 + udalost_first.mesiacOd)) / vlastneOpakovanie.intervalCount;
                        break;
                    case YEARLY:
                        pocetOpakovaniNew = (udalost_second.rokOd - udalost_first.rokOd) / vlastneOpakovanie.intervalCount;
                        break;
                }
                break;
        }
        return pocetOpakovaniNew;
    }

    /**
     * Returns the day difference between the two start dates minus one, both taken at local
     * midnight: the 1st to the 8th gives (7 days - 2 hours) / 1 day, truncated to 6. For the same
     * date the negative two hours truncate to 0.
     */
    private long calculateNumberOfDaysBetween(Udalost udalost_from, Udalost udalost_to){
        GregorianCalendar calendar_from = new GregorianCalendar(udalost_from.rokOd, udalost_from.mesiacOd, udalost_from.denOd, 0, 0);
        GregorianCalendar calendar_to = new GregorianCalendar(udalost_to.rokOd, udalost_to.mesiacOd, udalost_to.denOd, 0, 0);
        calendar_to.add(Calendar.HOUR_OF_DAY, -2);
        return (calendar_to.getTimeInMillis() - calendar_from.getTimeInMillis()) / 86400000L;
    }

    /**
     * Counts selected weekdays in the partial week, walking from the first event's weekday to the
     * weekday of the day before udalost_second and wrapping from index 6 back to 0. When both
     * weekdays are the same only that one day is checked; from a Wednesday to a second on a Monday
     * the walk covers Wednesday to Sunday.
     */
    private int calculateNumberOfDaysSelectedBetweenDayInWeekBeginningAndDayInWeekEnd(Udalost udalost_first, Udalost udalost_second) {
        int dayInWeekBeginning = KalendarDataDniMesiace.convertCalendar_DAY_OF_WEEK_ToIndex(new GregorianCalendar(udalost_first.rokOd, udalost_first.mesiacOd, udalost_first.denOd, 0, 0).get(Calendar.DAY_OF_WEEK));
        Calendar calendarDayInWeekEnd = new GregorianCalendar(udalost_second.rokOd, udalost_second.mesiacOd, udalost_second.denOd, 0, 0);
        calendarDayInWeekEnd.add(Calendar.DAY_OF_MONTH, -1);
        int dayInWeekEnd = KalendarDataDniMesiace.convertCalendar_DAY_OF_WEEK_ToIndex(calendarDayInWeekEnd.get(Calendar.DAY_OF_WEEK));
        boolean[] selectedDaysOfWeek = udalost_first.vlastneOpakovanie.selectedDaysOfWeek;
        int numberOfDays = 0;
        int i = dayInWeekBeginning;
        while(true){
            if (selectedDaysOfWeek[i]) {
                numberOfDays++;
            }
            if (i == dayInWeekEnd){
                break;
            }
            i++;
            if (i > 6) {
                i = 0;
            }
        }
        return numberOfDays;
    }

    /**
     * Writes message at debug level only when LOGD is true; with LOGD a false constant, nothing is
     * logged.
     */
    private void log(String message) {
        if (LOGD) {
            Log.d(TAG, message);
        }
    }
}
