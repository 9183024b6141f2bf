/*
 * Asks WidgetUpdater for an event-reminder widget update on each broadcast, passing 7000 ms.
 * Broadcasts arriving within the first 30 seconds of uptime are ignored.
 */
package sk.obdelio.app.kalendarpl.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class CalendarChangedReceiver extends BroadcastReceiver {
    private static final String TAG = CalendarChangedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "CalendarChangedReceiver.onReceive");
        long elapsedRealtimeMs = SystemClock.elapsedRealtime();
        long elapsedRealtimes = elapsedRealtimeMs / 1000;
        // Integer division floors, so 30999 ms counts as 30 s and is still skipped.
        if (elapsedRealtimes > 30)
            WidgetUpdater.updateWidgets(context, WidgetConstants.WIDGET_UPDATE_TYPE_EVENT_REMINDER_UPDATE, null, 7000l);
    }
}
