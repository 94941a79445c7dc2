/*
 * Runs a batch backup on one worker: for each app a folder <backups>/<package>/<time>/ with base.apk, its
 * splits, data.tar.gz of the app's data when rooted, and backup.json. Shows "Backup i/N" on the bar and the
 * dialog, logs each result, and at the end restores the bar, the button and the dialog and tells the host.
 */
package app.multiprofile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.profile.backup.BackupHelper;
import id.my.guanyinlite.multiprofile.R;

/**
 * Runs a batch backup. startBackup rejects an empty list, prepares the bar and disables the button
 * on the calling thread, then one worker backs up the apps in order. Bar and dialog updates are
 * posted through a Handler on the main looper. Each result line goes to host.log straight from the
 * worker. backupApp catches every Exception and turns it into a result message, so one failing app
 * does not stop the batch.
 */
public class BackupProgressListener {
    private final Context context;
    private final ProfileStore profileStore;
    private final ProgressBar progressBar;
    private final Button button;
    private final ProgressDialogHelper loadingDialog;
    private final BatchHost host;
    private final Handler main = new Handler(Looper.getMainLooper());

    public BackupProgressListener(Context context, ProfileStore profileStore, ProgressBar progressBar, Button button,
                                  ProgressDialogHelper loadingDialog, BatchHost host) {
        this.context = context;
        this.profileStore = profileStore;
        this.progressBar = progressBar;
        this.button = button;
        this.loadingDialog = loadingDialog;
        this.host = host;
    }

    /**
     * Returns true at once while the worker runs. The worker reads apps by index, so the list
     * should stay unchanged until onBatchFinished.
     */
    public boolean startBackup(List<AppInfoItem> apps) {
        if (apps.isEmpty()) {
            host.toast(context.getString(R.string.status_no_app_selected), false);
            return false;
        }
        int total = apps.size();
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(total);
        progressBar.setProgress(0);
        button.setEnabled(false);
        new Thread(() -> {
            for (int i = 0; i < total; i++) {
                // The bar counts finished apps while the dialog names the current one. For the
                // first of 5, the bar is at 0 and the message reads Backup 1/5.
                int n = i;
                main.post(() -> {
                    progressBar.setProgress(n);
                    loadingDialog.showMessage("Backup " + (n + 1) + "/" + total + "\u2026");
                });
                host.log(backupApp(apps.get(i)));
            }
            // Posted after every progress post, so the handler runs it last and the bar is hidden
            // only after its final update.
            main.post(() -> {
                progressBar.setVisibility(View.GONE);
                button.setEnabled(true);
                loadingDialog.dismissDialog();
                host.onBatchFinished();
            });
        }).start();
        return true;
    }

    private String backupApp(AppInfoItem item) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(item.packageName, 0);
            ApplicationInfo ai = pi.applicationInfo;
            BackupEntry e = new BackupEntry();
            // The folder is named from this time at second precision, as yyyyMMdd_HHmmss.
            // Locale.US keeps the digits ASCII.
            e.time = System.currentTimeMillis();
            e.dir = new File(new File(profileStore.getBackupsDir(profileStore.getActiveProfile()), item.packageName),
                    new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(e.time)));
            // mkdirs returns false when the folder already exists. Two backups of one package
            // within the same second therefore end in the failure message rather than sharing a
            // folder.
            if (!e.dir.mkdirs()) throw new IOException("Folder " + e.dir + " tidak bisa dibuat");
            e.packageName = item.packageName;
            e.label = item.label;
            e.versionName = pi.versionName;
            e.versionCode = pi.getLongVersionCode();
            Files.copy(new File(ai.sourceDir).toPath(), new File(e.dir, "base.apk").toPath());
            e.apks.add("base.apk");
            // Splits keep their own file names, so apkFiles can hand the full set back to the
            // installer on restore.
            if (ai.splitSourceDirs != null) for (String split : ai.splitSourceDirs) {
                File f = new File(split);
                Files.copy(f.toPath(), new File(e.dir, f.getName()).toPath());
                e.apks.add(f.getName());
            }
            // Data is archived only when rooted and a data folder exists. hasData is true only
            // when tar exits with 0, so a failed archive still leaves an APK-only backup.
            if (host.isRooted() && ai.dataDir != null) e.hasData = BackupHelper.runSu("tar -czf "
                    + BackupHelper.quote(new File(e.dir, "data.tar.gz").getPath()) + " -C " + BackupHelper.quote(ai.dataDir) + " .", null) == 0;
            // backup.json is written last. A folder whose copies failed partway has no JSON, so
            // BackupEntry.list never sees it.
            e.write();
            return "Backup OK: " + item.label + (e.hasData ? " (APK + data)" : " (APK)");
        } catch (Exception ex) {
            return "Backup gagal: " + item.label + " \u2014 " + ex.getMessage();
        }
    }
}
