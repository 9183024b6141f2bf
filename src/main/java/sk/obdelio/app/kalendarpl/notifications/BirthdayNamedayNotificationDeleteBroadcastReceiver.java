/*
 * Receives the broadcast sent when the user dismisses the birthday and nameday notification, and
 * stores the current date through NotificationHelper.
 */
package sk.obdelio.app.kalendarpl.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BirthdayNamedayNotificationDeleteBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = BirthdayNamedayNotificationDeleteBroadcastReceiver.class.getSimpleName();

    /**
     * Passing true saves the date even when both notification preferences are off.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "BirthdayNamedayNotificationDeleteBroadcastReceiver.onReceive");
        // remember the date on which the notification was deleted
        NotificationHelper.saveBirthdayNamedayNotificationLastClickedOrDeletedDate(context, true);
    }
}
