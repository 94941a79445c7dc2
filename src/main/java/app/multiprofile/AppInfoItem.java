/*
 * One installed app as the lists show it. ExtractActivity fills the version name and code; the backup list
 * keeps the app's latest backup in backupEntry.
 */
package app.multiprofile;

import android.content.pm.ApplicationInfo;

import java.io.File;

public class AppInfoItem {
    public String label;
    public String packageName;
    public String versionName;
    public long versionCode;
    public long appSize;
    public ApplicationInfo appInfo;
    public boolean selected;
    public BackupEntry backupEntry;

    public static long getApkSize(ApplicationInfo ai) {
        long size = new File(ai.sourceDir).length();
        if (ai.splitSourceDirs != null) for (String split : ai.splitSourceDirs) size += new File(split).length();
        return size;
    }
}
