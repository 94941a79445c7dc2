/*
 * The dialog with one app's backups in the active profile, newest first. BackupActivity builds the dialog and
 * fills the view fields; refreshEntries lists each backup's date, version and whether data is there, with
 * Restore and Delete buttons, or shows tvEmpty.
 */
package core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.multiprofile.AppInfoItem;
import app.multiprofile.BackupEntry;
import app.multiprofile.BackupHost;
import app.multiprofile.ProfileStore;
import app.multiprofile.RestoreManager;
import app.profile.backup.BackupHelper;
import callbacks.ContextCallback;
import id.my.guanyinlite.multiprofile.R;

/**
 * BackupActivity must set llEntries and tvEmpty before refreshEntries runs, and dialog before a
 * PopupClickListener fires, since these fields are read without checks.
 */
public class AppBackupsPopup {
    public final Context context;
    public final ProfileStore profileStore;
    public final AppInfoItem app;
    final RestoreManager restoreManager;
    final BackupHost host;
    public Dialog dialog;
    public TextView tvTitle, tvProfile, tvEmpty;
    public LinearLayout llEntries;

    public AppBackupsPopup(Context context, ProfileStore profileStore, AppInfoItem app, RestoreManager restoreManager, BackupHost host) {
        this.context = context;
        this.profileStore = profileStore;
        this.app = app;
        this.restoreManager = restoreManager;
        this.host = host;
    }

    /**
     * Rebuilds the list from scratch on each call: all rows are removed, one row is added per
     * entry in the order BackupEntry.list returns, and tvEmpty is visible only when there are
     * none.
     */
    public void refreshEntries() {
        List<BackupEntry> entries = BackupEntry.list(profileStore, app.packageName);
        llEntries.removeAllViews();
        tvEmpty.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        for (BackupEntry entry : entries) {
            LinearLayout row = new LinearLayout(context);
            row.setPadding(0, 6, 0, 6);
            TextView info = new TextView(context);
            // An entry with versionName 0.9 and hasData false reads as its date and time in the
            // device locale, a newline, then "v0.9  •  APK saja".
            info.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date(entry.time))
                    + "\nv" + entry.versionName + "  \u2022  " + (entry.hasData ? "APK + data" : "APK saja"));
            // Zero width with weight 1 gives the text all space left after the Restore and Delete
            // buttons.
            row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            Button restore = new Button(context);
            restore.setText(R.string.btn_restore);
            restore.setOnClickListener(v -> restore(entry));
            row.addView(restore);
            Button delete = new Button(context);
            delete.setText(R.string.btn_delete);
            delete.setOnClickListener(v -> confirmDelete(entry));
            row.addView(delete);
            llEntries.addView(row);
        }
    }

    private void restore(BackupEntry entry) {
        // The restore result may arrive off the main thread, so hiding the loading dialog and
        // refreshing are posted through ContextCallback; they run whether the restore succeeded or
        // not.
        host.showLoading("Restore " + app.label + "\u2026");
        restoreManager.restore(entry, (ok, message) -> new ContextCallback(context).post(() -> {
            host.hideLoading();
            changed();
        }));
    }

    private void confirmDelete(BackupEntry entry) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.btn_delete)
                .setMessage("Hapus backup ini?\n\n" + entry.dir.getName())
                .setPositiveButton(R.string.btn_delete, (d, w) -> {
                    // The folder is deleted only when it lies inside the active profile's backups
                    // folder; otherwise && skips entry.delete and the failure toast shows, and the
                    // list refreshes either way.
                    boolean inside = BackupHelper.isInsideDir(profileStore.getBackupsDir(profileStore.getActiveProfile()), entry.dir);
                    host.toast(inside && entry.delete() ? "Backup dihapus." : "Gagal menghapus backup.", false);
                    changed();
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /**
     * The host is told first, then the popup rebuilds its own rows from disk.
     */
    private void changed() {
        host.onBackupsChanged(app);
        refreshEntries();
    }
}
