/*
 * Lazily creates one shared AppExecutors holding a ThreadPoolHelper; double-checked locking on the
 * volatile static field gives concurrent first callers the same instance.
 */
package app.executor;

import app.profile.backup.BackupHelper;

public final class AppExecutors extends BackupHelper {
    public final ThreadPoolHelper executors;
    public static volatile AppExecutors instance;

    public AppExecutors() {
        super(0);
        this.executors = new ThreadPoolHelper();
    }

    public static AppExecutors getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (AppExecutors.class){
            if (instance == null){
                instance = new AppExecutors();
            }
        }
        return instance;
    }
}
