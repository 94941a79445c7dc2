/*
 * Lists installed non-system apps and copies a chosen app's APK into Download/GuanYinApkBackup
 * through MediaStore. onCreate starts a worker thread that scans and sorts the apps. That thread
 * hands the list back on the UI thread, which fills appList, filteredList and a new adapter; the
 * search box filters through FilterWatcher. extract writes a single .apk, or a .apks zip when the
 * app has split APKs, remembers the saved Uri, and shows a dialog whose buttons share, open or
 * locate that file. Static wrappers give other classes holding the activity access to its private
 * members and actions.
 */
package id.my.guanyinlite.multiprofile;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import base.BaseActivity;

import app.profile.backup.BackupHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipOutputStream;

import app.multiprofile.ProfileOrAppListAdapter;
import app.multiprofile.FilterWatcher;
import app.multiprofile.AppInfoItem;

/**
 * Extract APK.
 *
 * Simpan file di Download/GuanYinApkBackup/
 */
public class ExtractActivity extends BaseActivity {

    /**
     * Resolves to Download/GuanYinApkBackup. The hard-coded folder in extract's savedPath and in
     * extractFolderDocumentId must name the same place, or the dialog shows or opens a different
     * folder than the one written.
     */
    public static final String EXTRACT_RELATIVE_PATH =
            android.os.Environment.DIRECTORY_DOWNLOADS + "/GuanYinApkBackup";

    private EditText    etSearch;
    private ListView    lvApps;
    private ProgressBar progressBar;
    private PackageManager pm;

    /**
     * appList holds every scanned app, and filteredList starts as a full copy; both are final and
     * only cleared and refilled, so references handed out by the accessors stay valid.
     */
    private final List<AppInfoItem> appList      = new ArrayList<>();
    private final List<AppInfoItem> filteredList = new ArrayList<>();

    /**
     * Set only after a file is fully written. The dialog's share and open buttons read this
     * instead of the item, so it refers to the most recent successful extraction.
     */
    private Uri lastSavedUri = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extract);
        etSearch    = findViewById(R.id.etSearch);
        lvApps      = findViewById(R.id.lvApps);
        progressBar = findViewById(R.id.progressBar);
        pm = getPackageManager();
        // Must run after pm and the views are assigned, because the worker uses pm and the UI
        // callback uses lvApps and progressBar.
        loadApps();
        setupSearch();
    }

    private void loadApps() {
        progressBar.setVisibility(View.VISIBLE);
        // Scanning queries PackageManager for every package, so it runs off the UI thread, and its
        // result comes back through runOnUiThread.
        new Thread(this::scanInstalledAppsAction).start();
    }

    private void setupSearch() {
        etSearch.addTextChangedListener(new FilterWatcher(0, this));
    }

    /**
     * Performs the blocking copy on the calling thread and reports through runOnUiThread either
     * way. Success, or any exception including a missing package, ends in the dialog or a toast,
     * and both of these hide progressBar.
     */
    private void extract(AppInfoItem item) {
        Uri uri = null;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(item.packageName, 0);
            // An app counts as split only when splitSourceDirs is non-null and non-empty; this
            // choice picks both the .apks extension and the zip path below.
            boolean isSplit = ai.splitSourceDirs != null
                    && ai.splitSourceDirs.length > 0;

            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.getDefault()).format(new Date());
            // item.versionName, set during scanning, fills the version slot; e.g. label "A/B",
            // version "2.1", split gives A_B_v2.1_<timestamp>.apks.
            String fileName  = extractFileName(item.label, item.versionName, timestamp, isSplit);

            // ── Copy ke Download public ───
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
            // RELATIVE_PATH makes MediaStore place the new row under Download/GuanYinApkBackup
            // instead of the collection root.
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, EXTRACT_RELATIVE_PATH);

            uri = getContentResolver().insert(
                    MediaStore.Files.getContentUri("external"), cv);
            // A null Uri or stream is turned into an exception so the single catch below reports
            // it like any other failure.
            if (uri == null)
                throw new IllegalStateException("MediaStore insert gagal.");

            OutputStream out = getContentResolver().openOutputStream(uri);
            if (out == null)
                throw new IllegalStateException("Tidak bisa membuka output.");

            // Single APK: copies sourceDir byte for byte in 8 KB chunks; read returns -1 at end of
            // file, which stops the loop.
            if (!isSplit) {
                try (out; java.io.FileInputStream src = new java.io.FileInputStream(ai.sourceDir)) {
                    byte[] buf = new byte[8192]; int len;
                    while ((len = src.read(buf)) > 0) out.write(buf, 0, len);
                }
            } else {
                ArrayList<File> splits = new ArrayList<>();
                for (String s : ai.splitSourceDirs) splits.add(new File(s));
                // writeApksZip closes the zip stream, which also closes out, even on failure, so
                // this branch needs no explicit close.
                writeApksZip(new File(ai.sourceDir), splits, out);
            }

            lastSavedUri = uri;
            // savedPath is rebuilt from the public Downloads directory rather than read from uri;
            // it is only shown to the user and used for its file name.
            String savedPath = android.os.Environment
                    .getExternalStoragePublicDirectory(
                            android.os.Environment.DIRECTORY_DOWNLOADS)
                    + "/GuanYinApkBackup/" + fileName;
            runOnUiThread(() -> onExtractSuccessAction(item, savedPath));

        } catch (Exception e) {
            // A failed copy leaves no empty or cut file behind.
            if (uri != null) getContentResolver().delete(uri, null, null);
            runOnUiThread(() -> showExtractErrorAction(e));
        }
    }

    /**
     * Builds a full-width dialog with a transparent window background. Every button dismisses it
     * first and then acts on lastSavedUri or savedPath.
     */
    private void showSuccessDialog(AppInfoItem item, String savedPath) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_extract_success);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        Window w = dialog.getWindow();
        if (w != null)
            w.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView tvMsg = dialog.findViewById(R.id.messageText);
        // The format receives, in order, the label, the package name, the version name, the
        // saved-to caption and the path.
        tvMsg.setText(getString(R.string.msg_extract_success,
                item.label, item.packageName, item.versionName,
                getString(R.string.msg_extract_saved_to),
                savedPath));

        // Close
        dialog.findViewById(R.id.btnClose).setOnClickListener(v -> dismissDialogAction(dialog, v));

        // Share
        dialog.findViewById(R.id.btnShare).setOnClickListener(v -> shareFromDialogAction(dialog, v));

        // Go to location → buka folder GuanYinApkBackup
        dialog.findViewById(R.id.btnGoToLocation).setOnClickListener(
                v -> openFolderFromDialogAction(dialog, savedPath, v));

        // Open file
        dialog.findViewById(R.id.btnOpenFile).setOnClickListener(
                v -> openFileFromDialogAction(dialog, savedPath, v));

        dialog.show();

        // Popup animation - 320ms scale+fade
        if (dialog.getWindow() != null) {
            // Starting values are set after show(), on the window's decor view. The decor view
            // begins at 85% scale and fully transparent, then eases to normal size and opacity,
            // slowing as it ends.
            View root = dialog.getWindow().getDecorView();
            root.setScaleX(0.85f);
            root.setScaleY(0.85f);
            root.setAlpha(0f);
            root.animate()
                    .scaleX(1f).scaleY(1f).alpha(1f)
                    .setDuration(320)
                    .setInterpolator(new android.view.animation.DecelerateInterpolator())
                    .start();
        }
    }

    /**
     * Does nothing without a saved Uri. The wildcard type lets any share target appear, and the
     * read grant lets the target open the MediaStore content Uri.
     */
    private void shareFile(Uri uri) {
        if (uri == null) return;
        Intent s = new Intent(Intent.ACTION_SEND);
        s.setType("*/*");
        s.putExtra(Intent.EXTRA_STREAM, uri);
        s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(s, getString(R.string.btn_share)));
    }

    /**
     * Tries the backup folder first, then the Downloads root, then falls back to a toast with the
     * path. Only missing handlers and permission refusals are caught at each step.
     */
    private void openExtractFolder(String savedPath) {
        // Buka folder via DocumentsUI
        try {
            Intent intent = folderViewIntent(extractFolderUri());
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException
                 | SecurityException e) {
            // Fallback: buka Downloads root
            try {
                Intent dl = folderViewIntent(downloadsFolderUri());
                startActivity(dl);
            } catch (android.content.ActivityNotFoundException
                     | SecurityException ignored) {
                Toast.makeText(this,
                        getString(R.string.msg_extract_saved_to) + "\n" + savedPath,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Without a Uri only the path is shown. .apks names go through a chooser, while other names
     * launch the view intent directly; if nothing can handle it, a toast names the path.
     */
    private void openExtractedFile(Uri uri, String fileName, String savedPath) {
        if (uri == null) {
            Toast.makeText(this, getString(R.string.msg_extract_saved_to) + "\n" + savedPath,
                    Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Intent viewIntent = openFileIntent(uri, fileName);
            if (fileName != null
                    && fileName.toLowerCase(Locale.ROOT).endsWith(".apks")) {
                startActivity(Intent.createChooser(viewIntent,
                        getString(R.string.btn_open_file)));
            } else {
                startActivity(viewIntent);
            }
        } catch (android.content.ActivityNotFoundException
                 | SecurityException e) {
            Toast.makeText(this,
                    getString(R.string.msg_open_file_no_app) + "\n" + savedPath,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes baseApk as entry base.apk and each split under its own file name; null splits yield a
     * zip holding only base.apk. Closing zos finishes the archive and also closes output.
     */
    public static void writeApksZip(File baseApk, List<File> splits, OutputStream output) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(output)) {
            BackupHelper.addFileToZip(baseApk, "base.apk", zos);

            if (splits != null)
                for (File split : splits)
                    BackupHelper.addFileToZip(split, split.getName(), zos);
        }
    }

    /**
     * Runs extract synchronously on whatever thread calls it.
     */
    public static void runExtract(ExtractActivity activity, AppInfoItem item)                       {  activity.extract(item); }
    /**
     * Returns null for a null Uri; otherwise returns a VIEW intent typed by openFileMimeType, with
     * a read grant for the content Uri.
     */
    public static Intent openFileIntent(Uri uri, String fileName)                                   { if (uri == null) return null; Intent i = new Intent(Intent.ACTION_VIEW);i.setDataAndType(uri, openFileMimeType(fileName)); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); return i; }
    /**
     * Only names ending in .apk get the package-archive type; "x.apks" does not end with ".apk",
     * so it gets application/octet-stream.
     */
    public static String openFileMimeType(String fileName)                                          {  return fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";     }
    /**
     * Slashes and backslashes in the label become underscores so the name holds no path
     * separators; a null label becomes app and a null version becomes 0.
     */
    public static String extractFileName(String label, String versionName, String timestamp, boolean isSplit) {  String safeLabel = label != null ? label.replace('/', '_').replace('\\', '_') : "app"; String safeVersion        = versionName != null                    ? versionName        : "0"; return safeLabel + "_v" + safeVersion + "_" + timestamp         + (isSplit ? ".apks" : ".apk"); }
    /**
     * Uri.encode escapes ':' and '/' in the document id, giving
     * .../document/primary%3ADownload%2FGuanYinApkBackup on the external storage documents
     * provider.
     */
    public static Uri extractFolderUri()                                                            {  return Uri.parse("content://com.android.externalstorage.documents/document/"                          + Uri.encode(extractFolderDocumentId()));}
    public static String extractFolderDocumentId()                                                  {  return "primary:Download/GuanYinApkBackup"; }
    /**
     * The directory MIME type asks a documents viewer to show the folder itself, and the read
     * grant travels with the content Uri.
     */
    public static Intent folderViewIntent(Uri folderUri)                                            {  Intent intent = new Intent(Intent.ACTION_VIEW);    intent.setDataAndType(folderUri, "vnd.android.document/directory");    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);    return intent; }
    public static Uri downloadsFolderUri()                                                          {  return Uri.parse(    "content://com.android.externalstorage.documents/document/" + Uri.encode("primary:Download")); }
    /**
     * These accessors return the live fields, not copies, so callers see and can change the
     * activity's own lists and views.
     */
    public static List getAppList(ExtractActivity activity)                                         {  return activity.appList; }
    public static List getFilteredList(ExtractActivity activity)                                    {  return activity.filteredList;}
    public static ListView getAppListView(ExtractActivity activity)                                 {  return activity.lvApps; }
    public static ProgressBar getProgressBar(ExtractActivity activity)                              {  return activity.progressBar; }
    /**
     * Static forwarders to the private actions further down, for code outside the class that holds
     * an ExtractActivity.
     */
    public static void showExtractError(ExtractActivity activity, Exception e)                      { activity.showExtractErrorAction(e);}
    public static void dismissDialog(Dialog dialog, View view)                                      {  dismissDialogAction(dialog, view); }
    public static void onAppsLoaded(ExtractActivity activity, List result)                          { activity.onAppsLoadedAction(result); }
    public static int compareByName(AppInfoItem a, AppInfoItem b)                                   {  return compareByNameAction(a, b); }
    /**
     * Copies the sorted result into appList, resets filteredList to all apps so no earlier filter
     * remains, installs a fresh adapter and hides the spinner; touches views, so it must run on
     * the UI thread.
     */
    private void onAppsLoadedAction(List result)                                                    {  appList.clear(); appList.addAll(result); filteredList.clear(); filteredList.addAll(appList); lvApps.setAdapter(new ProfileOrAppListAdapter(this));progressBar.setVisibility(View.GONE);}
    public static void onExtractSuccess(ExtractActivity activity, AppInfoItem item, String savedPath){ activity.onExtractSuccessAction(item, savedPath); }
    /**
     * Case-insensitive, so "apple" sorts before "Banana".
     */
    private static int compareByNameAction(AppInfoItem a, AppInfoItem b)                            {  return a.label.compareToIgnoreCase(b.label);}
    public static void scanInstalledApps(ExtractActivity activity)                                  {  activity.scanInstalledAppsAction();}
    private static void dismissDialogAction(Dialog dialog, View view)                               { dialog.dismiss(); }
    public static void shareFromDialog(ExtractActivity activity, Dialog dialog, View view)          { activity.shareFromDialogAction(dialog, view); }
    public static void openFileFromDialog(ExtractActivity activity, Dialog dialog,
                                          String savedPath, View view)                              { activity.openFileFromDialogAction(dialog, savedPath, view); }
    public static void openFolderFromDialog(ExtractActivity activity, Dialog dialog,
                                            String savedPath, View view)                            { activity.openFolderFromDialogAction(dialog, savedPath, view); }
    /**
     * Skips apps flagged FLAG_SYSTEM, and a failed lookup drops just that app. versionName is
     * empty when null. The list is sorted by label before being posted to the UI thread.
     */
    private void scanInstalledAppsAction() {List<ApplicationInfo> installed = pm.getInstalledApplications(0); List<AppInfoItem> result = new ArrayList<>(); for (ApplicationInfo ai : installed) {          if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;  try {PackageInfo pi = pm.getPackageInfo(ai.packageName, 0); AppInfoItem item = new AppInfoItem(); item.label = pm.getApplicationLabel(ai).toString(); item.packageName = ai.packageName; item.versionName = pi.versionName != null ? pi.versionName : ""; item.versionCode = pi.getLongVersionCode();item.appInfo = ai; item.appSize = AppInfoItem.getApkSize(ai); result.add(item); } catch (Exception ignored) {}} Collections.sort(result, ExtractActivity::compareByNameAction); runOnUiThread(() -> onAppsLoadedAction(result)); }
    private void onExtractSuccessAction(AppInfoItem item, String savedPath) {progressBar.setVisibility(View.GONE); showSuccessDialog(item, savedPath); }
    /**
     * A null exception message is passed to the format as an empty string, so the toast still
     * shows the base text.
     */
    private void showExtractErrorAction(Exception e) {    progressBar.setVisibility(View.GONE);  Toast.makeText(ExtractActivity.this, getString(R.string.msg_extract_error, e.getMessage() != null ? e.getMessage() : ""), Toast.LENGTH_LONG).show();}
    /**
     * Each dialog action dismisses first. Share and open use lastSavedUri, and open takes the file
     * name from the last segment of savedPath.
     */
    private void shareFromDialogAction(Dialog dialog, View view) {dialog.dismiss();  shareFile(lastSavedUri); }
    private void openFileFromDialogAction(Dialog dialog, String savedPath, View view) { dialog.dismiss();  openExtractedFile(lastSavedUri, new File(savedPath).getName(), savedPath); }
    private void openFolderFromDialogAction(Dialog dialog, String savedPath, View view) {dialog.dismiss(); openExtractFolder(savedPath) ; }
}
