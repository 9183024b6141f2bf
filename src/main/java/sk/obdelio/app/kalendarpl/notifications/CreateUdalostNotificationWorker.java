/*
 * Background work that schedules event reminder alarms through UdalostNotificationAlarmHelper. The
 * boolean input IS_INVOKED_BY_BOOT_COMPLETED_PARAM, read once in the constructor and false when
 * absent, chooses setAlarmsAfterBoot over setFutureAlarms. doWork always reports success.
 */
package sk.obdelio.app.kalendarpl.notifications;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class CreateUdalostNotificationWorker extends Worker {

    private static final String TAG = CreateUdalostNotificationWorker.class.getSimpleName();
    /**
     * Key of the input flag; a true value makes doWork call setAlarmsAfterBoot.
     */
    public static String IS_INVOKED_BY_BOOT_COMPLETED_PARAM = "is_invoked_by_boot_completed_param";

    Context context;
    boolean isInvokedByBootCompleted;

    public CreateUdalostNotificationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
        isInvokedByBootCompleted = getInputData().getBoolean(IS_INVOKED_BY_BOOT_COMPLETED_PARAM, false);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "in CreateUdalostNotificationWorker, isInvokedByBootCompleted=" + isInvokedByBootCompleted);
        if (isInvokedByBootCompleted) {
            UdalostNotificationAlarmHelper.setAlarmsAfterBoot(context);
        }
        else {
            UdalostNotificationAlarmHelper.setFutureAlarms(context);
        }
        return Result.success();
    }
}
