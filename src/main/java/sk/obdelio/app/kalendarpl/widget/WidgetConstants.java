/*
 * Integer codes passed between the widget updater, the job service, the broadcast receiver and the
 * executor. They cover the kind of update requested, the kind of events found today, a three-way
 * birthday-or-nameday flag and the daily widget style.
 */
package sk.obdelio.app.kalendarpl.widget;

public class WidgetConstants {

    /**
     * A full update recomputes both event and nameday data; each reminder kind recomputes only its
     * own part.
     */
    public static final int WIDGET_UPDATE_TYPE_FULL_UPDATE = 1;
    public static final int WIDGET_UPDATE_TYPE_NAMEDAY_REMINDER_UPDATE = 2;
    public static final int WIDGET_UPDATE_TYPE_EVENT_REMINDER_UPDATE = 3;
    public static final int WIDGET_UPDATE_TYPE_AUTOMATIC_UPDATE = 4;

    public static final int WIDGET_EVENT_TYPE_NO_EVENT = 0;
    public static final int WIDGET_EVENT_TYPE_TIME_EVENT = 1;
    public static final int WIDGET_EVENT_TYPE_ALL_DAY_EVENT = 2;
    public static final int WIDGET_EVENT_TYPE_BOTH_EVENTS = 3;
    public static final int WIDGET_EVENT_TYPE_UNKNOWN = 4;

    public static final int WIDGET_HAS_BIRTHDAY_OR_NAMEDAY_FALSE = 0;
    public static final int WIDGET_HAS_BIRTHDAY_OR_NAMEDAY_TRUE = 1;
    public static final int WIDGET_HAS_BIRTHDAY_OR_NAMEDAY_UNKNOWN = 2;

    public static final int DAILY_WIDGET_STYLE_RETRO = 0;
    public static final int DAILY_WIDGET_STYLE_CLASSIC = 1;
    public static final int DAILY_WIDGET_STYLE_MODERN = 2;
    public static final int DAILY_WIDGET_STYLE_TRANSPARENT = 3;
}
