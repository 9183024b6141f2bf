/*
 * Supplies the big daily calendar widget's overrides of SimpleCalendarWidgetCommon: fixed sizes
 * and thresholds, the day-of-week text and the layout choice. getLayoutId picks a layout from the
 * daily-widget style and the number of names, from 0 to 3. The two normal text-size methods read a
 * style-specific dimension resource and convert it from pixels to dp. isOtherWidgetActive reports
 * whether any SimpleCalendarWidgetSmall instance is placed.
 */
package sk.obdelio.app.kalendarpl.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;

import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.data.DenMesiacRok;
import sk.obdelio.app.kalendarpl.data.KalendarDataDniMesiace;
import sk.obdelio.app.kalendarpl.versionpro.ProUtils;

/**
 * Implementation of App Widget functionality.
 */
public class SimpleCalendarWidgetBig extends SimpleCalendarWidgetCommon {

    /**
     * Returns the ids of every placed instance of this provider, or an empty array when none is
     * placed.
     */
    public static int[] getWidgetIds(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        return appWidgetManager.getAppWidgetIds(new ComponentName(context, SimpleCalendarWidgetBig.class));
    }

    @Override
    void drawDayOfWeek(Context ctx, RemoteViews remoteViews, DenMesiacRok denMesiacRok, int widgetContentSize) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.set takes a 0-based month, so denMesiacRok.mesiac must already be 0-based; e.g.
        // mesiac 0 means January.
        calendar.set(denMesiacRok.rok, denMesiacRok.mesiac, denMesiacRok.den);
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). The converted index selects
        // the long day name, which is lowercased with the default locale.
        remoteViews.setTextViewText(R.id.appwidget_day_of_week, KalendarDataDniMesiace.getDayOfWeekLong(KalendarDataDniMesiace.convertCalendar_DAY_OF_WEEK_ToIndex(calendar.get(Calendar.DAY_OF_WEEK))).toLowerCase());

        // 1 = smaller widget size
        if (widgetContentSize == WIDGET_SIZE_SMALLER) {
            // Any widgetContentSize other than the two size constants leaves the text size
            // untouched here.
            remoteViews.setTextViewTextSize(R.id.appwidget_day_of_week, TypedValue.COMPLEX_UNIT_DIP, getDayOfWeekAndNameSmallerTextSize());
        }
        // 2 = bigger widget size
        if (widgetContentSize == WIDGET_SIZE_BIGGER) {
            remoteViews.setTextViewTextSize(R.id.appwidget_day_of_week, TypedValue.COMPLEX_UNIT_DIP, getDayOfWeekAndNameBiggerTextSize());
        }
    }

    @Override
    float getDateFontSize() {
        return 160;
    }

    @Override
    float getDateVerticalOffset() {
        return 36;
    }

    @Override
    float getDayOfMonthBiggerPaddingLeft() {
        return 10;
    }

    @Override
    float getDayOfMonthBiggerPaddingRight() {
        return 10;
    }

    @Override
    float getDayOfMonthBiggerPaddingTop() {
        return 0;
    }

    @Override
    float getDayOfMonthBiggerPaddingBottom() {
        return 0;
    }

    /**
     * Used with COMPLEX_UNIT_DIP in drawDayOfWeek, so 22 and 13 are in dp.
     */
    @Override
    float getDayOfWeekAndNameBiggerTextSize() {
        return 22;
    }

    @Override
    float getDayOfWeekAndNameSmallerTextSize() {
        return 13;
    }

    @Override
    float getMonthBiggerTextSize() {
        return 31;
    }

    @Override
    float getMonthSmallerTextSize() {
        return 19;
    }

    @Override
    boolean isOtherWidgetActive(Context context) {
        int[] widgetIds = SimpleCalendarWidgetSmall.getWidgetIds(context);
        // True when at least one small widget is placed.
        return widgetIds.length != 0;
    }

    @Override
    int getWidgetBiggerSizeThreshold() {
        return 165;
    }

    @Override
    int getWidgetSmallerSizeThreshold() {
        return 135;
    }

    @Override
    int getLayoutId(Context context, ArrayList<String> names) {

        // An unrecognised style, or more than three names, falls through to the final return -1.
        switch (ProUtils.getDailyWidgetStyle(context)) {
            case WidgetConstants.DAILY_WIDGET_STYLE_RETRO: { // retro
                // e.g. the retro style with 2 names gives simple_calendar_widget_retro_big2. 0 and
                // 1 names share the single-name layout, and 4 names give -1.
                switch (names.size()) {
                    case 0:
                    case 1: {
                        return R.layout.simple_calendar_widget_retro_big;
                    }
                    case 2: {
                        return R.layout.simple_calendar_widget_retro_big2;
                    }
                    case 3: {
                        return R.layout.simple_calendar_widget_retro_big3;
                    }
                }
                // The break leaves the outer switch, so a name count above 3 reaches return -1
                // instead of falling into the next style's case.
                break;
            }
            case WidgetConstants.DAILY_WIDGET_STYLE_CLASSIC: { // classic
                switch (names.size()) {
                    case 0:
                    case 1: {
                        return R.layout.simple_calendar_widget_classic_big;
                    }
                    case 2: {
                        return R.layout.simple_calendar_widget_classic_big2;
                    }
                    case 3: {
                        return R.layout.simple_calendar_widget_classic_big3;
                    }
                }
                break;
            }
            case WidgetConstants.DAILY_WIDGET_STYLE_MODERN: { // modern
                switch (names.size()) {
                    case 0:
                    case 1: {
                        return R.layout.simple_calendar_widget_modern_big;
                    }
                    case 2: {
                        return R.layout.simple_calendar_widget_modern_big2;
                    }
                    case 3: {
                        return R.layout.simple_calendar_widget_modern_big3;
                    }
                }
                break;
            }
            case WidgetConstants.DAILY_WIDGET_STYLE_TRANSPARENT: { // modern transparent
                switch (names.size()) {
                    case 0:
                    case 1: {
                        return R.layout.simple_calendar_widget_transparent_big;
                    }
                    case 2: {
                        return R.layout.simple_calendar_widget_transparent_big2;
                    }
                    case 3: {
                        return R.layout.simple_calendar_widget_transparent_big3;
                    }
                }
                break;
            }
        }

        return -1;
    }

    @Override
    float getDayOfWeekAndNameNormalTextSize(Context context, int dailyWidgetStyle) {
        // getDimension returns pixels scaled by density, and dividing by density converts back to
        // dp. e.g. an 18 dp resource on a density 2.0 screen reads as 36 px and returns 18.
        float density = context.getResources().getDisplayMetrics().density;
        // An unknown style leaves textSize at 0, so the method returns 0.
        float textSize = 0;
        switch (dailyWidgetStyle) {
            case WidgetConstants.DAILY_WIDGET_STYLE_RETRO: { // retro
                textSize = context.getResources().getDimension(R.dimen.simple_widget_retro_big_day_of_week_and_name_normal_text_size);
                break;
            }
            case WidgetConstants.DAILY_WIDGET_STYLE_CLASSIC: { // classic
                textSize = context.getResources().getDimension(R.dimen.simple_widget_classic_big_day_of_week_and_name_normal_text_size);
                break;
            }
            case WidgetConstants.DAILY_WIDGET_STYLE_MODERN: { // modern
                textSize = context.getResources().getDimension(R.dimen.simple_widget_modern_big_day_of_week_and_name_normal_text_size);
                break;
            }
            case WidgetConstants.DAILY_WIDGET_STYLE_TRANSPARENT: { // modern transparent
                textSize = context.getResources().getDimension(R.dimen.simple_widget_transparent_big_day_of_week_and_name_normal_text_size);
                break;
            }
        }
        return textSize / density;
    }

    @Override
    float getRemoteViewAdditionalBottomPadding(int dailyWidgetStyle) {
        // Only the modern style gets 30 dp; retro, classic, transparent and any other value get 20
        // dp.
        if (dailyWidgetStyle == WidgetConstants.DAILY_WIDGET_STYLE_MODERN) { // modern
            return 30;  //dp
        } else {
            return 20;  //dp
        }
    }

    @Override
    float getMonthNormalTextSize(Context context, int dailyWidgetStyle) {
        // Uses the same style switch and pixel-to-dp conversion as
        // getDayOfWeekAndNameNormalTextSize, reading the month dimension resources instead. An
        // unknown style returns 0.
        float density = context.getResources().getDisplayMetrics().density;
        float textSize = 0;
        switch (dailyWidgetStyle) {
            case WidgetConstants.DAILY_WIDGET_STYLE_RETRO: { // retro
                textSize = context.getResources().getDimension(R.dimen.simple_widget_retro_big_month_normal_text_size);
                break;
            }
            case WidgetConstants.DAILY_WIDGET_STYLE_CLASSIC: { // classic
                textSize = context.getResources().getDimension(R.dimen.simple_widget_classic_big_month_normal_text_size);
                break;
            }
            case WidgetConstants.DAILY_WIDGET_STYLE_MODERN: { // modern
                textSize = context.getResources().getDimension(R.dimen.simple_widget_modern_big_month_normal_text_size);
                break;
            }
            case WidgetConstants.DAILY_WIDGET_STYLE_TRANSPARENT: { // modern transparent
                textSize = context.getResources().getDimension(R.dimen.simple_widget_transparent_big_month_normal_text_size);
                break;
            }
        }
        return textSize / density;
    }

}
