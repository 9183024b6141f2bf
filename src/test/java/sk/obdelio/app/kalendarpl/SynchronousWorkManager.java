package sk.obdelio.app.kalendarpl;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.concurrent.Executor;

/**
 * Test set-up: a WorkManager of the test's own application on an in-memory database that runs
 * enqueued work at once on the calling thread (what work-testing's helper does; that library is
 * not served by the registry). WorkManager keeps its instance in a static field, which outlives
 * one test's application, so each test installs its own and removes it afterwards.
 */
public final class SynchronousWorkManager {

    private SynchronousWorkManager() {
    }

    public static void install(Context context) {
        // Every task runs at once on the caller's thread, so enqueued work has finished before the
        // enqueue call returns.
        final Executor direct = Runnable::run;
        // WorkManager's background executor must be a SerialExecutor; wrapping the direct executor
        // keeps it inline too.
        final SerialExecutor serial = new SerialExecutor(direct);
        TaskExecutor taskExecutor = new TaskExecutor() {
            public void postToMainThread(Runnable runnable) {
                runnable.run();
            }

            public Executor getMainThreadExecutor() {
                return direct;
            }

            public void executeOnBackgroundThread(Runnable runnable) {
                runnable.run();
            }

            public SerialExecutor getBackgroundExecutor() {
                return serial;
            }
        };
        // The worker executor is direct as well, so a worker runs inline and not on a pool thread.
        Configuration configuration = new Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build();
        // The true selects the in-memory database, so no work records carry over from one test to
        // the next.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context.getApplicationContext(), configuration, taskExecutor, true));
    }

    public static void uninstall() {
        // Clears the static instance; otherwise the next test's application would get this test's
        // WorkManager.
        WorkManagerImpl.setDelegate(null);
    }
}
