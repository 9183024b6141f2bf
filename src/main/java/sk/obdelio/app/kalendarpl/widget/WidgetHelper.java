/*
 * Reports whether any small or big calendar widget is placed by adding both providers'
 * AppWidgetManager id counts; zero means updates can be skipped.
 */
package sk.obdelio.app.kalendarpl.widget;

import android.content.Context;

public class WidgetHelper {

    public static boolean isAnyWidgetActive(Context context){
        int smallWidgets =  SimpleCalendarWidgetSmall.getWidgetIds(context).length;
        int bigWidgets =  SimpleCalendarWidgetBig.getWidgetIds(context).length;
        return (smallWidgets + bigWidgets) > 0;
    }
}
