package sk.obdelio.app.kalendarpl.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

import sk.obdelio.app.kalendarpl.utils.AppUtils;

/**
 * Constants and helpers for notifications concerning events,
 * birthdays and namedays.
 */
public class NotificationHelper {

    /**
     * Marks a time field that holds no time.
     */
    public final static long NO_TIME = -1;

    public static final int EVENT_REQUEST_CODE = 1001;
    public static final int BIRTHDAY_NAMEDAY_REQUEST_CODE = 2001;
    public static final int DST_REQUEST_CODE = 3001;
    public static final int EQUINOX_SOLSTICE_REQUEST_CODE = 4001;

    // notifications will be uniquely identified by specified ID: either it
    // will appear in panel because it was posted or disappear because it
    // was cancelled with this particular ID
    public static final int BIRTHDAY_NAMEDAY_NOTIFICATION_ID = 1;
    public static final int UDALOST_NOTIFICATION_ID = 2;
    public static final int OTHER_NOTIFICATION_ID = 3;

    // passed in to PendingIntent as RequestCode
    public static final int BIRTHDAY_NAMEDAY_DELETE_PENDING_INTENT_REQUEST_CODE = 101;
    public static final int UDALOST_PENDING_INTENT_REQUEST_CODE = 2;
    public static final int DST_PENDING_INTENT_REQUEST_CODE = 301;

    public final static String BIRTHDAY_NAMEDAY_NOTIFICATION_LAST_CLICKED_OR_DELETED = "notification_last_clicked_or_deleted";
    public final static String UDALOST_NOTIFICATION_LAST_CLICKED_OR_DELETED = "udalost_notification_last_clicked_or_deleted";
    public final static String OTHER_NOTIFICATION_LAST_SHOWN = "other_notification_last_shown";

    /**
     * Saves the current date as the date when the birthday/nameday notification was last clicked or deleted.
     */
    public static void saveBirthdayNamedayNotificationLastClickedOrDeletedDate(Context context, boolean isDeleteIntent) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showBirthdays = sharedPref.getBoolean("narodeniny_notifications", true);
        boolean showNamedays = sharedPref.getBoolean("meniny_notifications", true);
        if (!isDeleteIntent && !showBirthdays && !showNamedays) {
            return;
        }
        int now = AppUtils.calendarToInt(Calendar.getInstance());

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(BIRTHDAY_NAMEDAY_NOTIFICATION_LAST_CLICKED_OR_DELETED, now);
        // commit writes before returning, so a reader straight after sees the new date, unlike
        // apply.
        editor.commit();    // written synchronously
    }

    // Saves the current date as the date when the other notification (e.g. summer time) was last shown.
    public static void saveOtherNotificationLastShown(Context context, boolean showDST) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean yesShowDST = sharedPref.getBoolean("summer_time", true);
        if (!showDST && !yesShowDST) {
            return;
        }
        int now = AppUtils.calendarToInt(Calendar.getInstance());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(OTHER_NOTIFICATION_LAST_SHOWN, now);
        editor.commit();
    }
}
