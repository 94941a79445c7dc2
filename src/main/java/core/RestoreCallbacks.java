/*
 * The three roles of a batch restore's queue, served through its RestoreUi: a step shows "Restore n/N" and
 * starts that entry's restore, a finished item moves the bar, and the end hands back to RestoreUi.finish().
 */
package core;

import java.util.function.BiConsumer;

import app.multiprofile.BackupEntry;
import app.multiprofile.RestoreUi;

public class RestoreCallbacks {
    private final RestoreUi ui;

    public RestoreCallbacks(RestoreUi ui) {
        this.ui = ui;
    }

    public void step(int n, int total, BackupEntry entry, BiConsumer<Boolean, String> done) {
        ui.loadingDialog.showMessage("Restore " + n + "/" + total + "\u2026");
        ui.manager.restore(entry, done);
    }

    public void itemDone(int done) {
        ui.progressBar.setProgress(done);
    }

    public void finish() {
        ui.finish();
    }
}
