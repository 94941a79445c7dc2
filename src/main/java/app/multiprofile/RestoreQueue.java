/*
 * Restores backups one after another: each step reports its progress and hands its entry on to be restored;
 * when that restore is done, the next step is posted to the main thread, and after the last one onFinished runs.
 */
package app.multiprofile;

import java.util.List;

import callbacks.ContextCallback;
import core.RestoreCallbacks;

public class RestoreQueue {
    private final List<BackupEntry> entries;
    private final RestoreCallbacks onProgress, onItemDone, onFinished;
    private final ContextCallback mainThread;
    private int next;
    public boolean started;

    public RestoreQueue(List<BackupEntry> entries, RestoreCallbacks onProgress, ContextCallback mainThread,
                        RestoreCallbacks onItemDone, RestoreCallbacks onFinished) {
        this.entries = entries;
        this.onProgress = onProgress;
        this.mainThread = mainThread;
        this.onItemDone = onItemDone;
        this.onFinished = onFinished;
    }

    public void advance() {
        if (next == entries.size()) {
            onFinished.finish();
            return;
        }
        int done = ++next;
        onProgress.step(done, entries.size(), entries.get(done - 1), (ok, message) -> mainThread.post(() -> {
            onItemDone.itemDone(done);
            advance();
        }));
    }
}
