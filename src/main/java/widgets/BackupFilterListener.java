/*
 * Spinner listener for the backup-status filter: 0 all, 1 with a backup, 2 without one.
 */
package widgets;

import android.view.View;
import android.widget.AdapterView;

import id.my.guanyinlite.multiprofile.BackupActivity;

public class BackupFilterListener implements AdapterView.OnItemSelectedListener {
    private final BackupActivity activity;

    public BackupFilterListener(int kind, BackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is stored unchanged as the loader's backupFilter, so the spinner's
        // items must stay in the order 0 all, 1 with a backup, 2 without; refreshFilter then
        // reapplies the filtering.
        BackupActivity.appLoaderOf(activity).backupFilter = position;
        BackupActivity.refreshFilter(activity);
    }

    /**
     * Nothing selected leaves the current filter as it was.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
