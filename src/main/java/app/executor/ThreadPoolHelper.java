/*
 * Creates a fixed pool of four threads from ExecutorThreadFactory on construction, and reports
 * whether the calling thread owns Android's main Looper.
 */
package app.executor;

import android.os.Looper;

import java.util.concurrent.Executors;

import app.profile.backup.BackupHelper;

public final class ThreadPoolHelper extends BackupHelper {

    public Object tag;

    public ThreadPoolHelper() {
        super(0);
        int cores = 4;
        Executors.newFixedThreadPool(cores, new ExecutorThreadFactory());
    }

    public final boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

}
