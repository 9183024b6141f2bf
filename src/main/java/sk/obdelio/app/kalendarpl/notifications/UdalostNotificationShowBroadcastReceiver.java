package sk.obdelio.app.kalendarpl.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import sk.obdelio.app.kalendarpl.data.Udalost;
import sk.obdelio.app.kalendarpl.db.KalendarDBHelper;

/**
 * Receives an event's reminder alarm and posts its notification; also notes when an event
 * notification is removed.
 */
public class UdalostNotificationShowBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Removal is handled first; any action other than these two is ignored.
        if (UdalostNotificationAlarmHelper.ACTION_UDALOST_NOTIFICATION_DELETE.equals(intent.getAction())) {
            UdalostNotificationAlarmHelper.saveLastClickedOrDeleted(context);
            return;
        }
        if (!UdalostNotificationAlarmHelper.ACTION_UDALOST_NOTIFICATION_SHOW.equals(intent.getAction())) {
            return;
        }
        long eventId = intent.getLongExtra(UdalostNotificationAlarmHelper.EXTRA_EVENT_ID, 0);
        long casUdalosti = intent.getLongExtra(UdalostNotificationAlarmHelper.EXTRA_CAS_UDALOSTI, 0);

        // The event is read again: one deleted in the meantime shows nothing.
        ArrayList<Udalost> instances = new KalendarDBHelper(context).readInstance(casUdalosti, casUdalosti, eventId);
        for (Udalost udalost : instances) {
            // The zero-length range and the casOd check pick the very instance the alarm was set
            // for. Missing extras read as 0; a moved start or a switched-off reminder shows
            // nothing.
            if (udalost.casOd == casUdalosti && udalost.upozornenie) {
                UdalostNotificationAlarmHelper.showNotification(context, udalost);
                break;
            }
        }
    }
}
