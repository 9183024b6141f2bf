/*
 * Decides whether the Pro features are unlocked, and maps stored preference strings to calendar,
 * widget and theme choices. isVersionPro first decrypts the subscription record kept under
 * KALENDAR_PRO in the default preferences and accepts it when its first '|'-separated field is
 * "1". Otherwise it falls back to a trial status kept in a separate preferences file, decrypts it
 * with DecryptUtils' public key and checks its end date against the clock. The style getters
 * consult isVersionPro, so Basic and Pro users can get different styles from the same stored
 * choices. Theme state lives in three keys: the active "calendar_style" read by
 * getApplicationTheme, and one last-selected value per edition that getCalendarStyle and
 * setProperBasicOrProApplicationThemeInSettings copy between.
 */
package sk.obdelio.app.kalendarpl.versionpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.utils.AppUtils;
import sk.obdelio.app.kalendarpl.versionpro.trial.DecryptUtils;
import sk.obdelio.app.kalendarpl.versionpro.utils.AESUtils;

public class ProUtils
{
    private final static String TAG = "ProUtils";

    /**
     * Preference key in the default preferences that holds the AES-encrypted subscription record;
     * an empty value means no subscription is stored.
     */
    public final static String KALENDAR_PRO = "kalendarPro";

    /**
     * Serves as both the name of its own preferences file and the key inside it, which keeps the
     * trial status apart from the default preferences.
     */
    public final static String KALENDAR_TRIAL = "KalendarTrialStatus";

    /**
     * Like the trial status, this name is both file name and key; the stored value is a yyyy-MM-dd
     * string.
     */
    public final static String KALENDAR_TRIAL_LAST_CONNECTION = "KalendarTrialLastConnection"; // Last connection to check the trial status

    public final static String KALENDAR_TRIAL_STATUS_VALID = "valid";

    public final static String KALENDAR_TRIAL_STATUS_EXPIRED = "expired";

    /**
     * Numeric style codes returned by getCalendarStyle and getDailyWidgetStyle; callers compare
     * against them, so the four values must stay distinct.
     */
    public final static int CALENDAR_STYLE_RETRO = 0;

    public final static int CALENDAR_STYLE_CLASSIC = 1;

    public final static int CALENDAR_STYLE_MODERN = 2;

    public final static int CALENDAR_STYLE_STANDARD = 3;

    /**
     * Day and month without leading zeros; expireAfterToday parses only this form, so formatDate
     * must produce it.
     */
    private final static String DATE_FORMAT_LOCAL = "d.M.yyyy";

    /**
     * Date form carried in the decrypted trial data and used for the stored last-connection day.
     */
    private final static String DATE_FORMAT_DB   = "yyyy-MM-dd";

    /**
     * Joins the app name and the Pro suffix with a single space.
     */
    public static String getVersionProTitle(Context context)
    {
        String versionProTitle = context.getResources().getString(R.string.app_name)
                               + " "
                               + context.getResources().getString(R.string.pro_suffix);
        return versionProTitle;
    }

    /**
     * A stored subscription wins: if the decrypted record's first '|' field is "1", the trial is
     * not consulted at all. For example "1|..." returns true at once, while "0|..." or an empty
     * record falls through to the trial check.
     */
    public static boolean isVersionPro(Context context)
    {
        String valueFromHash = loadSubscriptionData(context);
        if (!valueFromHash.isEmpty()) {
            String[] keyValues = valueFromHash.split("\\|");
            if (("1").equals(keyValues[0])) {
                return true;
            }
        }

        // Kalendar trial status from storage
        String versionProTrialStatus = readTrialStatusFromSharedPrefs(context);
        // With no trial status stored, neither a subscription nor a trial is active.
        if (versionProTrialStatus == null) {
            return false;
        } else {
            try {
                return isTrialActive(versionProTrialStatus);
            } catch (GeneralSecurityException | IOException | ParseException e) {
                removeTrialStatusFromSharedPrefs(context); // In case of exception, something is wrong with the status in SharedPreferences, so it will be removed.
                return false;
            }
        }
    }

    /**
     * Expects the decrypted text to hold ';'-separated fields, with the status word at index 2 and
     * the end date in yyyy-MM-dd at index 1. Fewer than three fields is thrown as a security
     * failure, which makes isVersionPro delete the stored status.
     */
    private static boolean isTrialActive(String trialStatus) throws IOException, GeneralSecurityException, ParseException
    {
        String data = DecryptUtils.decrypt(trialStatus, DecryptUtils.getPublicKey());
        String[] dataArray = data.split(";");

        if (dataArray.length < 3) {
            throw new GeneralSecurityException();
        }

        // A status of "expired", the same text as KALENDAR_TRIAL_STATUS_EXPIRED, ends the trial
        // whatever the date says.
        if ("expired".equals(dataArray[2])) {
            return false;
        }

        // The end date is reformatted to d.M.yyyy because expireAfterToday parses only that form;
        // a malformed date makes formatDate throw ParseException, which also removes the stored
        // status.
        if (!expireAfterToday(formatDate(dataArray[1]))) {
            return false;
        }

        return true;
    }

    /**
     * Week numbers are a Pro-only option: Basic always gets false, while Pro defaults to true
     * until the user turns it off.
     */
    public static boolean isWeekNumberingEnabled(Context context, boolean isPro)
    {
        if (isPro) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getBoolean("week_numbering", true);
        } else {
            return false;
        }
    }

    /**
     * Basic always shows vacations and has no way to hide them; Pro reads the user's switch, which
     * defaults to shown.
     */
    public static boolean isShowingOfVacationEnabled(Context context, boolean isPro)
    {
        if (isPro) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getBoolean("show_vacation", true);
        } else {
            return true;
        }
    }

    /**
     * Maps the last style chosen for the current edition to a style code. The Pro branch knows all
     * four names; the Basic branch recognises only "classic" and sends every other name, including
     * a missing one, to STANDARD.
     */
    public static int getCalendarStyle(Context context)
    {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (isVersionPro(context)) {
            String selectedTheme = prefs.getString("calendar_style_pro_last_selected", "standard");
            switch (selectedTheme) {
                case "retro":
                    return CALENDAR_STYLE_RETRO;
                case "classic":
                    return CALENDAR_STYLE_CLASSIC;
                case "modern":
                    return CALENDAR_STYLE_MODERN;
                case "standard":
                default:
                    return CALENDAR_STYLE_STANDARD;
            }
        } else {
            int calendarStyle = CALENDAR_STYLE_CLASSIC;
            String selectedTheme = prefs.getString("calendar_style_basic_last_selected", "standard");
            switch (selectedTheme) {
                case "classic":
                    calendarStyle = CALENDAR_STYLE_CLASSIC;
                    break;
                case "standard":
                default:
                    calendarStyle = CALENDAR_STYLE_STANDARD;
                    break;
            }
            // A read here also writes: the Basic last-selected name is copied into
            // "calendar_style", the key getApplicationTheme reads, so the activity theme follows
            // the Basic choice.
            AppUtils.savePreference(context, "calendar_style", selectedTheme);

            return calendarStyle;
        }
    }

    /**
     * Unknown or missing names fall back to the standard theme, so a corrupted preference still
     * yields a valid style resource.
     */
    public static int getApplicationTheme(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String selectedTheme = prefs.getString("calendar_style", "standard");
        switch (selectedTheme) {
            case "modern":
                return R.style.Theme_Obdelio_Modern;
            case "retro":
                return R.style.Theme_Obdelio_Retro;
            case "classic":
                return R.style.Theme_Obdelio;
            case "standard":
            default:
                return R.style.Theme_Obdelio_Standard;
        }
    }

    /**
     * Needs to run after the edition may have changed, for example after a purchase, and before
     * getApplicationTheme, so that "calendar_style" matches the edition in force.
     */
    public static void setProperBasicOrProApplicationThemeInSettings(Context context)
    {
        // Selects the proper theme for the current app version (Basic or Pro) from the corresponding field in SharedPreferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String basicThemeSelected = prefs.getString("calendar_style_basic_last_selected", null);

        String proThemeSelected = prefs.getString("calendar_style_pro_last_selected", null);

        if (isVersionPro(context)) {
            // It is Pro version, loading preference pro_last_selected
            if (proThemeSelected != null) {
                AppUtils.savePreference(context, "calendar_style", proThemeSelected);
            } else {
                // On the first use of Pro, the Pro last-selected slot is seeded from the Basic
                // choice and "calendar_style" is left as it is.
                AppUtils.savePreference(context, "calendar_style_pro_last_selected", basicThemeSelected);
            }
        } else {
            // It is Basic version, loading preference basic_last_selected
            String styleCurrentlySelectedInPreferences = prefs.getString("calendar_style", null);
            // A current style outside classic and standard, or no style at all, is replaced by the
            // Basic last selection; a valid one is remembered as the Basic last selection. This is
            // the step that drops a Pro-only style once Pro is no longer active.
            if (!isBasicCalendarStyle(styleCurrentlySelectedInPreferences)) {
                // Fix style, if something went wrong
                AppUtils.savePreference(context, "calendar_style", basicThemeSelected);
            } else {
                AppUtils.savePreference(context, "calendar_style_basic_last_selected", styleCurrentlySelectedInPreferences);
            }
        }
    }

    /**
     * Only these two names are available without Pro; null yields false.
     */
    private static boolean isBasicCalendarStyle(String style)
    {
        return "classic".equals(style) || "standard".equals(style);
    }

    public static int getDailyWidgetStyle(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String selectedStyle = prefs.getString("daily_widget_style", "classic");

        // "classic", or any choice without Pro, returns CLASSIC at once, so Pro-only widget styles
        // are ignored without a subscription or trial. Short-circuiting also skips the decryption
        // inside isVersionPro when the classic style is chosen.
        if ("classic".equals(selectedStyle) || !isVersionPro(context)) {
            return CALENDAR_STYLE_CLASSIC;
        }
        switch (selectedStyle) {
            case "retro":
                return CALENDAR_STYLE_RETRO;
            case "classic":
                return CALENDAR_STYLE_CLASSIC;
            case "modern":
                return CALENDAR_STYLE_MODERN;
            // "transparent" is the widget setting that maps to the STANDARD style code.
            case "transparent":
                return CALENDAR_STYLE_STANDARD;
            default:
                return CALENDAR_STYLE_CLASSIC;
        }
    }

    /**
     * An empty string is stored as it is, which clears the subscription; any other value is
     * encrypted first. If encryption throws, nothing is put, so apply() leaves the previously
     * stored value in place.
     */
    public static void saveSubscriptionData(String data, Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        if (!data.isEmpty()) {
            try {
                editor.putString(KALENDAR_PRO, AESUtils.encrypt(data, context));
            } catch (Exception en) {
                Log.e(TAG, "Save data failed " + en.getMessage());
            }
        } else {
            editor.putString(KALENDAR_PRO, data);
        }

        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // loadSubscriptionData call right after sees the new value.
        editor.apply();
    }

    /**
     * Returns the decrypted subscription record, or "" when none is stored or it cannot be read by
     * either scheme.
     */
    public static String loadSubscriptionData(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String prefsPro = prefs.getString(KALENDAR_PRO, "");

        String data = "";
        if (!prefsPro.isEmpty() && prefsPro != null) {
            try {
                data = AESUtils.decrypt(prefsPro, context);
            } catch (Exception enDec) {
                // Fall back to the old decryption method and save the data again with the current one
                try {
                    Log.w("ProUtils", "Old method decrypt " + enDec.getMessage());
                    data = AESUtils.decrypt(prefsPro, context, true);
                    saveSubscriptionData(data, context);
                } catch (Exception e) {
                    Log.e("ProUtils", "Load data failed " + e.getMessage());
                    // Data that neither scheme can read is wiped, so later loads return "" without
                    // trying to decrypt it again.
                    saveSubscriptionData("", context);
                    data = "";
                }
            }
        }
        return data;
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. The string is stored exactly as received, and isTrialActive
     * decrypts it on each check.
     */
    public static void writeTrialStatusToSharedPrefs(final String subscriptionData, Context context)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(KALENDAR_TRIAL, 0).edit();
        editor.putString(KALENDAR_TRIAL, subscriptionData);
        editor.apply();
    }

    public static String readTrialStatusFromSharedPrefs(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(KALENDAR_TRIAL, 0);
        return prefs.getString(KALENDAR_TRIAL, null);
    }

    /**
     * isVersionPro calls this when the stored status cannot be decrypted or parsed, so a bad value
     * is not retried on every check.
     */
    public static void removeTrialStatusFromSharedPrefs(Context context)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(KALENDAR_TRIAL, 0).edit();
        editor.remove(KALENDAR_TRIAL);
        editor.apply();
    }

    public static void writeTrialLastConnectionToSharedPrefs(final String lastConnection, Context context)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(KALENDAR_TRIAL_LAST_CONNECTION, 0).edit();
        editor.putString(KALENDAR_TRIAL_LAST_CONNECTION, lastConnection);
        editor.apply();
    }

    // Shared preferences used
    public static String readTrialLastConnectionFromSharedPrefs(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(KALENDAR_TRIAL_LAST_CONNECTION, 0);
        // If no connection is stored, 1970-01-01 is returned.
        return prefs.getString(KALENDAR_TRIAL_LAST_CONNECTION, "1970-01-01");
    }

    /**
     * Converts yyyy-MM-dd to d.M.yyyy, dropping leading zeros, so a day written 05 becomes 5. New
     * formatter instances on each call avoid sharing a SimpleDateFormat, which is not thread-safe.
     * Text not in yyyy-MM-dd form throws ParseException.
     */
    public static String formatDate(String sourceDate) throws ParseException
    {
        SimpleDateFormat dbFormat = new SimpleDateFormat(DATE_FORMAT_DB);
        Date formatedDbDate = dbFormat.parse(sourceDate);

        SimpleDateFormat localFormat = new SimpleDateFormat(DATE_FORMAT_LOCAL);
        return localFormat.format(formatedDbDate);
    }

    /**
     * The parsed date is midnight at the start of endDate in the default time zone, so the result
     * is true only before that day begins; on the end date itself it is already false. Unparseable
     * input counts as expired.
     */
    public static Boolean expireAfterToday(String endDate)
    {

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_LOCAL);
        Date currentDate = new Date();
        Date expireDate;

        try {
            expireDate = sdf.parse(endDate);
            if (expireDate.after(currentDate)) {
                return true;
            } else {
                return false;
            }
        } catch (ParseException e) {
            return false;
        }
    }

    public static Boolean isTrialServerConnectionNeeded(Context context)
    {
        String lastConnection = readTrialLastConnectionFromSharedPrefs(context);

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_DB);
        Date currentDate = new Date();
        String today = sdf.format(currentDate);

        return ( today.equals(lastConnection) ? true : false );
    }

    /**
     * Gives the current day as yyyy-MM-dd in the default time zone, the same form as the stored
     * last-connection value and its default.
     */
    public static String getToday()
    {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_DB);
        Date currentDate = new Date();
        String today = sdf.format(currentDate);

        return today;

    }
}
