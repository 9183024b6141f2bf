/*
 * Runs a widget update from a broadcast, which is the path WidgetUpdater takes when power save
 * mode is on. Once a placed widget is confirmed, it holds a partial wake lock and calls goAsync so
 * the broadcast stays open. After a delay it reads the update type and optional count from the
 * intent and hands them to WidgetUpdateExecutor.
 */
package sk.obdelio.app.kalendarpl.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

public class WidgetUpdateBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = WidgetUpdateBroadcastReceiver.class.getSimpleName();

    private static final Object broadcastReceiverlock = new Object();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG,"WidgetUpdateBroadcastReceiver.onReceive");

        synchronized (broadcastReceiverlock) {

            if (!WidgetHelper.isAnyWidgetActive(context)) {
                // no widget active, so no need to start any service or thread
                return;
            }

            final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The wake lock keeps the CPU running through the delayed update and is released only
            // after the update returns.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MeninyNotificationShowBroadcastReceiver:wakelocktag");
            wakeLock.acquire();

            // keep the broadcast alive and run the update after a delay
            final PendingResult result = goAsync();
            // A Handler created without a looper posts to the thread running onReceive. The
            // runnable runs there after 1000 ms, then sleeps another second, so the update starts
            // about two seconds after receipt.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // A missing type defaults to a full update, and a missing count defaults to
                    // the not-available sentinel, which makes the executor query contacts.
                    int updateType = intent.getIntExtra(WidgetUpdateExecutor.JOB_EXTRAS_UPDATE_TYPE, WidgetConstants.WIDGET_UPDATE_TYPE_FULL_UPDATE);
                    int namedayBirthdayCount = intent.getIntExtra(WidgetUpdateExecutor.JOB_EXTRAS_NAMEDAY_BIRTHDAY_COUNT, WidgetUpdateExecutor.NAMEDAY_BIRTHDAY_COUNT_NOT_AVAILABLE);
                    WidgetUpdateExecutor.prepareDataAndInitiateWidgetUpdate(context, updateType, namedayBirthdayCount);
                    wakeLock.release();
                    result.finish();
                }
            }, 1000);
        }

    }
}
