/*
 * One backup: the folder <backups>/<package>/<yyyyMMdd_HHmmss>/ with backup.json, base.apk, each split under
 * its own name and data.tar.gz when the app's data was saved. Reads and writes backup.json and lists a
 * package's backups, newest first.
 */
package app.multiprofile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.profile.backup.BackupHelper;

/**
 * Holds one backup's metadata and the folder it lives in. read parses backup.json and sets dir to
 * that file's folder. write saves the same fields back into dir, and apkFiles resolves the stored
 * bare file names against dir. list collects the .json files under the package folder of the
 * active profile, keeps those that parse and name the same package, and sorts them newest first.
 * latest returns the head of that list, or null.
 */
public class BackupEntry {
    public File dir;
    public String packageName, label, versionName;
    public long versionCode, time;
    public final List<String> apks = new ArrayList<>();
    public boolean hasData;

    /**
     * package, time and apks are required and throw JSONException when missing. label falls back
     * to the package name, versionName to an empty string, versionCode to 0 and hasData to false.
     */
    public static BackupEntry read(File json) throws IOException, JSONException {
        JSONObject o = new JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
        BackupEntry e = new BackupEntry();
        e.dir = json.getParentFile();
        e.packageName = o.getString("package");
        e.label = o.optString("label", e.packageName);
        e.versionName = o.optString("versionName");
        e.versionCode = o.optLong("versionCode");
        e.time = o.getLong("time");
        JSONArray apks = o.getJSONArray("apks");
        for (int i = 0; i < apks.length(); i++) e.apks.add(apks.getString(i));
        e.hasData = o.optBoolean("hasData");
        return e;
    }

    public void write() throws IOException, JSONException {
        JSONObject o = new JSONObject().put("package", packageName).put("label", label)
                .put("versionName", versionName).put("versionCode", versionCode).put("time", time)
                .put("apks", new JSONArray(apks)).put("hasData", hasData);
        // Overwrites any existing backup.json. dir must already exist, since nothing here creates
        // it.
        Files.write(new File(dir, "backup.json").toPath(), o.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    public List<File> apkFiles() {
        List<File> files = new ArrayList<>();
        for (String name : apks) files.add(new File(dir, name));
        return files;
    }

    /**
     * Deletes only the files directly inside dir. The final delete returns false while dir still
     * holds anything.
     */
    public boolean delete() {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
        return dir.delete();
    }

    // Semua backup satu paket di profil aktif, terbaru lebih dulu; backup.json yang rusak dilewati.
    public static List<BackupEntry> list(ProfileStore store, String packageName) {
        List<File> jsons = new ArrayList<>();
        BackupHelper.findJsonFilesRecursive(new File(store.getBackupsDir(store.getActiveProfile()), packageName), jsons, 0);
        List<BackupEntry> entries = new ArrayList<>();
        for (File json : jsons) {
            try {
                BackupEntry e = read(json);
                // An entry whose package field differs from the folder's package is dropped, so it
                // never shows up under another app.
                if (packageName.equals(e.packageName)) entries.add(e);
            } catch (IOException | JSONException ignored) {
            }
        }
        // Comparing b before a puts the largest time first.
        entries.sort((a, b) -> Long.compare(b.time, a.time));
        return entries;
    }

    public static BackupEntry latest(ProfileStore store, String packageName) {
        List<BackupEntry> entries = list(store, packageName);
        return entries.isEmpty() ? null : entries.get(0);
    }
}
