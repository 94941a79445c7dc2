/*
 * Base class of the executors, and the static file, dialog and root helpers that the backup screens share.
 * Backup folders are found by their JSON files, renames stay inside the backups root, and root commands run
 * through "su -c".
 */
package app.profile.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.EditText;

import id.my.guanyinlite.multiprofile.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupHelper {
    /** Backups sit at <backups>/<package>/<time>/backup.json; deeper folders are not searched. */
    public static final int MAX_JSON_DEPTH = 3;

    public BackupHelper(int flags) {
    }

    // Membuka layar izin akses semua file bila belum diberikan.
    public static void requestStoragePermission(Activity activity) {
        if (Environment.isExternalStorageManager(Environment.getExternalStorageDirectory())) return;
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
    }

    public static void findJsonFilesRecursive(File dir, List<File> out, int depth) {
        File[] files = dir.listFiles();
        if (files == null || depth > MAX_JSON_DEPTH) return;
        for (File f : files) {
            if (f.isDirectory()) findJsonFilesRecursive(f, out, depth + 1);
            else if (f.getName().endsWith(".json")) out.add(f);
        }
    }

    public static boolean isInsideDir(File root, File file) {
        try {
            return file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean renameBackupDir(File root, File oldDir, String newName) {
        if (newName == null || newName.trim().isEmpty() || newName.contains("/") || newName.contains("\\")) return false;
        File target = new File(oldDir.getParentFile(), newName.trim());
        return isInsideDir(root, oldDir) && isInsideDir(root, target) && !target.exists() && oldDir.renameTo(target);
    }

    public static void showRenameDialog(Context context, String name, Consumer<String> onName) {
        EditText input = new EditText(context);
        input.setText(name);
        input.setSingleLine(true);
        new AlertDialog.Builder(context)
                .setTitle(R.string.btn_rename)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String newName = input.getText().toString().trim();
                    if (!newName.isEmpty()) onName.accept(newName);
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    public static void addFileToZip(File file, String name, ZipOutputStream zos) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        Files.copy(file.toPath(), zos);
        zos.closeEntry();
    }

    /** Runs one command as root; its output goes to out when given. Returns the exit status, -1 when su fails. */
    public static int runSu(String command, StringBuilder out) {
        try {
            Process p = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
            try (InputStream in = p.getInputStream()) {
                String text = new String(in.readAllBytes());
                if (out != null) out.append(text);
            }
            return p.waitFor();
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    public static String quote(String path) {
        return "'" + path.replace("'", "'\\''") + "'";
    }
}
