/*
 * Creates a fixed pool of four threads from ExecutorThreadFactory on construction and keeps it in
 * executor for background work, and reports whether the calling thread owns Android's main Looper.
 */
package app.executor;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.profile.backup.BackupHelper;

public final class ThreadPoolHelper extends BackupHelper {

    public Object tag;
    public final ExecutorService executor;

    public ThreadPoolHelper() {
        super(0);
        executor = Executors.newFixedThreadPool(4, new ExecutorThreadFactory());
    }

    public final boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

}
