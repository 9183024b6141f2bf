/*
 * Re-plans the nameday alarm unless a notification was already shown on the current date, and
 * holds a partial wake lock while doing so.
 */
package sk.obdelio.app.kalendarpl.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.Calendar;

import sk.obdelio.app.kalendarpl.utils.AppUtils;

public class NotificationAlarmTimeChangedReceiver extends BroadcastReceiver {
    public NotificationAlarmTimeChangedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NotificationAlarmTimeChangedReceiver:wakelocktag");
        wakeLock.acquire();

        int todayInt = AppUtils.calendarToInt(Calendar.getInstance());
        int lastTimeNotificationWasShown = MeninyNotificationAlarmHelper.getLastTimeNotificationWasShown(context);

        if (lastTimeNotificationWasShown != todayInt) {
            // Both today's and tomorrow's alarms are cancelled first, because the helper skips
            // creating an alarm whose PendingIntent still exists; setOrCancelAlarms(false) can
            // then schedule one for a minute ahead.
            MeninyNotificationAlarmHelper.cancelAlarms(context);
            MeninyNotificationAlarmHelper.setOrCancelAlarms(context, false);
        }

        wakeLock.release();
    }
}
