/*
 * An IntentService whose handler does nothing; the show receiver builds its PendingIntent to
 * cancel an older alarm.
 */
package sk.obdelio.app.kalendarpl.notifications;

import android.app.IntentService;
import android.content.Intent;

public class MeninyNotificationShowService extends IntentService {

    public MeninyNotificationShowService() {
        super("MeninyNotificationShowService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
    }

}
