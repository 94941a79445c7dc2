/*
 * What the per-app backups popup asks of its screen.
 */
package app.multiprofile;

import core.RootLogHost;

public interface BackupHost extends RootLogHost, ProgressView {
    void onBackupApp(AppInfoItem item);
    void onBackupsChanged(AppInfoItem item);
}
