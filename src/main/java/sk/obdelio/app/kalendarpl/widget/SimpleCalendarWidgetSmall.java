/*
 * Supplies the small daily widget's sizes and layouts to the shared widget code in
 * SimpleCalendarWidgetCommon, which calls these overrides while drawing. The layout depends on two
 * things: the user's daily widget style, read through ProUtils, and how many of today's names are
 * shown. Each style has a one-name, a two-name and a three-name variant. Text sizes are either
 * fixed numbers or dimension resources converted back to density-independent units. getWidgetIds
 * lists the placed small widgets, and isOtherWidgetActive reports whether any big widget is
 * placed.
 */
package sk.obdelio.app.kalendarpl.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import java.util.ArrayList;

import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.data.DenMesiacRok;
import sk.obdelio.app.kalendarpl.versionpro.ProUtils;

public class SimpleCalendarWidgetSmall extends SimpleCalendarWidgetCommon{

    /**
     * Asks AppWidgetManager for every placed instance of this provider class. An empty array means
     * none, and WidgetHelper uses that to skip updates.
     */
    public static int[] getWidgetIds(Context context){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName simpleCalendarWidgetSmall = new ComponentName(context, SimpleCalendarWidgetSmall.class);
        return appWidgetManager.getAppWidgetIds(simpleCalendarWidgetSmall);
    }

    @Override
    int getLayoutId(Context context, ArrayList<String> menoSviatkuPreDialog){
        int dailyWidgetStyle = ProUtils.getDailyWidgetStyle(context);
        switch (dailyWidgetStyle) {
            case WidgetConstants.DAILY_WIDGET_STYLE_TRANSPARENT:
                switch (menoSviatkuPreDialog.size()) {
                    case 0:
                    case 1:
                        return R.layout.simple_calendar_widget_transparent_small;
                    case 2:
                        return R.layout.simple_calendar_widget_transparent_small2;
                    case 3:
                        return R.layout.simple_calendar_widget_transparent_small3;
                }
            case WidgetConstants.DAILY_WIDGET_STYLE_CLASSIC:
                switch (menoSviatkuPreDialog.size()) {
                    case 0:
                    case 1:
                        return R.layout.simple_calendar_widget_classic_small;
                    case 2:
                        return R.layout.simple_calendar_widget_classic_small2;
                    case 3:
                        return R.layout.simple_calendar_widget_classic_small3;
                }
            case WidgetConstants.DAILY_WIDGET_STYLE_MODERN:
                switch (menoSviatkuPreDialog.size()) {
                    case 0:
                    case 1:
                        return R.layout.simple_calendar_widget_modern_small;
                    case 2:
                        return R.layout.simple_calendar_widget_modern_small2;
                    case 3:
                        return R.layout.simple_calendar_widget_modern_small3;
                }
            case WidgetConstants.DAILY_WIDGET_STYLE_RETRO:
                switch (menoSviatkuPreDialog.size()) {
                    case 0:
                    case 1:
                        return R.layout.simple_calendar_widget_retro_small;
                    case 2:
                        return R.layout.simple_calendar_widget_retro_small2;
                    case 3:
                        return R.layout.simple_calendar_widget_retro_small3;
                }
        }
        return -1;
    }

    @Override
    float getDateFontSize() {
        return 80f;
    }

    @Override
    float getRemoteViewAdditionalBottomPadding(int style){
        switch (style) {
            case WidgetConstants.DAILY_WIDGET_STYLE_MODERN:
                return 30f;
            default:
                return 20f;
        }
    }

    @Override
    float getDayOfWeekAndNameBiggerTextSize(){
        return 13;
    }

    @Override
    float getDayOfWeekAndNameSmallerTextSize(){
        return 7;
    }

    @Override
    float getDateVerticalOffset() { return 16f; }

    @Override
    float getDayOfMonthBiggerPaddingLeft() { return 6f; }

    @Override
    float getDayOfMonthBiggerPaddingRight() { return 6f; }

    @Override
    float getDayOfMonthBiggerPaddingTop() { return 4f; }

    @Override
    float getDayOfMonthBiggerPaddingBottom() { return 1f; }

    @Override
    void drawDayOfWeek(Context context, RemoteViews remoteViews, DenMesiacRok today, int widgetSize){
        // small widget does not have day of week
    }

    @Override
    float getMonthBiggerTextSize(){
        return 16;
    }

    @Override
    float getMonthSmallerTextSize(){
        return 9;
    }

    @Override
    int getWidgetBiggerSizeThreshold() {
        return 72;
    }

    @Override
    int getWidgetSmallerSizeThreshold() {
        return 60;
    }

    @Override
    boolean isOtherWidgetActive(Context context){
        int[] simpleBigWidgetIds = SimpleCalendarWidgetBig.getWidgetIds(context);
        if (simpleBigWidgetIds.length != 0) {
            return true;
        }else{
            return false;
        }
    }

    @Override
    float getMonthNormalTextSize(Context context, int dailyWidgetStyle){
        final float scale = context.getResources().getDisplayMetrics().density;
        float px = 0;
        switch (dailyWidgetStyle) {
            case WidgetConstants.DAILY_WIDGET_STYLE_TRANSPARENT:
                px = context.getResources().getDimension(R.dimen.simple_widget_transparent_small_month_normal_text_size);
                break;
            case WidgetConstants.DAILY_WIDGET_STYLE_MODERN:
                px = context.getResources().getDimension(R.dimen.simple_widget_modern_small_month_normal_text_size);
                break;
            case WidgetConstants.DAILY_WIDGET_STYLE_CLASSIC:
                px = context.getResources().getDimension(R.dimen.simple_widget_classic_small_month_normal_text_size);
                break;
            case WidgetConstants.DAILY_WIDGET_STYLE_RETRO:
                px = context.getResources().getDimension(R.dimen.simple_widget_retro_small_month_normal_text_size);
        }

        return (px / scale);
    }
    @Override
    float getDayOfWeekAndNameNormalTextSize(Context context, int dailyWidgetStyle){
        final float scale = context.getResources().getDisplayMetrics().density;
        final float px;
        switch (dailyWidgetStyle) {
            case WidgetConstants.DAILY_WIDGET_STYLE_TRANSPARENT:
                px = context.getResources().getDimension(R.dimen.simple_widget_transparent_small_day_of_week_and_name_normal_text_size);
                break;
            case WidgetConstants.DAILY_WIDGET_STYLE_MODERN:
                px = context.getResources().getDimension(R.dimen.simple_widget_modern_small_day_of_week_and_name_normal_text_size);
                break;
            case WidgetConstants.DAILY_WIDGET_STYLE_CLASSIC:
                px = context.getResources().getDimension(R.dimen.simple_widget_classic_small_day_of_week_and_name_normal_text_size);
                break;
            case WidgetConstants.DAILY_WIDGET_STYLE_RETRO:
                px = context.getResources().getDimension(R.dimen.simple_widget_retro_small_day_of_week_and_name_normal_text_size);
                break;
            default:
                return 0;
        }

        return (px / scale);
    }
}
