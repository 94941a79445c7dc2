/*
 * The backup screen's small posted jobs, picked by kind: 13 appends a line to the log panel and scrolls to its
 * end; 14 runs the root check ("su -c id" answering uid=0) and hands the result to the ActivityCallbacks.
 */
package app.multiprofile;

import android.view.View;

import app.profile.backup.BackupHelper;
import core.ActivityCallbacks;

public class TaskRunnable implements Runnable {
    private final Object target;
    private final int kind;
    private final Object arg;

    public TaskRunnable(Object target, int kind, Object arg) {
        this.target = target;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        if (kind == 13) {
            LogPanelToggle panel = (LogPanelToggle) target;
            panel.logView.append((String) arg);
            panel.panel.post(() -> panel.panel.fullScroll(View.FOCUS_DOWN));
        } else if (kind == 14) {
            StringBuilder out = new StringBuilder();
            BackupHelper.runSu("id", out);
            ((ActivityCallbacks) arg).onRootResult(out.indexOf("uid=0") >= 0);
        }
    }
}
