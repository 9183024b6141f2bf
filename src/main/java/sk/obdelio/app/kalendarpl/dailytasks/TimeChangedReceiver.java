/*
 * Responds to a broadcast by creating a DailyTasksExecutor and calling
 * executeDailyTasksIfNecessary(false, true) synchronously inside onReceive.
 */
package sk.obdelio.app.kalendarpl.dailytasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TimeChangedReceiver extends BroadcastReceiver {

    private static final String TAG = "TimeChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "TimeChangedReceiver.onReceive");

        DailyTasksExecutor daily = new DailyTasksExecutor(context);
        daily.executeDailyTasksIfNecessary(false, true);
    }
}
