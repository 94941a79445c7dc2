/*
 * Restores one backup: installs its APKs, then, when rooted and the backup holds data, unpacks data.tar.gz into
 * the app's data folder and gives it back to the app's uid. Logs the result and reports it.
 */
package app.multiprofile;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.util.function.BiConsumer;

import app.profile.backup.BackupHelper;
import base.Installer;
import core.RootLogHost;

/**
 * Restores a backup in two stages. installer.install receives the entry's APK files, and its
 * callback decides whether data follows. If the install fails, or there is no data or no root, the
 * install result goes straight to report. Otherwise restoreData runs on a new thread and its
 * result replaces the install result. done may therefore run on the installer's callback thread or
 * on that data thread.
 */
public class RestoreManager {
    private final Context context;
    private final RootLogHost host;
    public final Installer installer;

    public RestoreManager(Context context, ProfileStore profileStore, RootLogHost host) {
        this.context = context;
        this.host = host;
        this.installer = new Installer(context);
    }

    public void restore(BackupEntry entry, BiConsumer<Boolean, String> done) {
        installer.install(entry.apkFiles(), (ok, message) -> {
            if (!ok || !entry.hasData || !host.isRooted()) {
                report(entry, ok, message, done);
                return;
            }
            // This message is logged only when restoreData fails. On success it still reaches done
            // together with true.
            new Thread(() -> report(entry, restoreData(entry), "data gagal dipulihkan", done)).start();
        });
    }

    private boolean restoreData(BackupEntry entry) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(entry.packageName, 0);
            // An app with no data folder to fill counts as restored.
            if (ai.dataDir == null) return true;
            String dataDir = BackupHelper.quote(ai.dataDir);
            // chown runs only if tar succeeded, because of &&. Both paths are quoted, so spaces or
            // quotes inside them stay a single argument.
            return BackupHelper.runSu("tar -xzf " + BackupHelper.quote(new File(entry.dir, "data.tar.gz").getPath())
                    + " -C " + dataDir + " && chown -R " + ai.uid + ":" + ai.uid + " " + dataDir, null) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    private void report(BackupEntry entry, boolean ok, String message, BiConsumer<Boolean, String> done) {
        host.log(ok ? "Restore OK: " + entry.label : "Restore gagal: " + entry.label + " \u2014 " + message);
        done.accept(ok, message);
    }
}
