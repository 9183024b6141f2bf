package sk.obdelio.app.kalendarpl.exportimport;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAmount;
import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Trigger;

import sk.obdelio.app.kalendarpl.db.KalendarDBHelper;
import sk.obdelio.app.kalendarpl.utils.AppUtils;

public class CalendarICSImportExport {
    public static final String FILE_NAME = "export.ics";
    public static String[] EVENTS_PROJECTION = new String[] {
            "_id",
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.DURATION,
            CalendarContract.Events.RRULE};

    private final int MAX_LENGTH = 75;
    ContentResolver cr;
    Context context;
    Uri warmUpCalendarUri;
    HashSet<Long> calendarIds;
    KalendarDBHelper dbHelper;

    public CalendarICSImportExport(Context context) {
        this.context = context;
        this.cr = context.getContentResolver();
        this.dbHelper = new KalendarDBHelper(context);

        calendarIds = dbHelper.getCalendarIds();

        ZoneId zone = ZoneId.of("GMT");

        LocalDate start = LocalDate.of(2021, 1, 1);  // jan 2021
        LocalDate end = LocalDate.of(2028, 1, 1);

        long startMillis = start.atStartOfDay(zone).toInstant().toEpochMilli();
        long endMillis   = end.atStartOfDay(zone).toInstant().toEpochMilli();

        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, startMillis);
        ContentUris.appendId(builder, endMillis);
        warmUpCalendarUri = builder.build();
    }

    public File exportCalendarToICS() throws Exception {
        Cursor cursor = getCalendarCursor();
        File file = new File(context.getFilesDir(), FILE_NAME);
        FileWriter writer = null;

        try {
            writer = new FileWriter(file);
            // Start the iCalendar file content
            writer.write("BEGIN:VCALENDAR\r\n");
            writer.write("VERSION:2.0\r\n");
            writer.write("PRODID:-//Obdelio//Calendar//EN\r\n");

            // Iterate over the cursor and write each event
            while (cursor.moveToNext()) {
                String title = getColumnStringValue(cursor, CalendarContract.Events.TITLE);
                long eventId = getColumnLongValue(cursor, "_id");
                boolean allDay = (1 == getColumnIntValue(cursor, CalendarContract.Events.ALL_DAY));
                long dtStart = getColumnLongValue(cursor, CalendarContract.Events.DTSTART);
                long dtEnd = getColumnLongValue(cursor, CalendarContract.Events.DTEND);
                String duration = getColumnStringValue(cursor, CalendarContract.Events.DURATION);
                String rrule = getColumnStringValue(cursor, CalendarContract.Events.RRULE);
                String description = getColumnStringValue(cursor, CalendarContract.Events.DESCRIPTION);

                String uid = "CalDav-1-" + eventId;

                writer.write("BEGIN:VEVENT\r\n");
                writer.write("UID:" + uid + "\r\n");

                if (title != null && !title.isEmpty()) {
                    writer.write("SUMMARY:" + foldICalLine(title) + "\r\n");
                }

                // Current timestamp of the export file
                String dtstamp = formatDateTime(System.currentTimeMillis(), false);  // Current date-time
                writer.write("DTSTAMP:" + dtstamp + "\r\n");

                // Format and write start date-time
                if (dtStart != -1) {
                    String startTime = formatDateTime(dtStart, allDay);
                    if (allDay) {
                        writer.write("DTSTART;VALUE=DATE:" + startTime + "\r\n");
                    } else {
                        writer.write("DTSTART:" + startTime + "\r\n");
                    }
                }

                // Format and write end date-time
                if (dtEnd != -1 && dtEnd >= dtStart) { // Skip end times before the start
                    String endTime = formatDateTime(dtEnd, allDay);
                    if (allDay) {
                        writer.write("DTEND;VALUE=DATE:" + endTime + "\r\n");
                    } else {
                        writer.write("DTEND:" + endTime + "\r\n");
                    }
                }

                // Write DURATION if available
                if (duration != null && !duration.isEmpty()) {
                    writer.write("DURATION:" + fixDuration(duration) + "\r\n");
                }

                if (rrule != null && !rrule.isEmpty()) {
                    writer.write("RRULE:" + rrule + "\r\n");
                }

                // Write DESCRIPTION if available
                if (description != null && !description.isEmpty()) {
                    writer.write("DESCRIPTION:" + foldICalLine(description) + "\r\n");
                }

                writer.write(getEventReminders(eventId));

                // End of the event
                writer.write("END:VEVENT\r\n");
            }

            writer.write("END:VCALENDAR");
            writer.close();

            return file;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (writer != null) {
                writer.close();
            }
        }
    }

    private String getColumnStringValue(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        return columnIndex != -1 ? cursor.getString(columnIndex) : "";
    }

    private long getColumnLongValue(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        return columnIndex != -1 ? cursor.getLong(columnIndex) : -1L;
    }

    private int getColumnIntValue(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        return columnIndex != -1 ? cursor.getInt(columnIndex) : 0;
    }

    private Cursor getCalendarCursor() {
        if (!AppUtils.isCalendarAccessGranted(context)) {
            return null;
        }
        String selection = CalendarContract.Events.CALENDAR_ID
                + " = " + (calendarIds.toArray(new Long[0]))[0] + "  AND "
                + CalendarContract.Events.DELETED + " != "
                + " 1";

        return cr.query(
                        CalendarContract.Events.CONTENT_URI,
                        EVENTS_PROJECTION,
                selection,
                        null,
                        CalendarContract.Events.DTSTART);
    }

    private String fixDuration(String duration) {
        if (duration.matches("^P\\d+S$")) {
            return duration.replaceFirst("^P", "PT");
        }
        return duration;
    }

    private String foldICalLine(String rawContent) {
        if (rawContent == null) {
            return null;
        }

        rawContent = escapeText(rawContent);
        StringBuilder result = new StringBuilder();
        int rawContentSize = rawContent.length();
        int startIndex = 0;

        while (startIndex < rawContentSize) {
            int endIndex = startIndex + MAX_LENGTH;
            if (endIndex > rawContentSize) {
                endIndex = rawContentSize;
            }

            if (startIndex > 0) {
                result.append("\r\n ");
            }

            result.append(rawContent, startIndex, endIndex);
            startIndex = endIndex;
        }

        return result.toString();
    }

    private String formatDateTime(long timeInMillis, boolean isAllDay) {
        SimpleDateFormat sdf;
        if (isAllDay) {
            // Date-only format for all-day events, which are stored at UTC midnight
            sdf = new SimpleDateFormat("yyyyMMdd");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            // UTC date-time format
            sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return sdf.format(new Date(timeInMillis));
    }

    private String escapeText(String text) {
        return text.replace("\\", "\\\\")
                .replace(";", "\\;")
                .replace(",", "\\,")
                .replace("\n", "\\n");
    }

    private String getEventReminders(long eventId) {
        Uri remindersUri = CalendarContract.Reminders.CONTENT_URI;
        String[] remindersProjection = new String[]{CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.METHOD};
        String remindersSelection = CalendarContract.Reminders.EVENT_ID + " = ?";
        String[] remindersSelectionArgs = new String[]{Long.toString(eventId)};

        Cursor remindersCursor = cr.query(remindersUri, remindersProjection, remindersSelection, remindersSelectionArgs, null);
        StringBuilder alarms = new StringBuilder();

        while (remindersCursor != null && remindersCursor.moveToNext()) {
            int minutes = remindersCursor.getInt(0);
            int method = remindersCursor.getInt(1);
            String action = mapMethodToAction(method);
            // Create a VALARM block with dynamic ACTION and TRIGGER based on minutes
            String valarm = createValarm(minutes, action);
            alarms.append(valarm);
        }

        if (remindersCursor != null) {
            remindersCursor.close();
        }

        return alarms.toString();
    }

    private String createValarm(int minutes, String action) {
        StringBuilder alarm = new StringBuilder();
        alarm.append("BEGIN:VALARM\r\n");
        alarm.append("ACTION:").append(action).append("\r\n");
        alarm.append("DESCRIPTION:Reminder\r\n");

        if (minutes < 0) {
            alarm.append("TRIGGER:PT").append(Math.abs(minutes)).append("M\r\n");
        } else {
            alarm.append("TRIGGER:-PT").append(minutes).append("M\r\n");
        }

        alarm.append("END:VALARM\r\n");
        return alarm.toString();
    }

    private ComponentList<VAlarm> createVAlarms(String alarms) {
        ComponentList<VAlarm> valarms = new ComponentList<>();
        try {
            String str = "BEGIN:VCALENDAR\r\n" + alarms + "END:VCALENDAR\r\n";
            CalendarBuilder builder = new CalendarBuilder();
            Calendar cal = builder.build(new StringReader(str));

            List<? extends Component> comps = cal.getComponents();
            for (Component c : comps) {
                if (c instanceof VAlarm) {
                    valarms.add((VAlarm) c);
                }
            }
        } catch (Exception ignored) { }
        return valarms;
    }

    private String mapMethodToAction(int method) {
        switch (method) {
            case CalendarContract.Reminders.METHOD_ALERT:
                return "DISPLAY";
            case CalendarContract.Reminders.METHOD_EMAIL:
            case CalendarContract.Reminders.METHOD_SMS:
                return "EMAIL";
            default:
                return "DISPLAY";
        }
    }

    private int mapActionToMethod(VAlarm action) {
        String actionStr = "";
        if (action.getAction() != null) {
            actionStr = action.getAction().getValue();
        }
        if ("EMAIL".equalsIgnoreCase(actionStr)) {
            return CalendarContract.Reminders.METHOD_EMAIL;
        } else if ("AUDIO".equalsIgnoreCase(actionStr) || "DISPLAY".equalsIgnoreCase(actionStr)) {
            return CalendarContract.Reminders.METHOD_ALERT;
        } else {
            return CalendarContract.Reminders.METHOD_ALERT;
        }
    }

    public List<VEvent> parseEventsFromIcsFile(InputStream inputStream) throws Exception {
        List<VEvent> events = new ArrayList<>();
        CalendarBuilder builder = new CalendarBuilder();

        Calendar calendar = builder.build(inputStream);
        List<? extends Component> components = calendar.getComponents();

        for (Component c : components) {
            if (c instanceof VEvent) {
                VEvent event = (VEvent) c;
                events.add(event);
            }
        }
        return events;
    }

    public List<VEvent> eventsWithoutDuplicates(List<VEvent> events) {
        List<VEvent> nonDuplicates = new ArrayList<>();
        for (VEvent event : events) {
            if (!eventExists(event)) {
                nonDuplicates.add(event);
            }
        }
        return nonDuplicates;
    }

    public void warmupRecurringInstances(List<Long> eventIds, Date earliestEventDate) {
        if (!AppUtils.isCalendarAccessGranted(context) ||
                eventIds == null || eventIds.isEmpty()) return;

        Log.d("ICSImport", "Earliest date: " + earliestEventDate.toString());
        ZoneId zone = ZoneId.of("GMT");

        LocalDate start = LocalDate.of(
                earliestEventDate.toInstant()
                        .atZone(ZoneOffset.UTC)
                        .getYear(),
                1, 1);  // january of the earliest event's year
        LocalDate end = LocalDate.of(2028, 1, 1);

        long startMillis = start.atStartOfDay(zone).toInstant().toEpochMilli();
        long endMillis   = end.atStartOfDay(zone).toInstant().toEpochMilli();

        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, startMillis);
        ContentUris.appendId(builder, endMillis);
        Uri instancesUri = builder.build();

        String[] projection = new String[] {
                CalendarContract.Instances._ID // any column
        };

        // Query the ids in chunks
        final int CHUNK = 250;
        for (int i = 0; i < eventIds.size(); i += CHUNK) {
            List<Long> idsChunk = eventIds.subList(i, Math.min(i + CHUNK, eventIds.size()));

            String selection = CalendarContract.Instances.EVENT_ID + " IN (" +
                    makePlaceholders(idsChunk.size()) + ")";

            String[] selectionArgs = toStringArray(idsChunk);

            // Only iterating is needed; the rows are not read
            try (Cursor cursor = cr.query(instancesUri, projection, selection, selectionArgs, null)) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // noop
                    }
                }
            }
        }
    }

    private static String makePlaceholders(int n) {
        StringBuilder sb = new StringBuilder(n * 2 - 1);
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }

    private static String[] toStringArray(List<Long> list) {
        String[] arr = new String[list.size()];
        for (int i = 0; i < list.size(); i++) arr[i] = String.valueOf(list.get(i));
        return arr;
    }

    public Long addEventToCalendar(VEvent event) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, (calendarIds.toArray(new Long[0]))[0]);

        if (event.getSummary() != null) {
            values.put(CalendarContract.Events.TITLE, event.getSummary().getValue());
        } else {
            values.put(CalendarContract.Events.TITLE, "");
        }

        if (event.getDescription() != null) {
            values.put(CalendarContract.Events.DESCRIPTION, event.getDescription().getValue());
        }

        values.put(CalendarContract.Events.DTSTART, event.getStartDate().getDate().getTime());

        if (event.getDuration() != null) {
            values.put(CalendarContract.Events.DURATION, event.getDuration().getValue());
        } else if (event.getEndDate() != null){
            values.put(CalendarContract.Events.DTEND, event.getEndDate().getDate().getTime());
        }

        TimeZone timeZone;
        if (event.getStartDate().getTimeZone() != null) {
            timeZone = event.getStartDate().getTimeZone();
        } else {
            timeZone = TimeZone.getTimeZone("GMT");
        }

        if (isDate(event.getStartDate().getValue())) {
            // all-day events don't have a time/timezone and must be stored with UTC
            timeZone = TimeZone.getTimeZone("UTC");
            values.put(CalendarContract.Events.ALL_DAY, 1);
        }
        values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());

        if (event.getProperty(Property.RRULE) != null) {
            values.put(CalendarContract.Events.RRULE, event.getProperty(Property.RRULE).getValue());
        }

        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
        // get the event ID that is the last element in the Uri
        Long eventID = null;

        if (uri == null) {
            Log.e("ICSImport", "addEventToCalendar - insert failed");
        } else {
            eventID = Long.parseLong(uri.getLastPathSegment());
        }

        List<VAlarm> alarms = extractAlarms(event);
        for (VAlarm alarm : alarms) {
            long minutes = convertTriggerToMinutes(alarm.getTrigger());
            ContentValues reminder = new ContentValues();
            reminder.put(CalendarContract.Reminders.EVENT_ID, eventID);
            reminder.put(CalendarContract.Reminders.MINUTES, minutes);
            reminder.put(CalendarContract.Reminders.METHOD, mapActionToMethod(alarm));
            cr.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
        }

        return eventID;
    }

    public boolean eventExists(VEvent event) {
        if (!AppUtils.isCalendarAccessGranted(context)) {
            return false;
        }
        int allDayInt = (isDate(event.getStartDate().getValue()) ? 1 : 0);
        long dtstart = event.getStartDate().getDate().getTime();

        String selection = CalendarContract.Events.CALENDAR_ID
                + " = " + (calendarIds.toArray(new Long[0]))[0]
                + " AND " + CalendarContract.Events.TITLE + " = ?"
                + " AND " + CalendarContract.Events.ALL_DAY + " = " + allDayInt
                + " AND " + CalendarContract.Events.DTSTART + " = " + dtstart;
        String[] selectionArgs;
        if (event.getSummary() == null) {
            selectionArgs = new String[] {""};
            Log.w("ICSImport", "eventExists() - event has no summary " + event.toString());
        } else {
            selectionArgs = new String[] { event.getSummary().getValue() };
        }

        Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI,
                EVENTS_PROJECTION, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long dtend = getColumnLongValue(cursor, CalendarContract.Events.DTEND);
                String duration = getColumnStringValue(cursor, CalendarContract.Events.DURATION);
                String rrule = getColumnStringValue(cursor, CalendarContract.Events.RRULE);
                String description = getColumnStringValue(cursor, CalendarContract.Events.DESCRIPTION);
                long eventId = getColumnLongValue(cursor, "_id");

                long eventDtend;
                if (event.getEndDate() != null) {
                    eventDtend = event.getEndDate().getDate().getTime();
                } else {
                    eventDtend = -1L;
                }

                String eventRrule = null;
                if (event.getProperty(Property.RRULE) != null) {
                    eventRrule = event.getProperty(Property.RRULE).getValue();
                }

                String eventDescription = null;
                if (event.getDescription() != null) {
                    eventDescription = event.getDescription().getValue();
                }

                String eventDuration = null;
                if (event.getDuration() != null) {
                    eventDuration = event.getDuration().getValue();
                }

                if (eventDuration != null) {
                    eventDtend = 0L;
                }

                if (dtend == eventDtend &&
                        compareRrules(rrule, eventRrule) &&
                        compareFields(description, eventDescription) &&
                        compareDuration(duration, eventDuration)) {

                    String reminders = getEventReminders(eventId);
                    ComponentList<VAlarm> eventReminders = createVAlarms(reminders);
                    ComponentList<VAlarm> importedReminders = event.getAlarms();
                    if (eventReminders.size() != importedReminders.size()) {
                        continue;
                    }

                    List<VAlarm> imports = new ArrayList<>(importedReminders); // mutable copy
                    boolean allMatched = true;
                    for (VAlarm eventAlarm : eventReminders) {
                        boolean matched = false;

                        for (int i = 0; i < imports.size(); i++) {
                            VAlarm importAlarm = imports.get(i);

                            boolean sameTrigger =
                                    eventAlarm.getTrigger().equals(importAlarm.getTrigger())
                                            || triggersEquivalent(eventAlarm.getTrigger(), importAlarm.getTrigger());

                            boolean sameAction = equivalentIcsActions(importAlarm.getAction(), eventAlarm.getAction());

                            if (sameTrigger && sameAction) {
                                imports.remove(i); // consume to avoid reuse
                                matched = true;
                                break;
                            }
                        }

                        if (!matched) {
                            allMatched = false;
                            break;
                        }
                    }
                    if (allMatched) {
                        cursor.close();
                        return true;
                    }
                }
            }
            cursor.close();
        }
        return false;
    }

    private boolean compareFields(String first, String second) {
        if (first != null && first.isEmpty()) {
            first = null;
        }
        if (second != null && second.isEmpty()) {
            second = null;
        }
        return Objects.equals(first, second);
    }

    private boolean compareRrules(String a, String b) {
        if (!compareFields(a, b)) {
            try {
                if (a == null) {
                    return false;
                }
                RRule aRRule = new RRule(a);
                if (b == null) {
                    return false;
                }
                RRule bRRule = new RRule(b);
                return aRRule.equals(bRRule);
            } catch (ParseException e) {
                return false;
            }
        }
        return true;
    }

    private boolean compareDuration(String a, String b) {
        if (!compareFields(a, b)) {
            if (a == null) {
                return false;
            }
            if (b == null) {
                return false;
            }
            Duration aDur = new Duration();
            aDur.setValue(fixDuration(a));
            Duration bDur = new Duration();
            bDur.setValue(b);
            return aDur.equals(bDur);
        }
        return true;
    }

    private boolean triggersEquivalent(Trigger a, Trigger b) {
        TemporalAmount da = a.getDuration();
        TemporalAmount db = b.getDuration();
        if (da != null && db != null) {
            java.time.Duration dda = toExactDuration(da);
            java.time.Duration ddb = toExactDuration(db);
            return dda.equals(ddb);
        }
        return a.equals(b);
    }

    public static boolean isDate(String isoDate) {
        if (isoDate == null) return false;
        if (isoDate.length() != 8) return false;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            sdf.setLenient(false);
            sdf.parse(isoDate);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    private long convertTriggerToMinutes(Trigger trigger) {
        long totalMinutes = 0;

        TemporalAmount ta = trigger.getDuration();
        if (ta == null) {
            return totalMinutes;
        }
        java.time.Duration dur = toExactDuration(ta);
        totalMinutes = dur.toMinutes();

        return -totalMinutes;
    }

    private java.time.Duration toExactDuration(TemporalAmount ta) {
        TemporalUnit unit = null;
        for (TemporalUnit u : ta.getUnits()) {
            if (ta.get(u) != 0) {
                unit = u;
                break;
            }
        }

        if (unit == null) {
            return java.time.Duration.ZERO;
        }

        java.time.Duration result = java.time.Duration.ZERO;
        for (TemporalUnit u : ta.getUnits()) {
            long amount = ta.get(u);
            if (amount == 0) {
                continue;
            }

            if (u == ChronoUnit.NANOS) {
                result = result.plusNanos(amount);
            } else if (u == ChronoUnit.MILLIS) {
                result = result.plusMillis(amount);
            } else if (u == ChronoUnit.SECONDS) {
                result = result.plusSeconds(amount);
            } else if (u == ChronoUnit.MINUTES) {
                result = result.plusMinutes(amount);
            } else if (u == ChronoUnit.HOURS) {
                result = result.plusHours(amount);
            } else if (u == ChronoUnit.DAYS) {
                result = result.plusDays(amount);
            } else if (u == ChronoUnit.WEEKS) {
                result = result.plusDays(Math.multiplyExact(amount, 7)); // convert weeks to days
            } else {
                // MONTHS / YEARS have no exact length and are not supported
                Log.e("CalendarICSImport", "Not supported chronounit");
                return java.time.Duration.ZERO;
            }
        }
        return result;

    }

    private List<VAlarm> extractAlarms(VEvent event) {
        List<VAlarm> alarms = new ArrayList<>();

        ComponentList<VAlarm> valarms = event.getAlarms();
        for (VAlarm valarmObj : valarms) {
            if (valarmObj != null) {
                alarms.add(valarmObj);
            }
        }
        return alarms;
    }

    private long parseTriggerValue(String triggerValue) {
        Pattern p = Pattern.compile("^(-?)P(?:(\\d+)D)?T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?$");
        Matcher m = p.matcher(triggerValue);
        if (m.find()) {
            String sign = m.group(1);
            String days = m.group(2);
            String hours = m.group(3);
            String minutes = m.group(4);
            String seconds = m.group(5);

            // Parse values
            long totalMinutes = 0;
            if (days != null) totalMinutes += Long.parseLong(days) * 24 * 60;
            if (hours != null) totalMinutes += Long.parseLong(hours) * 60;
            if (minutes != null) totalMinutes += Long.parseLong(minutes);
            if (seconds != null) totalMinutes += Long.parseLong(seconds) / 60;

            // Apply sign
            if ("-".equals(sign)) {
                return totalMinutes;
            } else {
                return -totalMinutes;
            }
        }
        return 0;
    }

    private boolean equivalentIcsActions(Action actDb, Action actImp) {
        String a = normalizeIcsAction(actDb != null ? actDb.getValue() : "");
        String b = normalizeIcsAction(actImp != null ? actImp.getValue() : "");
        if (a.equals(b)) {
            return true;
        }

        return isAlertLike(a) && isAlertLike(b);
    }

    private boolean isAlertLike(String action) {
        return "DISPLAY".equals(action) || "AUDIO".equals(action);
    }

    private String normalizeIcsAction(String s) {
        if (s == null || s.isBlank()) {
            return "DISPLAY";
        }

        if ("PROCEDURE".equals(s.toUpperCase(Locale.ROOT))) {
            return "DISPLAY";
        }
        return s.toUpperCase(Locale.ROOT);
    }
}
