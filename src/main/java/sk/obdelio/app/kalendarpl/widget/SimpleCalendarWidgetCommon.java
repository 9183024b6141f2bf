/*
 * Draws the shared home-screen date widget for two provider subclasses: the day of week, the
 * month, a bitmap of the day number with an event marker, up to three names, and a two-state
 * marker icon. initiateWidgetUpdate broadcasts APPWIDGET_UPDATE intents to each subclass, and the
 * date, event state and style travel as extras. onReceive sends those intents to doUpdate, which
 * builds one RemoteViews and applies it to every widget id, either fully or partially. The style
 * is stored in default SharedPreferences on each full update and read back by automatic updates,
 * so the two stay consistent. Subclasses supply layouts, thresholds, sizes and paddings.
 */
package sk.obdelio.app.kalendarpl.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

import sk.obdelio.app.kalendarpl.MainActivity;
import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.data.DenMesiacRok;
import sk.obdelio.app.kalendarpl.data.KalendarData;
import sk.obdelio.app.kalendarpl.data.KalendarDataDniMesiace;
import sk.obdelio.app.kalendarpl.data.KalendarDataStatneSviatky;
import sk.obdelio.app.kalendarpl.data.StatnySviatok;
import sk.obdelio.app.kalendarpl.utils.AppUtils;
import sk.obdelio.app.kalendarpl.versionpro.ProUtils;

// Common parent for SimpleCalendarWidgetBig.java and SimpleCalendarWidgetSmall.java

public abstract class SimpleCalendarWidgetCommon extends AppWidgetProvider {

    private static final String TAG = "SimpleCalendarWidgetCommon";

    /**
     * Extra keys written by initiateWidgetUpdate and read back by doUpdate, so the two sides must
     * use the same constants.
     */
    public static final String EXTRA_WIDGET_STYLE = "extraWidgetStyle";
    public static final String EXTRA_UPDATE_TYPE = "extraUpdateType";
    public static final String EXTRA_EVENT_TYPE = "extraEventType";
    public static final String EXTRA_HAS_NAMEDAY_OR_BIRTHDAY = "extraHasNamedayOrBirthday";
    public static final String EXTRA_DEN = "extraDen";
    public static final String EXTRA_MESIAC = "extraMesiac";
    public static final String EXTRA_ROK = "extraRok";

    /**
     * Key in the default SharedPreferences: updateAllWidgets writes it on every full update, and
     * automatic and partial updates read it, falling back to DAILY_WIDGET_STYLE_CLASSIC.
     */
    public static final String DAILY_WIDGET_STYLE_PREFS = "dailyWidgetStylePrefs";

    /**
     * Size class picked per widget id in updateFull: NORMAL unless the bigger or smaller threshold
     * test matches.
     */
    public static final int WIDGET_SIZE_NORMAL = 0;
    public static final int WIDGET_SIZE_SMALLER = 1;
    public static final int WIDGET_SIZE_BIGGER = 2;

    /**
     * Selectors for initiateWidgetUpdate; only SMALL and BIG have a case there.
     */
    public static final int WIDGET_TYPE_ALL = 0;
    public static final int WIDGET_TYPE_SMALL = 1;
    public static final int WIDGET_TYPE_BIG = 2;

    // Size above which (in all dimensions) the bigger layout sizes are used
    abstract int getWidgetBiggerSizeThreshold();

    // Height below which the smaller layout sizes are used
    abstract int getWidgetSmallerSizeThreshold();

    private final float ADDITIONAL_BOTTOM_PADDING_THRESHOLD = 1.6f;

    /**
     * Receives the parsed name list, so the subclass can choose a layout by how many names there
     * are; doUpdate calls it once per broadcast and shares the result among all ids.
     */
    abstract int getLayoutId(Context context, ArrayList<String> names);

    // Additional bottom padding for the given widget style
    abstract float getRemoteViewAdditionalBottomPadding(int widgetStyle);

    // Text sizes for names, months, days of week and day of month, depending on size
    abstract float getDayOfWeekAndNameNormalTextSize(Context context, int widgetStyle);
    /**
     * Fixed sizes in dp for the SMALLER and BIGGER size classes; only the NORMAL size also depends
     * on context and style.
     */
    abstract float getDayOfWeekAndNameSmallerTextSize();
    abstract float getDayOfWeekAndNameBiggerTextSize();

    /**
     * Month label sizes in dp, picked by drawDateAndEventNotification with the same size-class
     * rule as the names.
     */
    abstract float getMonthNormalTextSize(Context context, int widgetStyle);
    abstract float getMonthSmallerTextSize();
    abstract float getMonthBiggerTextSize();

    /**
     * Size in dp that all three renderers convert to pixels; it sets the text size in the
     * classic/retro image and the square's side in the modern and transparent ones.
     */
    abstract float getDateFontSize();
    /**
     * Distance in dp lifted off the text baseline, used only by the classic/retro renderer.
     */
    abstract float getDateVerticalOffset();

    /**
     * Paddings in dp around the day image, applied only in the BIGGER size class after scaling by
     * display density.
     */
    abstract float getDayOfMonthBiggerPaddingTop();
    abstract float getDayOfMonthBiggerPaddingLeft();
    abstract float getDayOfMonthBiggerPaddingBottom();
    abstract float getDayOfMonthBiggerPaddingRight();

    /**
     * Called first in drawDateAndEventNotification and given the size class, so it can size its
     * own text.
     */
    abstract void drawDayOfWeek(Context context, RemoteViews views, DenMesiacRok den_mesiac, int widgetSize);

    // Returns whether another type of this widget is still active
    abstract boolean isOtherWidgetActive(Context context);


    @Override
    public void onReceive(Context context, Intent intent) {
        // This action string is AppWidgetManager.ACTION_APPWIDGET_UPDATE, so both system updates
        // and the app's own broadcasts land here. They skip the base class's dispatch to onUpdate,
        // and an update with no ids or no extras is dropped. All other actions go to super, which
        // calls onEnabled, onDisabled and the other callbacks.
        if ("android.appwidget.action.APPWIDGET_UPDATE".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    doUpdate(context, intent);
                }
            }
        } else
        {
            super.onReceive(context, intent);
        }
    }

    // Handles the update broadcast sent by initiateWidgetUpdate()
    private synchronized void doUpdate(Context context, Intent intent) {

        // Get update type from intent
        int update_type = intent.getIntExtra(EXTRA_UPDATE_TYPE, WidgetConstants.WIDGET_UPDATE_TYPE_AUTOMATIC_UPDATE);

        // System broadcasts carry no EXTRA_UPDATE_TYPE, so they take this automatic path by
        // default. It draws today with the UNKNOWN event and marker states right away, then asks
        // for a full update that fills in the real states.
        if (update_type == WidgetConstants.WIDGET_UPDATE_TYPE_AUTOMATIC_UPDATE) {

            // Get today's date
            DenMesiacRok den_mesiac = AppUtils.getToday();

            // Get names
            String meniny = KalendarData.getMeniny(den_mesiac);
            // Splits the comma-separated string and trims each piece, so "A, B" gives ["A","B"]
            // and a blank string gives an empty list. An empty piece such as the middle of "A,,B"
            // is kept as "".
            ArrayList<String> names = new ArrayList<>(0);
            if (meniny.trim().length() != 0) {
                String[] splitted = meniny.split(",");
                for (int nameIndex=0; nameIndex<splitted.length; nameIndex++)
                    names.add(splitted[nameIndex].trim());
            }

            // Get instance of current widget manager
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            // Get an instance of remote views
            RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context, names));

            Bundle extras = intent.getExtras();
            if (extras != null) {
                int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                // The style comes from preferences here, not from an extra, because a system
                // broadcast carries no EXTRA_WIDGET_STYLE.
                if (appWidgetIds != null && appWidgetIds.length > 0) {

                    // Get current widget style preferences
                    int widgetStyle = PreferenceManager.getDefaultSharedPreferences(context).getInt(DAILY_WIDGET_STYLE_PREFS, WidgetConstants.DAILY_WIDGET_STYLE_CLASSIC);

                    // The same RemoteViews is reused for every id; updateFull and the draw methods
                    // reset per-size settings so one widget's size does not carry over to the
                    // next.
                    for (int appWidgetId: appWidgetIds) {
                        updateFull(context, views, appWidgetManager, appWidgetId, den_mesiac, names, WidgetConstants.WIDGET_EVENT_TYPE_UNKNOWN, WidgetConstants.WIDGET_HAS_BIRTHDAY_OR_NAMEDAY_UNKNOWN, widgetStyle);
                    }
                }
            }
            // Schedule again the observers for change
            ContactsContentObserverJobService.createContactsContentObserverJobService(context);
            CalendarChangedObserverJobService.createCalendarChangedObserverJobService(context);

            // Wait longer when the device has just booted
            long delay = (SystemClock.elapsedRealtime()/1000)<60? 3000L : 100L;

            // Asks WidgetUpdater for a full update with no date after a delay. The delay is 3000
            // ms while uptime is under 60 s (for example 45000 ms elapsed gives 45 s) and 100 ms
            // after that.
            WidgetUpdater.updateWidgets(context, WidgetConstants.WIDGET_UPDATE_TYPE_FULL_UPDATE, null, delay);

        } else {
            // Update for the date given in the intent
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                // Missing date extras default to -1 for each field, and that value goes unchecked
                // into KalendarData and the renderers.
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    // Get date from intent
                    DenMesiacRok den_mesiac = new DenMesiacRok(extras.getInt(EXTRA_DEN, -1), extras.getInt(EXTRA_MESIAC, -1), extras.getInt(EXTRA_ROK, -1));

                    // Get names
                    String meniny = KalendarData.getMeniny(den_mesiac);
                    ArrayList<String> names = new ArrayList<>(0);
                    if (meniny.trim().length() != 0) {
                        String[] splitted = meniny.split(",");
                        for (int nameIndex=0; nameIndex<splitted.length; nameIndex++)
                            names.add(splitted[nameIndex].trim());
                    }

                    // Get instance of current widget manager
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                    // Get an instance of remote views
                    RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context, names));

                    // getInt without a default returns 0 when the extra is missing;
                    // initiateWidgetUpdate always puts it.
                    int widgetStyle = extras.getInt(EXTRA_WIDGET_STYLE);

                    // Update only one type of update, do not cascade
                    switch (update_type) {

                        // A full update redraws everything. A missing event type becomes -1, which
                        // draws no circle in the classic/retro and modern renderers, and a missing
                        // marker state becomes FALSE, which hides both icons.
                        case WidgetConstants.WIDGET_UPDATE_TYPE_FULL_UPDATE:
                            int event_type = extras.getInt(EXTRA_EVENT_TYPE, -1);
                            int nameday_birthday_state = extras.getInt(EXTRA_HAS_NAMEDAY_OR_BIRTHDAY, WidgetConstants.WIDGET_HAS_BIRTHDAY_OR_NAMEDAY_FALSE);
                            for (int appWidgetId : appWidgetIds) {
                                updateFull(context, views, appWidgetManager, appWidgetId, den_mesiac, names, event_type, nameday_birthday_state, widgetStyle);
                            }
                            break;

                        // Replaces only the day bitmap through a partial update and leaves names,
                        // month and markers as they were.
                        case WidgetConstants.WIDGET_UPDATE_TYPE_EVENT_REMINDER_UPDATE:
                            int event_type_partial = extras.getInt(EXTRA_EVENT_TYPE, -1);
                            for (int appWidgetId : appWidgetIds) {
                                updateEventReminder(context, views, appWidgetManager, appWidgetId, den_mesiac, event_type_partial, widgetStyle);
                            }
                            break;

                        // Touches only the two marker icons; the date extras and names parsed
                        // above are not used on this path.
                        case WidgetConstants.WIDGET_UPDATE_TYPE_NAMEDAY_REMINDER_UPDATE:
                            int nameday_birthday_state_partial = extras.getInt(EXTRA_HAS_NAMEDAY_OR_BIRTHDAY, WidgetConstants.WIDGET_HAS_BIRTHDAY_OR_NAMEDAY_FALSE);
                            for (int appWidgetId : appWidgetIds) {
                                updateNamedayReminder(views, appWidgetManager, appWidgetId, nameday_birthday_state_partial);
                            }
                    }
                }
            }
        }
    }

    /**
     * Picks a size class from the launcher-reported size options, draws everything, attaches the
     * click intent, then replaces the whole widget view. The size options are in dp.
     */
    private void updateFull(Context context, RemoteViews views, AppWidgetManager appWidgetManager, int appWidgetId, DenMesiacRok den_mesiac, ArrayList<String> names, int event_type, int nameday_birthday_state, int widgetStyle) {
        int widgetSize = WIDGET_SIZE_NORMAL;

        // With no options, or a min width of 0, the size stays NORMAL and the root padding is not
        // reset.
        Bundle options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId);
        if(options!=null && options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)>0) {

            // get widget dimensions
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // Widget size setting depending on threshold
            int biggerThreshold = getWidgetBiggerSizeThreshold();
            // BIGGER needs all four bounds above the threshold. For example, with a threshold of
            // 200, bounds of 250, 250, 250, 199 stay NORMAL.
            if (minWidth > biggerThreshold&&maxHeight > biggerThreshold&&maxWidth > biggerThreshold&&minHeight > biggerThreshold) {
                widgetSize = WIDGET_SIZE_BIGGER;
            }
            int smallerThreshold = getWidgetSmallerSizeThreshold();
            int orientation = context.getApplicationContext().getResources().getConfiguration().orientation;
            // Checked after BIGGER, so SMALLER wins when both match. Portrait tests the max height
            // and landscape tests the min height, against the same threshold.
            if ((maxHeight < smallerThreshold&&orientation == Configuration.ORIENTATION_PORTRAIT) || (minHeight < smallerThreshold&&orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                widgetSize = WIDGET_SIZE_SMALLER;
            }

            // Reset the layout padding
            views.setViewPadding(R.id.rv_layout, 0, 0, 0, 0);

        }

        // Draw widget depending on widget size
        drawWidget(context, views, den_mesiac, names, event_type, nameday_birthday_state, widgetSize, widgetStyle);
        // Register an onClickListener for the widget
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("show_fragment", 0);
        // Request code 1 with FLAG_UPDATE_CURRENT means every widget shares one PendingIntent
        // whose extras are replaced on each update; FLAG_IMMUTABLE keeps the launcher from
        // changing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.appwidget_layout, pendingIntent);

        // A full update replaces the view state for this id, unlike the partial updates below,
        // which merge into it.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private void updateEventReminder(Context context, RemoteViews views, AppWidgetManager appWidgetManager, int appWidgetId, DenMesiacRok den_mesiac, int event_type, int widgetStyle) {
        // Rebuilds the bitmap without the size-class padding logic, so it keeps whatever padding
        // the last full update set.
        views.setImageViewBitmap(R.id.appwidget_day, renderDayOfMonthAndEventNotification(context, den_mesiac, event_type, widgetStyle));
        try {
            // If the partial update throws, it waits 100 ms and tries once more; a second failure
            // propagates to doUpdate.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        } catch (Exception ex) {
            // Retry once after a short pause
            SystemClock.sleep(100);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        }
    }

    private void updateNamedayReminder(RemoteViews views, AppWidgetManager appWidgetManager, int appWidgetId, int nameday_birthday_state) {
        // Only the marker icons' visibility goes into the partial update.
        drawNamedayBirthdayNotification(views, nameday_birthday_state);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    // Sends an update broadcast to all big and small widgets
    public static void updateAllWidgets(Context context, int update_type, DenMesiacRok den_mesiac, ArrayList<String> names, Integer event_type, Integer nameday_birthday_state) {

        // On a full update, the style is read fresh from ProUtils and stored. commit writes it
        // synchronously, so later partial and automatic updates read the same value.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        int widget_style;

        if (update_type == WidgetConstants.WIDGET_UPDATE_TYPE_FULL_UPDATE) {

            // Re-read the style and store it for the later partial updates
            widget_style = ProUtils.getDailyWidgetStyle(context);

            SharedPreferences.Editor mSharedPreferencesEditor  = mSharedPreferences.edit();
            mSharedPreferencesEditor.putInt(DAILY_WIDGET_STYLE_PREFS, widget_style);
            mSharedPreferencesEditor.commit();

        } else {
            // Use the stored widget style
            widget_style = mSharedPreferences.getInt(DAILY_WIDGET_STYLE_PREFS, WidgetConstants.DAILY_WIDGET_STYLE_CLASSIC);
        }

        // The big provider is notified before the small one; each call returns early if that
        // provider has no placed widgets.
        initiateWidgetUpdate(context, WIDGET_TYPE_BIG, update_type, den_mesiac, names, event_type, nameday_birthday_state, widget_style);
        initiateWidgetUpdate(context, WIDGET_TYPE_SMALL, update_type, den_mesiac, names, event_type, nameday_birthday_state, widget_style);
    }

    private static void initiateWidgetUpdate(Context context, int widget_type, int update_type, DenMesiacRok den_mesiac, ArrayList<String> names, Integer event_type, Integer nameday_birthday_state, int widget_style) {
        // Starts with an empty id array, so the length check returns when the selector matches no
        // case or no widgets of that type exist.
        int[] appWidgetIds = new int[0];
        Intent intent = null;
        switch (widget_type) {
            case WIDGET_TYPE_SMALL:
                intent = new Intent(context, SimpleCalendarWidgetSmall.class);
                appWidgetIds = SimpleCalendarWidgetSmall.getWidgetIds(context);
                break;
            case WIDGET_TYPE_BIG:
                intent = new Intent(context, SimpleCalendarWidgetBig.class);
                appWidgetIds = SimpleCalendarWidgetBig.getWidgetIds(context);
                break;
        }
        if (appWidgetIds.length<1) return;

        //Setup the intent with update action and the ids of the widgets
        intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
        // The action plus a non-empty id array are what onReceive requires before it calls
        // doUpdate.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        intent.putExtra(EXTRA_UPDATE_TYPE, update_type);
        // A null date or null event or marker state simply leaves those extras out, and doUpdate
        // then falls back to its defaults (-1 for date fields and event type, FALSE for marker
        // state).
        if (den_mesiac!=null) {
            intent.putExtra(EXTRA_DEN, den_mesiac.den);
            intent.putExtra(EXTRA_MESIAC, den_mesiac.mesiac);
            intent.putExtra(EXTRA_ROK, den_mesiac.rok);
        }
        if (event_type!=null) intent.putExtra(EXTRA_EVENT_TYPE, event_type);
        if (nameday_birthday_state!=null) intent.putExtra(EXTRA_HAS_NAMEDAY_OR_BIRTHDAY, nameday_birthday_state);
        intent.putExtra(EXTRA_WIDGET_STYLE, widget_style);


        //The intent will be received by the AppWidgetProvider's onReceive()
        context.sendBroadcast(intent);
    }

    @Override
    public void onEnabled(Context context) {
        // Schedule the observers for change the first time the widget is placed on the screen
        ContactsContentObserverJobService.createContactsContentObserverJobService(context);
        CalendarChangedObserverJobService.createCalendarChangedObserverJobService(context);
    }

    /**
     * The calendar observer is shared with the other widget type, so it is cancelled only when
     * isOtherWidgetActive reports that none of those remain.
     */
    @Override
    public void onDisabled(Context context) {
        // Cancel in case no other widget is active
        if (!isOtherWidgetActive(context)) CalendarChangedObserverJobService.cancelCalendarChangedObserverJobService(context);
    }


    /**
     * Re-draws the widget.
     *
     * @param            context Context in which the widget needs to update
     * @param            views The RemoteView of the widget
     */

    void drawWidget(Context context, RemoteViews views, DenMesiacRok den_mesiac, ArrayList<String> names, int event_type, int nameday_birthday_state, int widgetSize, int widgetStyle) {

        // Order is date parts, then names, then marker icons; all three only mutate the shared
        // RemoteViews, and updateFull pushes the result afterwards.
        drawDateAndEventNotification(context, views, den_mesiac, event_type, widgetSize, widgetStyle);

        drawName(context, views, names, widgetSize, widgetStyle);

        drawNamedayBirthdayNotification(views, nameday_birthday_state);
    }


    /**
     * Fills the day of week, the month text and size, and the day image, and sets the day image
     * padding for the size class.
     */
    void drawDateAndEventNotification(Context context, RemoteViews views, DenMesiacRok den_mesiac, int event_type, int widgetSize, int widgetStyle) {

        //DAY OF WEEK
        drawDayOfWeek(context, views, den_mesiac, widgetSize);

        //MONTH
        views.setTextViewText(R.id.appwidget_month, KalendarDataDniMesiace.getMonthOfYearCapitalLetter(den_mesiac.mesiac));
        // The three size checks are exclusive because widgetSize holds one of the three size
        // constants.
        if (widgetSize == WIDGET_SIZE_BIGGER) views.setTextViewTextSize(R.id.appwidget_month, TypedValue.COMPLEX_UNIT_DIP, getMonthBiggerTextSize());
        if (widgetSize == WIDGET_SIZE_NORMAL) views.setTextViewTextSize(R.id.appwidget_month, TypedValue.COMPLEX_UNIT_DIP,getMonthNormalTextSize(context, widgetStyle));
        if (widgetSize == WIDGET_SIZE_SMALLER) views.setTextViewTextSize(R.id.appwidget_month, TypedValue.COMPLEX_UNIT_DIP,getMonthSmallerTextSize());

        //DAY OF MONTH - rendered as a bitmap
        views.setImageViewBitmap(R.id.appwidget_day, renderDayOfMonthAndEventNotification(context, den_mesiac, event_type, widgetStyle));
        if (widgetSize == WIDGET_SIZE_BIGGER) {
            // Padding dp values are scaled by the system display density and truncated. For
            // example, 4 dp at density 2.625 gives 10.5, which becomes 10 px.
            float scale = Resources.getSystem().getDisplayMetrics().density;
            int padding_left = (int) (getDayOfMonthBiggerPaddingLeft() * scale);
            int padding_top = (int) (getDayOfMonthBiggerPaddingTop() * scale);
            int padding_right = (int) (getDayOfMonthBiggerPaddingRight() * scale);
            int padding_bottom = (int) (getDayOfMonthBiggerPaddingBottom() * scale);
            views.setViewPadding(R.id.appwidget_day, padding_left, padding_top, padding_right, padding_bottom);
        } else {
            // The views are shared by all widgets of one update, so another size takes the
            // layout's padding back.
            views.setViewPadding(R.id.appwidget_day, 0, 0, 0, 0);
        }

    }


    /**
     * Works out whether the date is a public holiday, then sends drawing to the renderer for the
     * style. RETRO and CLASSIC share one renderer, and any other style value leaves the result
     * null.
     */
    public Bitmap renderDayOfMonthAndEventNotification(Context context, DenMesiacRok den_mesiac, int event_type, int widgetStyle) {

        // Check whether the day is a public holiday
        boolean holiday = false;
        for (StatnySviatok sv : KalendarDataStatneSviatky.statneSviatky) {
            // The key is built as rok padded to 4 digits, mesiac + 1 padded to 2, then den padded
            // to 2. For example, rok 7, mesiac 2, den 9 gives "00070309". The scan stops at the
            // first match.
            if (sv.key.equals(String.format("%04d", den_mesiac.rok)+String.format("%02d", den_mesiac.mesiac+1)+String.format("%02d", den_mesiac.den))) {holiday = true; break;}
        }

        Bitmap result = null;

        switch (widgetStyle) {
             case WidgetConstants.DAILY_WIDGET_STYLE_RETRO: result = renderDayOfMonthAndEventNotificationClassicOrRetro(context, den_mesiac, event_type, holiday, widgetStyle); break;
             case WidgetConstants.DAILY_WIDGET_STYLE_CLASSIC: result = renderDayOfMonthAndEventNotificationClassicOrRetro(context, den_mesiac, event_type, holiday, widgetStyle); break;
             case WidgetConstants.DAILY_WIDGET_STYLE_MODERN: result = renderDayOfMonthAndEventNotificationModern(context, den_mesiac, event_type, holiday); break;
             case WidgetConstants.DAILY_WIDGET_STYLE_TRANSPARENT: result = renderDayOfMonthAndEventNotificationTransparent(context, den_mesiac, event_type, holiday); break;
        }

        return result;
    }

    /**
     * Draws the day number in a style-specific font onto a bitmap just wide enough for it, then
     * scales a colored circle image over the whole bitmap to show the event type.
     */
    public Bitmap renderDayOfMonthAndEventNotificationClassicOrRetro(Context context, DenMesiacRok den_mesiac, int event_type, boolean holiday, int widgetStyle) {
        Paint paint = new Paint();
        Typeface fontTypeface = null;
        switch (widgetStyle) {
            // CLASSIC and RETRO each get a bundled font; any other style leaves the typeface null,
            // so Paint uses its default.
            case WidgetConstants.DAILY_WIDGET_STYLE_CLASSIC: fontTypeface = ResourcesCompat.getFont(context, R.font.stencil); break;
            case WidgetConstants.DAILY_WIDGET_STYLE_RETRO: fontTypeface = ResourcesCompat.getFont(context, R.font.pt_serif_bold); break;
        }
        paint.setAntiAlias(true);
        paint.setTypeface(fontTypeface);
        int text_color = Color.BLACK;
        if (widgetStyle==WidgetConstants.DAILY_WIDGET_STYLE_RETRO) text_color = context.getResources().getColor(R.color.retro_widget_text_color_black, null);
        // The holiday color overrides both the black and the retro text color.
        paint.setColor(holiday?context.getResources().getColor(R.color.classic_widget_sviatok, null):text_color);
        // Pixel size of the text, truncated by convertDiptoPix; it also drives the bitmap height
        // and side offsets.
        final int text_size_px = convertDiptoPix(context, getDateFontSize());
        int left_offset_px = text_size_px/9; // horizontal padding around the number
        paint.setTextSize(text_size_px);

        final String day_number = (den_mesiac.den > 9)? den_mesiac.den+"" : den_mesiac.den+"";
        // The width is the measured text plus an offset on each side, and the height is the text
        // size divided by 1.2. For example, 120 px text gives an offset of 13 and a height of 100;
        // if the text measures 60, the width is 86.
        int final_image_width = (int) (paint.measureText(day_number)+(2*left_offset_px));
        // Narrower than high triggers the wider offset of size/4. For example, 86 < 100 gives an
        // offset of 30 and a width of 120.
        int final_image_height = (int) (text_size_px/1.2);
        // Widen the image when it is narrower than high (like day "1")
        if (final_image_width < final_image_height) { left_offset_px = text_size_px/4; final_image_width = (int) (paint.measureText(day_number)+(2*left_offset_px)); }

        // A text size that yields zero width or height here would make createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(final_image_width, final_image_height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        // The baseline sits at the text size minus the vertical offset, and with a height of only
        // size/1.2 the glyph bottoms fall inside the image.
        canvas.drawText(day_number, left_offset_px, text_size_px-convertDiptoPix(context, getDateVerticalOffset()), paint);

        // Overlay a circle depending on the event type
        switch (event_type) {
            // Each event type picks a circle drawable that is stretched to the full bitmap (source
            // rect null means the whole image). UNKNOWN gets a gray circle, and any other value
            // draws none.
            case WidgetConstants.WIDGET_EVENT_TYPE_TIME_EVENT:
                canvas.drawBitmap(
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.circle_red), null,
                        new Rect(0, 0, final_image_width, final_image_height), null);
                break;

            case WidgetConstants.WIDGET_EVENT_TYPE_ALL_DAY_EVENT:
                canvas.drawBitmap(
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.circle_blue), null,
                        new Rect(0, 0, final_image_width, final_image_height), null);
                break;

            case WidgetConstants.WIDGET_EVENT_TYPE_BOTH_EVENTS:
                canvas.drawBitmap(
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.circle_violet), null,
                        new Rect(0, 0, final_image_width, final_image_height), null);
                break;

            case WidgetConstants.WIDGET_EVENT_TYPE_UNKNOWN:
                canvas.drawBitmap(
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.circle_gray), null,
                        new Rect(0, 0, final_image_width, final_image_height), null);
                break;

            default:
                break;
        }
        return bmp;
    }

    /**
     * Draws a square bitmap: an optional filled disc for all-day events, the centered day number,
     * and an optional outline ring for timed, both or unknown events.
     */
    public Bitmap renderDayOfMonthAndEventNotificationModern(Context context, DenMesiacRok den_mesiac, int eventType, boolean holiday) {

        // The side of the square is the date size in px, and the text size, ring width and radii
        // are all taken from it.
        final int squareWidgetSize = convertDiptoPix(context, getDateFontSize()); // in pixels
        Bitmap bmp = Bitmap.createBitmap(squareWidgetSize, squareWidgetSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        // Draw background
        if (eventType == WidgetConstants.WIDGET_EVENT_TYPE_ALL_DAY_EVENT || eventType == WidgetConstants.WIDGET_EVENT_TYPE_BOTH_EVENTS) {
            Paint paintB = new Paint();
            paintB.setStyle(Paint.Style.FILL);
            paintB.setColor(context.getResources().getColor(R.color.modern_middle_gray, null));
            // The disc radius is half the side minus side/30, so a 90 px square gives a disc of
            // radius 42 with a 3 px margin.
            canvas.drawCircle(squareWidgetSize / 2f, squareWidgetSize / 2f, squareWidgetSize / 2f - squareWidgetSize / 30f, paintB);
        }

        // Draw the day number
        Paint paint = new Paint();
        Typeface fontTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        paint.setTypeface(fontTypeface); // For the light font
        paint.setAntiAlias(true);
        // For example, a 90 px square gives text of about 62 px.
        paint.setTextSize(squareWidgetSize / 1.45f);
        int text_color = context.getResources().getColor(R.color.modern_widget_white, null);
        // Holiday color wins over the black used on the disc, so a holiday with an all-day event
        // draws orange text on the gray disc.
        if (holiday) text_color = context.getResources().getColor(R.color.modern_widget_orange, null);
        else if (eventType == WidgetConstants.WIDGET_EVENT_TYPE_ALL_DAY_EVENT || eventType == WidgetConstants.WIDGET_EVENT_TYPE_BOTH_EVENTS)
            text_color = context.getResources().getColor(R.color.modern_widget_black, null);
        paint.setColor(text_color);

        final String day_number = den_mesiac.den + "";
        float textFontWidth = paint.measureText(day_number);
        // Centered horizontally by the measured width; the baseline at 0.74 of the side sets the
        // vertical placement, and text height is not measured.
        canvas.drawText(day_number, (squareWidgetSize - textFontWidth) / 2f, squareWidgetSize * 0.74f, paint);

        // Outline circle for some event types
        if (eventType == WidgetConstants.WIDGET_EVENT_TYPE_TIME_EVENT || eventType == WidgetConstants.WIDGET_EVENT_TYPE_BOTH_EVENTS || eventType == WidgetConstants.WIDGET_EVENT_TYPE_UNKNOWN) {
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            // The ring radius is half the side minus the full stroke width, so the stroke,
            // centered on its path, stays inside the square. For example, a 90 px square gives a 3
            // px stroke on radius 42, reaching out to 43.5.
            float stroke_width = (squareWidgetSize / 30f);
            paint.setStrokeWidth(stroke_width);
            // UNKNOWN draws a gray ring, while timed and both-type events draw orange.
            paint.setColor(eventType == WidgetConstants.WIDGET_EVENT_TYPE_UNKNOWN ? context.getResources().getColor(R.color.modern_widget_circle_initial_gray, null) : context.getResources().getColor(R.color.modern_widget_orange, null));
            canvas.drawCircle(squareWidgetSize / 2f, squareWidgetSize / 2f, squareWidgetSize / 2f - stroke_width, paint);
        }
    return bmp;
    }

    /**
     * Like the modern renderer but with no background disc and a bold typeface; the outline ring
     * color encodes the event type.
     */
    public Bitmap renderDayOfMonthAndEventNotificationTransparent(Context context, DenMesiacRok den_mesiac, int eventType, boolean holiday) {

        final int squareWidgetSize = convertDiptoPix(context, getDateFontSize()); // in pixels
        Bitmap bmp = Bitmap.createBitmap(squareWidgetSize, squareWidgetSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        // No background

        // Draw the day number
        Paint paint = new Paint();
        Typeface fontTypeface = Typeface.create("sans-serif-light", Typeface.BOLD);
        paint.setTypeface(fontTypeface);
        paint.setAntiAlias(true);
        paint.setTextSize(squareWidgetSize / 1.45f);
        int text_color = context.getResources().getColor(R.color.transparent_widget_white, null);
        if (holiday) text_color = context.getResources().getColor(R.color.transparent_widget_sviatok, null);
        paint.setColor(text_color);

        final String day_number = den_mesiac.den + "";
        float textFontWidth = paint.measureText(day_number);
        canvas.drawText(day_number, (squareWidgetSize - textFontWidth) / 2f, squareWidgetSize * 0.74f, paint);

        // Outline circle colored by the event type
        if (eventType != WidgetConstants.WIDGET_EVENT_TYPE_NO_EVENT) {
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            float stroke_width = (squareWidgetSize / 30f);
            paint.setStrokeWidth(stroke_width);
            // Gray is the starting color, so UNKNOWN and any unlisted event type keep it, while
            // timed, all-day and both each get their own color.
            int event_color = context.getResources().getColor(R.color.transparent_widget_circle_initial_gray, null);
            switch (eventType) {
                case WidgetConstants.WIDGET_EVENT_TYPE_TIME_EVENT:
                    event_color = context.getResources().getColor(R.color.transparent_widget_red, null);
                    break;
                case WidgetConstants.WIDGET_EVENT_TYPE_ALL_DAY_EVENT:
                    event_color = context.getResources().getColor(R.color.transparent_widget_blue, null);
                    break;
                case WidgetConstants.WIDGET_EVENT_TYPE_BOTH_EVENTS:
                    event_color = context.getResources().getColor(R.color.transparent_widget_violet, null);
                    break;
            }
            paint.setColor(event_color);
            canvas.drawCircle(squareWidgetSize / 2f, squareWidgetSize / 2f, squareWidgetSize / 2f - stroke_width, paint);
        }
        return bmp;
    }

    /**
     * Converts dp to px using the context's display metrics and truncates. For example, 10 dp at
     * density 2.75 gives 27.5, which becomes 27.
     */
    public static int convertDiptoPix(Context context, float value) {
        Resources resources = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.getDisplayMetrics());
    }

    void drawName(Context context, RemoteViews views, ArrayList<String> names, int widgetSize, int widgetStyle) {
        // An empty list clears the first name; this view always gets its text size, even when
        // empty.
        views.setTextViewText(R.id.appwidget_name, names.size()==0?"":names.get(0));
        if (widgetSize == WIDGET_SIZE_BIGGER) views.setTextViewTextSize(R.id.appwidget_name, TypedValue.COMPLEX_UNIT_DIP, getDayOfWeekAndNameBiggerTextSize());
        if (widgetSize == WIDGET_SIZE_NORMAL) views.setTextViewTextSize(R.id.appwidget_name, TypedValue.COMPLEX_UNIT_DIP, getDayOfWeekAndNameNormalTextSize(context, widgetStyle));
        if (widgetSize == WIDGET_SIZE_SMALLER) views.setTextViewTextSize(R.id.appwidget_name, TypedValue.COMPLEX_UNIT_DIP,getDayOfWeekAndNameSmallerTextSize());

        // The second and third names are written only when present. The layout from getLayoutId
        // was chosen by the same list, so the view ids there should match how many names exist.
        if (names.size() > 1) {
            views.setTextViewText(R.id.appwidget_name2, names.get(1));
            if (widgetSize == WIDGET_SIZE_BIGGER) views.setTextViewTextSize(R.id.appwidget_name2, TypedValue.COMPLEX_UNIT_DIP, getDayOfWeekAndNameBiggerTextSize());
            if (widgetSize == WIDGET_SIZE_NORMAL) views.setTextViewTextSize(R.id.appwidget_name2, TypedValue.COMPLEX_UNIT_DIP,getDayOfWeekAndNameNormalTextSize(context, widgetStyle));
            if (widgetSize == WIDGET_SIZE_SMALLER) views.setTextViewTextSize(R.id.appwidget_name2, TypedValue.COMPLEX_UNIT_DIP,getDayOfWeekAndNameSmallerTextSize());
        }
        if (names.size() > 2) {
            views.setTextViewText(R.id.appwidget_name3, names.get(2));
            if (widgetSize == WIDGET_SIZE_BIGGER) views.setTextViewTextSize(R.id.appwidget_name3, TypedValue.COMPLEX_UNIT_DIP, getDayOfWeekAndNameBiggerTextSize());
            if (widgetSize == WIDGET_SIZE_NORMAL) views.setTextViewTextSize(R.id.appwidget_name3, TypedValue.COMPLEX_UNIT_DIP,getDayOfWeekAndNameNormalTextSize(context, widgetStyle));
            if (widgetSize == WIDGET_SIZE_SMALLER) views.setTextViewTextSize(R.id.appwidget_name3, TypedValue.COMPLEX_UNIT_DIP,getDayOfWeekAndNameSmallerTextSize());
        }
    }

    void drawNamedayBirthdayNotification(RemoteViews views, int nameday_birthday_state) {
        // FALSE hides both icons, TRUE shows only kvetinka, and UNKNOWN shows only kvetinka_seda.
        // Any other value leaves both as they were in the shared views.
        switch (nameday_birthday_state) {
            case WidgetConstants.WIDGET_HAS_BIRTHDAY_OR_NAMEDAY_FALSE: views.setViewVisibility(R.id.kvetinka, View.GONE); views.setViewVisibility(R.id.kvetinka_seda, View.GONE); break;
            case WidgetConstants.WIDGET_HAS_BIRTHDAY_OR_NAMEDAY_TRUE: views.setViewVisibility(R.id.kvetinka, View.VISIBLE); views.setViewVisibility(R.id.kvetinka_seda, View.GONE); break;
            case WidgetConstants.WIDGET_HAS_BIRTHDAY_OR_NAMEDAY_UNKNOWN: views.setViewVisibility(R.id.kvetinka, View.GONE); views.setViewVisibility(R.id.kvetinka_seda, View.VISIBLE); break;
            default: break;
        }
    }
}
