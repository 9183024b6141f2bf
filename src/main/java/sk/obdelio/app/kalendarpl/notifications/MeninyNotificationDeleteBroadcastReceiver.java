/*
 * Receives the broadcast sent when the nameday notification is dismissed, and stores today's date
 * as clicked or deleted.
 */
package sk.obdelio.app.kalendarpl.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MeninyNotificationDeleteBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("kalendarsk1", "MeninyNotificationDeleteBroadcastReceiver.onReceive");

        // true stores the date even when the nameday notifications setting is off.
        MeninyNotificationAlarmHelper.saveLastClickedOrDeletedNotification(context, true);
    }
}
