/*
 * Submits a task to the shared AppExecutors pool and checks, by the "app-executor-" thread-name
 * prefix, that it ran on one of the pool's threads.
 */
package app.executor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppExecutorsTest {
    @Test
    public void sharedPoolRunsWork() throws Exception {
        String thread = AppExecutors.getInstance().executors.executor.submit(() -> Thread.currentThread().getName()).get();
        assertTrue(thread, thread.startsWith("app-executor-"));
    }
}
