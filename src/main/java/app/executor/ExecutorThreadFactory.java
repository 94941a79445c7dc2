/*
 * Names the threads of ThreadPoolHelper's pool and keeps them from holding the process open.
 */
package app.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ExecutorThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "app-executor-" + count.incrementAndGet());
        t.setDaemon(true);
        return t;
    }
}
