/*
 * Gathers today's data for a widget refresh and passes it to
 * SimpleCalendarWidgetCommon.updateAllWidgets. Both the job service and the broadcast receiver
 * call prepareDataAndInitiateWidgetUpdate. The update type decides which lookups run, and any part
 * not looked up is passed as null. Today's names come from KalendarData and events from the
 * calendar database. The birthday-or-nameday flag comes either from a count carried by the caller
 * or from a contacts query.
 */
package sk.obdelio.app.kalendarpl.widget;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import sk.obdelio.app.kalendarpl.data.DenMesiacRok;
import sk.obdelio.app.kalendarpl.data.KalendarData;
import sk.obdelio.app.kalendarpl.data.Udalost;
import sk.obdelio.app.kalendarpl.db.CursorLoaderBirthdaysNamedays;
import sk.obdelio.app.kalendarpl.db.KalendarDBHelper;
import sk.obdelio.app.kalendarpl.utils.AppUtils;

public class WidgetUpdateExecutor {
    static final String INTENT_EXTRAS_UPDATE_TYPE = "intentExtrasUpdateType";
    static final String INTENT_EXTRAS_NAMEDAY_BIRTHDAY_COUNT = "intentExtrasNamedayBirthdayCount";
    static final String INTENT_EXTRAS_DELAY = "intentExtrasDelay";
    /**
     * Sentinel meaning the caller carried no count, so the flag must come from a contacts query.
     */
    static final int NAMEDAY_BIRTHDAY_COUNT_NOT_AVAILABLE = -1;

    /**
     * Keys read from both the job's extras bundle and the receiver's intent; WidgetUpdater writes
     * them on both paths.
     */
    static final String JOB_EXTRAS_UPDATE_TYPE = "jobExtrasUpdateType";
    static final String JOB_EXTRAS_NAMEDAY_BIRTHDAY_COUNT = "jobExtrasNamedayBirthdayCount";

    public static void prepareDataAndInitiateWidgetUpdate(Context context, int updateType, int namedayBirthdayCount) {

        DenMesiacRok today = AppUtils.getToday();

        String meninySviatok = KalendarData.getMeniny(today);
        ArrayList<String> menoSviatkuPreDialog = new ArrayList<String>(0);
        // Splits today's comma-separated names into trimmed entries, and a blank string leaves the
        // list empty. For example, "Anna, Eva" gives two entries, and the small widget then picks
        // its two-name layout.
        if (meninySviatok.trim().length() != 0) {
            String[] meninySviatokSplit = meninySviatok.split(",");
            for (int i = 0; i < meninySviatokSplit.length; i++) {
                menoSviatkuPreDialog.add(meninySviatokSplit[i].trim());
            }
        }

        // Left null for nameday reminder and automatic updates, because events are not looked up
        // for them.
        Integer eventNotificationType = null;
        if (updateType == WidgetConstants.WIDGET_UPDATE_TYPE_FULL_UPDATE || updateType == WidgetConstants.WIDGET_UPDATE_TYPE_EVENT_REMINDER_UPDATE) {
            eventNotificationType = WidgetUpdateExecutor.getEventNotificationType(context, today);
        }

        // Left null for event reminder and automatic updates, because contacts and counts are not
        // consulted for them.
        Integer hasBirthdayOrNameday = null;
        if (updateType == WidgetConstants.WIDGET_UPDATE_TYPE_FULL_UPDATE || updateType == WidgetConstants.WIDGET_UPDATE_TYPE_NAMEDAY_REMINDER_UPDATE) {
            if (namedayBirthdayCount == NAMEDAY_BIRTHDAY_COUNT_NOT_AVAILABLE) {
                // count not passed in, look it up from contacts
                hasBirthdayOrNameday = hasNamedayOrBirthday(context, today);
            }else{
                // A carried count of 0 maps to FALSE, and any positive count, such as the 1
                // WidgetUpdater stores for true, maps to TRUE.
                hasBirthdayOrNameday = namedayBirthdayCount > 0 ? WidgetConstants.WIDGET_HAS_BIRTHDAY_OR_NAMEDAY_TRUE  : WidgetConstants.WIDGET_HAS_BIRTHDAY_OR_NAMEDAY_FALSE;
            }
        }

        SimpleCalendarWidgetCommon.updateAllWidgets(context, updateType, today, menoSviatkuPreDialog,
                eventNotificationType, hasBirthdayOrNameday);

    }

    /**
     * Classifies today's event instances by their all-day flag. An empty list gives NO_EVENT, only
     * timed events give TIME_EVENT, and only all-day events give ALL_DAY_EVENT. One timed plus one
     * all-day event gives BOTH_EVENTS.
     */
    private static int getEventNotificationType(Context context, DenMesiacRok denMesiacRok){

        boolean hasTimeEvents = false;
        boolean hasAllDayEvents = false;
        KalendarDBHelper kalendarDBHelper = new KalendarDBHelper(context);
        ArrayList<Udalost> udalosti = kalendarDBHelper.readInstance(denMesiacRok);
        if (udalosti.size() != 0) {
            for (Udalost udalost : udalosti) {
                if (udalost.celyDen == false) {
                    hasTimeEvents = true;
                } else {
                    hasAllDayEvents = true;
                }
            }
            if (hasTimeEvents && hasAllDayEvents) {
                return WidgetConstants.WIDGET_EVENT_TYPE_BOTH_EVENTS;
            } else {
                if (hasTimeEvents) {
                    return WidgetConstants.WIDGET_EVENT_TYPE_TIME_EVENT;
                } else {
                    return WidgetConstants.WIDGET_EVENT_TYPE_ALL_DAY_EVENT;
                }
            }
        }
        return WidgetConstants.WIDGET_EVENT_TYPE_NO_EVENT;
    }

    /**
     * Returns FALSE when contacts access is not granted or the cursor is null. Otherwise it
     * returns TRUE when birthdays plus namedays exceed zero, for example 0 birthdays and 2
     * namedays.
     */
    private static int hasNamedayOrBirthday(Context context, DenMesiacRok dnesnyKalendar){
        int hasBirthdayOrNameday = WidgetConstants.WIDGET_HAS_BIRTHDAY_OR_NAMEDAY_FALSE;

        if (AppUtils.isContactsAccessGranted(context)) {
            CursorLoaderBirthdaysNamedays.NamedayBirthdayCursorAndCounts namedayBirthdayCursorAndCounts = CursorLoaderBirthdaysNamedays.getNamedayBirthdayCursorAndCount(context, true, true);
            Cursor cursor = namedayBirthdayCursorAndCounts.getCursor();
            if (cursor != null) {
                int count = namedayBirthdayCursorAndCounts.getBirthdayCount() + namedayBirthdayCursorAndCounts.getNamedayCount();
                if (count > 0) {
                    hasBirthdayOrNameday = WidgetConstants.WIDGET_HAS_BIRTHDAY_OR_NAMEDAY_TRUE;
                }
                // The cursor is needed only for the counts, so it is closed once they are read.
                cursor.close();
            }
        }
        return hasBirthdayOrNameday;
    }
}
