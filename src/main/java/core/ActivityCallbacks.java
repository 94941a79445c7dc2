/*
 * The one bridge from the helpers to BackupActivity's static forwarders.
 */
package core;

import app.multiprofile.AppInfoItem;
import id.my.guanyinlite.multiprofile.BackupActivity;

/**
 * Only onRootResult moves to the UI thread through runOnUiThread; the other two methods call
 * BackupActivity's static forwarders directly on whichever thread invokes them.
 */
public class ActivityCallbacks {
    private final BackupActivity activity;

    public ActivityCallbacks(BackupActivity activity) {
        this.activity = activity;
    }

    public void onRootResult(boolean rooted) {
        activity.runOnUiThread(() -> BackupActivity.handleRootResult(activity, rooted));
    }

    public void openAppBackups(AppInfoItem item) {
        BackupActivity.openAppBackups(activity, item);
    }

    public void onSelectionChanged() {
        BackupActivity.handleSelectionChanged(activity);
    }
}
