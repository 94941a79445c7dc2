/*
 * Lists the apps of the active profile so the user can select them and run batch backup or
 * restore, and manages backup folders that contain no backup entries. onCreate binds the views,
 * builds the helper objects around them, registers the installer's result receiver, then starts
 * the root check and the first asynchronous app load. AppListController loads and filters the
 * list, BackupProgressListener and RestoreUi drive the batch jobs, and BackupSearchHelper holds
 * the search text and an optional locked package. The helpers report back through the implemented
 * listener and host interfaces. Folder scanning, renaming and deleting run on plain threads and
 * always post their results back with runOnUiThread.
 */
package id.my.guanyinlite.multiprofile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;
import base.Installer;
import app.multiprofile.TaskRunnable;

import callbacks.ContextCallback;

import core.ActivityCallbacks;
import core.AppBackupsPopup;
import app.multiprofile.AppInfoItem;
import app.multiprofile.AppListController;
import app.multiprofile.AppsListener;
import app.multiprofile.BackupEntry;
import app.multiprofile.BackupHost;
import app.multiprofile.BackupProgressListener;
import app.multiprofile.BackupSearchHelper;
import app.multiprofile.BatchHost;
import app.multiprofile.FilterChangeListener;
import app.multiprofile.LogPanelToggle;
import core.PopupClickListener;
import app.multiprofile.Profile;
import app.multiprofile.ProfileStore;
import app.multiprofile.ProgressDialogHelper;
import app.multiprofile.ProgressView;
import core.RestoreCallbacks;
import app.multiprofile.RestoreManager;
import app.multiprofile.RestoreQueue;
import app.multiprofile.RestoreUi;
import core.RootLogHost;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sorting.AppComparator;

import app.profile.backup.BackupHelper;

import widgets.BackupFilterListener;

public class BackupActivity extends BaseActivity implements AppsListener, BatchHost, RootLogHost, ProgressView, BackupHost, FilterChangeListener {

    /**
     * Intent extra key. When it is non-empty in onCreate, the list is restricted to that package
     * and the value is saved to the "multiProfile" preferences.
     */
    public static final String EXTRA_LOCK_PKG = "lock_pkg";

    private ProfileStore profileManager;

    private TextView tvRootStatus, tvProfile, tvStatus, tvCount;
    private Spinner spBackupFilter;
    private AutoCompleteTextView etSearch;
    private Button btnClearSearch;
    private RecyclerView lvApps;
    private ProgressBar progressBar;
    private Button btnBackup, btnRestore, btnSelectAll, btnClearSelect, btnSelectedOnly;
    private TextView tvFoldersToggle;
    private ScrollView svFolders;
    private LinearLayout llFolders;

    private AppListController appLoader;
    private BackupProgressListener batchBackupUi;
    private RestoreUi batchRestoreUi;
    private RestoreManager restoreController;
    private ProgressDialogHelper loadingDialog;
    private LogPanelToggle logPanel;
    private BackupSearchHelper lockHelper;

    /**
     * Only meaningful once rootChecked is true. Both flags are written only by onRootChecked, so
     * they read false until the background root check reports.
     */
    private boolean rooted = false;
    private boolean rootChecked = false;
    /**
     * Mirrored into appLoader.showOnlySelected. While it is true, selection changes must re-filter
     * the list instead of only recounting.
     */
    private boolean selectedOnly = false;
    /**
     * Set at the end of onCreate, so onResume treats every resume, the first one included, as a
     * return to the screen and refreshes in place.
     */
    private boolean loaded = false;
    private boolean foldersExpanded = false;

    // Dipanggil dari callback di paket lain.
    public static void handleRootResult(BackupActivity activity, boolean rooted) {
        activity.onRootChecked(rooted);
    }

    public static void openAppBackups(BackupActivity activity, AppInfoItem item) {
        activity.showAppBackupPopup(item);
    }

    public static void handleSelectionChanged(BackupActivity activity) {
        activity.onSelectionChanged();
    }

    /**
     * Gives outside callback objects the list controller, with its app lists and adapter.
     */
    public static AppListController appLoaderOf(BackupActivity activity) {
        return activity.appLoader;
    }

    public static void refreshFilter(BackupActivity activity) {
        activity.applyFilter();
    }

    /**
     * Views are bound first because the helper constructors receive the widgets. The lock is
     * applied to lockHelper before bind() and copied into appLoader.packageFilter before
     * refreshAsync, so the first load is already restricted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        profileManager = new ProfileStore(this);

        tvRootStatus = findViewById(R.id.tvRootStatus);
        tvProfile    = findViewById(R.id.tvProfile);
        tvStatus     = findViewById(R.id.tvStatus);
        tvCount      = findViewById(R.id.tvCount);
        spBackupFilter = findViewById(R.id.spBackupFilter);
        etSearch     = findViewById(R.id.etSearch);
        btnClearSearch = findViewById(R.id.btnClearSearch);
        lvApps       = findViewById(R.id.lvApps);
        progressBar  = findViewById(R.id.progressBar);
        btnBackup    = findViewById(R.id.btnBackup);
        btnRestore   = findViewById(R.id.btnRestore);
        btnSelectAll    = findViewById(R.id.btnSelectAll);
        btnClearSelect  = findViewById(R.id.btnClearSelect);
        btnSelectedOnly = findViewById(R.id.btnSelectedOnly);

        tvFoldersToggle = findViewById(R.id.tvFoldersToggle);
        svFolders = findViewById(R.id.svFolders);
        llFolders = findViewById(R.id.llFolders);
        tvFoldersToggle.setOnClickListener(this::toggleFolders);

        appLoader = new AppListController(this, profileManager, lvApps, new ActivityCallbacks(this), null, this, true);
        // Set before any refresh, so the very first load already uses descending order.
        appLoader.sortDescending = true;
        appLoader.callbacks = new ActivityCallbacks(this);
        loadingDialog = new ProgressDialogHelper(this);
        batchBackupUi   = new BackupProgressListener(this, profileManager, progressBar, btnBackup, loadingDialog, this);
        // Must exist before batchRestoreUi, which receives it, and before the receiver
        // registration below, which reads its installer.
        restoreController = new RestoreManager(this, profileManager, this);
        batchRestoreUi     = new RestoreUi(this, restoreController, progressBar, btnRestore, loadingDialog, this);
        logPanel = new LogPanelToggle(this, findViewById(R.id.tvLogToggle), findViewById(R.id.svLog), findViewById(R.id.tvLog));

        // Pencarian aplikasi + mode terkunci.
        lockHelper = new BackupSearchHelper(this, etSearch, btnClearSearch, this);
        String lockPkg = getIntent().getStringExtra(EXTRA_LOCK_PKG);
        if (lockPkg != null && !lockPkg.isEmpty()) {
            lockHelper.lockedPackage = lockPkg;
            lockHelper.lockedLabel = null;
            // lockedLabel is cleared, so updateCount shows the raw package name until a label is
            // set. The package is stored under "backup_locked_pkg".
            lockHelper.context.getSharedPreferences("multiProfile", MODE_PRIVATE).edit()
                    .putString("backup_locked_pkg", lockHelper.lockedPackage).apply();
        }
        lockHelper.bind();
        // Copied after bind(), so appLoader gets whatever lockedPackage holds once binding has
        // finished.
        appLoader.packageFilter = lockHelper.lockedPackage;
        Installer installer = restoreController.installer;
        // From API 33, where the flag exists, the overload taking RECEIVER_NOT_EXPORTED keeps the
        // install-result broadcast inside the app. Older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= 33) {
            installer.host.registerReceiver(installer.receiver,
                    new IntentFilter(Installer.ACTION_INSTALL_RESULT), Context.RECEIVER_NOT_EXPORTED);
        } else {
            installer.host.registerReceiver(installer.receiver,
                    new IntentFilter(Installer.ACTION_INSTALL_RESULT));
        }
        setupBackupFilter();
        setupButtons();
        BackupHelper.requestStoragePermission(this);

        // Runs before the first load. Until it reports, rooted stays false and restore only warns.
        checkRootAsync();
        updateProfileLine();
        loaded = true;
        appLoader.refreshAsync();
    }

    @Override
    public void onDestroy() {
        Installer installer = restoreController.installer;
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the failure is swallowed and teardown continues.
        try {
            installer.host.unregisterReceiver(installer.receiver);
        } catch (Exception e) {
            // Receiver mungkin sudah tidak terdaftar.
        }
        loadingDialog.dismissDialog();
        // After dismissing, the helper's dialog and message view are dropped, so it no longer
        // references views of the destroyed activity.
        loadingDialog.dialog = null;
        loadingDialog.messageView = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every later resume the profile line, the list and the folder panel are refreshed,
        // because backups or the active profile may have changed elsewhere.
        if (!loaded) {
            loaded = true;
            appLoader.refreshAsync();
        } else {
            updateProfileLine();
            appLoader.refreshCurrent();
            reloadFolders();
        }
    }

    private void updateProfileLine() {
        Profile active = profileManager.getActiveProfile();
        // With no active profile the line is left empty instead of formatted.
        tvProfile.setText(active == null ? "" : getString(R.string.label_active_profile, active.name));
    }

    private void checkRootAsync() {
        ActivityCallbacks callbacks = new ActivityCallbacks(this);
        // The check runs off the main thread, so rooted and rootChecked stay false until
        // onRootChecked runs.
        new Thread(new TaskRunnable(this, 14, callbacks)).start();
    }

    private void onRootChecked(boolean rooted) {
        this.rooted = rooted;
        // Set whatever the result, which lets restore tell "not rooted" apart from "not checked
        // yet".
        rootChecked = true;
        if (rooted) {
            tvRootStatus.setText("ROOT OK \u2014 Magisk / KernelSU");
            tvRootStatus.setTextColor(getResources().getColor(R.color.green));
        } else {
            tvRootStatus.setText(getString(R.string.status_no_root) + " \u2014 backup data butuh root, APK tetap bisa");
            tvRootStatus.setTextColor(getResources().getColor(R.color.red));
            log(getString(R.string.msg_no_root_data));
        }
    }

    /**
     * The folder scan runs only when the panel opens. Collapsing just hides the panel and keeps
     * the old rows.
     */
    private void toggleFolders(View v) {
        foldersExpanded = !foldersExpanded;
        svFolders.setVisibility(foldersExpanded ? View.VISIBLE : View.GONE);
        tvFoldersToggle.setText(foldersExpanded ? R.string.label_folders_expanded : R.string.label_folders_collapsed);
        if (foldersExpanded) reloadFolders();
    }

    private void setupBackupFilter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.filter_backup_status));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spBackupFilter.setAdapter(adapter);
        spBackupFilter.setSelection(0);
        // Spinner changes are handled by BackupFilterListener, which receives this activity as its
        // listener. The selection starts at position 0.
        spBackupFilter.setOnItemSelectedListener(new BackupFilterListener(1, this));
    }

    private void applyFilter() {
        // Reads the current search text, so a change to selectedOnly or the lock is applied
        // together with whatever the user has typed.
        appLoader.filterApps(lockHelper.searchField.getText().toString());
        updateCount();
    }

    private void setupButtons() {
        btnSelectAll.setOnClickListener(this::selectAllApps);
        btnClearSelect.setOnClickListener(this::clearSelection);
        btnSelectedOnly.setOnClickListener(this::toggleSelectedOnly);
        btnBackup.setOnClickListener(this::backupSelected);
        btnRestore.setOnClickListener(this::restoreSelected);
    }

    private void onSelectionChanged() {
        // While only selected apps are shown, a selection change can add or remove visible rows,
        // so the list is re-filtered. Otherwise only the count text changes.
        if (selectedOnly) applyFilter(); else updateCount();
    }

    private void selectAllApps(View v) {
        // Only selectableApps are marked, and notifyDataSetChanged redraws every row so the
        // checkboxes match.
        for (AppInfoItem item : appLoader.selectableApps) item.selected = true;
        appLoader.adapter.notifyDataSetChanged();
        if (selectedOnly) applyFilter(); else updateCount();
    }

    private void clearSelection(View v) {
        for (AppInfoItem item : appLoader.selectableApps) item.selected = false;
        appLoader.adapter.notifyDataSetChanged();
        if (selectedOnly) applyFilter(); else updateCount();
    }

    private void toggleSelectedOnly(View v) {
        selectedOnly = !selectedOnly;
        // The controller reads this flag during filtering, so applyFilter below is what actually
        // hides or shows rows.
        appLoader.showOnlySelected = selectedOnly;
        btnSelectedOnly.setText(selectedOnly ? R.string.btn_show_all : R.string.btn_selected_only);
        applyFilter();
    }

    private void updateCount() {
        int selected = 0;
        // Counts across allApps whatever the current filter. For example, 40 apps with 3 selected
        // gives "40 aplikasi  •  3 dipilih", and a lock appends the label, or the package name
        // when there is no label.
        for (AppInfoItem item : appLoader.allApps) if (item.selected) selected++;
        String text = appLoader.allApps.size() + " aplikasi" + "  •  " + selected + " dipilih";
        if (lockHelper.lockedPackage != null) {
            text += "  •  " + getString(R.string.label_locked) + ": "
                    + (lockHelper.lockedLabel != null ? lockHelper.lockedLabel : lockHelper.lockedPackage);
        }
        tvCount.setText(text);
    }

    private void backupSelected(View v) {
        // startBackup reports whether a batch actually started. Restore is disabled only in that
        // case and is re-enabled in onBatchFinished.
        if (batchBackupUi.startBackup(appLoader.getSelectedApps())) btnRestore.setEnabled(false);
    }

    private void restoreSelected(View v) {
        ArrayList<BackupEntry> backups = new ArrayList<>();
        int skipped = 0;
        for (AppInfoItem item : appLoader.getSelectedApps()) {
            // Selected apps with no backupEntry are skipped and counted. For example, 5 selected
            // apps with 2 lacking backups queue 3 entries, and the toast reports 2 skipped.
            if (item.backupEntry == null) { skipped++; continue; }
            backups.add(item.backupEntry);
        }
        // Nothing to restore: the user is told and no progress UI is shown.
        if (backups.isEmpty()) {
            toast(getString(R.string.status_no_app_selected), false);
            return;
        }
        if (skipped > 0) {
            toast(getString(R.string.msg_restore_skipped, skipped), false);
        }
        Context context = batchRestoreUi.context;
        RootLogHost host = batchRestoreUi.host;
        if (backups.isEmpty()) {
            host.toast(context.getString(R.string.status_no_app_selected), false);
        } else {
            // Missing or unchecked root does not block the restore. It only logs or warns, because
            // the root check governs data restore.
            if (!host.isRootChecked()) {
                host.log("Root belum dicek, restore data mungkin dilewati.");
            }
            if (!host.isRooted()) {
                host.toast(context.getString(R.string.msg_no_root_data), true);
            }
            int total = backups.size();
            ProgressBar bar = batchRestoreUi.progressBar;
            // The bar runs from 0 to the number of queued entries, and the dialog opens at
            // "Restore 1/N".
            bar.setVisibility(View.VISIBLE);
            bar.setMax(total);
            bar.setProgress(0);
            batchRestoreUi.button.setEnabled(false);
            batchRestoreUi.loadingDialog.showMessage("Restore 1/" + total + "\u2026");
            RestoreCallbacks onProgress = new RestoreCallbacks(batchRestoreUi);
            ContextCallback contextCallback = new ContextCallback(context);
            RestoreCallbacks onItemDone = new RestoreCallbacks(batchRestoreUi);
            RestoreCallbacks onFinished = new RestoreCallbacks(batchRestoreUi);
            RestoreQueue queue = new RestoreQueue(backups, onProgress, contextCallback, onItemDone, onFinished);
            // The started flag makes sure advance() starts the queue only once. Later steps are
            // driven through the callbacks holding batchRestoreUi.
            if (!queue.started) {
                queue.started = true;
                queue.advance();
            }
            // Backup stays disabled until onBatchRestoreFinished re-enables both buttons.
            btnBackup.setEnabled(false);
        }
    }

    private void showAppBackupPopup(AppInfoItem item) {
        AppBackupsPopup popup = new AppBackupsPopup(this, profileManager, item, restoreController, this);
        Context context = popup.context;
        // The popup's fields are filled in directly. The view fields must be set before
        // refreshEntries, which runs last after show().
        popup.dialog = new Dialog(context);
        popup.dialog.setContentView(R.layout.dialog_app_backups);
        if (popup.dialog.getWindow() != null) {
            // A transparent background and full-width layout let the dialog layout's own drawable
            // define its look.
            popup.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            popup.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        popup.tvTitle = popup.dialog.findViewById(R.id.tvAbTitle);
        popup.tvProfile = popup.dialog.findViewById(R.id.tvAbProfile);
        popup.llEntries = popup.dialog.findViewById(R.id.llAbEntries);
        popup.tvEmpty = popup.dialog.findViewById(R.id.tvAbEmpty);
        Button backupButton = popup.dialog.findViewById(R.id.btnAbBackup);
        Button closeButton = popup.dialog.findViewById(R.id.btnAbClose);
        popup.tvTitle.setText(popup.app.label + " \u2014 Backup");
        Profile active = popup.profileStore.getActiveProfile();
        popup.tvProfile.setText(active == null ? "" : context.getString(R.string.label_active_profile, active.name));
        // The shared listener is told by its second argument which button it serves: 0 for backup,
        // 1 for close.
        backupButton.setOnClickListener(new PopupClickListener(popup, 0));
        closeButton.setOnClickListener(new PopupClickListener(popup, 1));
        popup.dialog.show();
        popup.refreshEntries();
    }

    @Override
    public void onAppsLoaded() {
        setStatus(getString(R.string.status_ready));
        // The helper gets its own copies of the list for search suggestions and selection sync. A
        // true result from syncSelection is logged as a stale lock.
        lockHelper.setItems(new ArrayList<>(appLoader.allApps));
        if (lockHelper.syncSelection(new ArrayList<>(appLoader.allApps))) {
            log(getString(R.string.msg_lock_stale));
        }
        updateCount();
    }

    @Override
    public void onBatchFinished() {
        // Re-enables both buttons, which the start of the batch disabled, flags MainActivity that
        // backups changed, and refreshes the list and the folder panel.
        btnBackup.setEnabled(true);
        btnRestore.setEnabled(true);
        MainActivity.markBackupChanged(this);
        appLoader.refreshCurrent();
        reloadFolders();
    }

    @Override
    public void onBatchRestoreFinished() {
        btnBackup.setEnabled(true);
        btnRestore.setEnabled(true);
        MainActivity.markBackupChanged(this);
        appLoader.refreshCurrent();
        reloadFolders();
        // Unlike the backup path, this also recounts, since restored entries can change the list.
        updateCount();
    }

    @Override
    public void onBackupApp(AppInfoItem item) {
        // A single-app backup reuses the batch path with a one-item list, so buttons and progress
        // behave the same.
        ArrayList<AppInfoItem> one = new ArrayList<>();
        one.add(item);
        if (batchBackupUi.startBackup(one)) btnRestore.setEnabled(false);
    }

    @Override
    public void onBackupsChanged(AppInfoItem item) {
        // Called after the popup changes an app's backups, so the list and the folder panel
        // reflect the change on disk.
        appLoader.refreshCurrent();
        reloadFolders();
        MainActivity.markBackupChanged(this);
    }

    @Override
    public void onFilterChanged() {
        // The lock may have changed, so it is copied into the controller before re-filtering.
        appLoader.packageFilter = lockHelper.lockedPackage;
        applyFilter();
    }

    @Override public void onMarkingDone() {}

    private void reloadFolders() {
        // Each call starts a fresh scan thread, and each scan renders its own result when it
        // finishes.
        new Thread(this::loadFolders).start();
    }

    // Mengumpulkan folder backup yang tidak berisi entri backup.
    private void loadFolders() {
        // Only direct subdirectories of the active profile's backups directory are checked. One is
        // kept when a recursive JSON search starting at depth 0 finds nothing. With no profile, no
        // directory or a null listing, the list stays empty.
        Profile active = profileManager.getActiveProfile();
        final ArrayList<File> folders = new ArrayList<>();
        if (active != null) {
            File backupsRoot = profileManager.getBackupsDir(active);
            if (backupsRoot.isDirectory()) {
                File[] dirs = backupsRoot.listFiles();
                if (dirs != null) {
                    for (File dir : dirs) {
                        if (!dir.isDirectory()) continue;
                        ArrayList<File> json = new ArrayList<>();
                        BackupHelper.findJsonFilesRecursive(dir, json, 0);
                        if (json.isEmpty()) folders.add(dir);
                    }
                    // AppComparator with mode 3 fixes the display order of the folder rows.
                    folders.sort(new AppComparator(3));
                }
            }
        }
        // Views may only be touched on the main thread, so the finished list is handed back there.
        runOnUiThread(() -> renderFolders(folders));
    }

    private void renderFolders(List<File> folders) {
        // Returns early when the container is absent, so a late scan result has nothing to render
        // into.
        if (llFolders == null) return;
        llFolders.removeAllViews();
        // An empty or null list shows a single hint row instead of leaving the panel blank.
        if (folders == null || folders.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.msg_no_empty_folders);
            empty.setTextColor(getResources().getColor(R.color.text_secondary_dark));
            empty.setTextSize(13f);
            empty.setPadding(6, 6, 6, 6);
            llFolders.addView(empty);
            return;
        }
        for (File folder : folders) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(6, 6, 6, 6);
            TextView name = new TextView(this);
            name.setText(folder.getName());
            name.setTextColor(getResources().getColor(R.color.text_dark));
            name.setTextSize(14f);
            // A width of 0 with weight 1 makes the name fill the space left beside the two
            // buttons.
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            Button rename = new Button(this);
            rename.setText(R.string.btn_rename);
            styleRowButton(rename, R.drawable.btn_secondary, R.color.text_dark);
            // Each lambda captures its own row's folder, so a button acts on the folder shown on
            // that row.
            rename.setOnClickListener(v -> renameEmptyFolder(folder));
            row.addView(rename);
            Button delete = new Button(this);
            delete.setText(R.string.btn_delete);
            styleRowButton(delete, R.drawable.btn_danger, R.color.danger_text);
            delete.setOnClickListener(v -> deleteEmptyFolder(folder));
            row.addView(delete);
            llFolders.addView(row);
        }
    }

    private void styleRowButton(Button button, int bg, int textColorRes) {
        button.setBackgroundResource(bg);
        button.setTextColor(getResources().getColor(textColorRes));
        button.setTextSize(12f);
        // A minimum height of 0 lets the button shrink to its text and padding instead of the
        // default button height.
        button.setMinHeight(0);
        float dp = getResources().getDisplayMetrics().density;
        // Converts dp to pixels, with 0.5 for rounding. At density 2.0, pad is (int)(24.5) = 24
        // and vpad is 12.
        int pad = (int) (12 * dp + 0.5f);
        int vpad = (int) (6 * dp + 0.5f);
        button.setPadding(pad, vpad, pad, vpad);
    }

    private void startRenameFolder(File oldFolder, String newName) {
        // The rename runs on a worker thread because it touches storage.
        new Thread(() -> renameFolderInBackground(oldFolder, newName)).start();
    }

    private void renameFolderInBackground(File oldFolder, String newName) {
        Profile active = profileManager.getActiveProfile();
        boolean success;
        if (active == null) {
            // Without an active profile there is no backups root, so the rename is reported as
            // failed without touching disk.
            success = false;
        } else {
            File backupsRoot = profileManager.getBackupsDir(active);
            success = BackupHelper.renameBackupDir(backupsRoot, oldFolder, newName);
        }
        runOnUiThread(() -> onRenameResult(success, oldFolder, newName));
    }

    private void renameEmptyFolder(File folder) {
        if (folder == null) return;
        // The dialog hands the entered name to the callback, which starts the background rename.
        BackupHelper.showRenameDialog(this, folder.getName(),
                newName -> startRenameFolder(folder, newName));
    }

    private void onRenameResult(boolean success, File oldFolder, String newName) {
        Toast.makeText(this,
                success ? getString(R.string.msg_folder_renamed) : getString(R.string.msg_folder_rename_fail),
                Toast.LENGTH_SHORT).show();
        if (success) log("Folder diubah namanya: " + oldFolder.getName() + " -> " + newName);
        // The panel is rescanned on success or failure, so it matches the disk either way. Only
        // success is logged.
        reloadFolders();
    }

    private void deleteEmptyFolder(File folder) {
        if (folder == null) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_delete_folder_title)
                .setMessage(getString(R.string.dialog_delete_folder_msg) + "\n\n" + folder.getName())
                .setPositiveButton(R.string.btn_delete,
                        (dialog, which) -> confirmDelete(folder, dialog, which))
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    private void confirmDelete(File folder, DialogInterface dialog, int which) {
        // Deletion leaves the main thread. The dialog arguments are not needed beyond confirming.
        new Thread(() -> deleteFolderInBackground(folder)).start();
    }

    // Hanya folder kosong di dalam folder backup profil aktif yang dihapus.
    private void deleteFolderInBackground(File folder) {
        Profile active = profileManager.getActiveProfile();
        boolean deleted = false;
        if (active != null) {
            File backupsRoot = profileManager.getBackupsDir(active);
            // Checked again at delete time: the path must still be a directory inside the backups
            // root, with a non-null and empty listing. A folder that gained files after the scan
            // is left alone.
            if (folder != null && folder.isDirectory() && BackupHelper.isInsideDir(backupsRoot, folder)) {
                File[] children = folder.listFiles();
                if (children != null && children.length == 0) {
                    deleted = folder.delete();
                }
            }
        }
        final boolean result = deleted;
        runOnUiThread(() -> onDeleteResult(result));
    }

    private void onDeleteResult(boolean success) {
        Toast.makeText(this,
                success ? getString(R.string.msg_folder_deleted) : getString(R.string.msg_folder_delete_fail),
                Toast.LENGTH_SHORT).show();
        // The panel is rescanned after every attempt, so a removed row disappears and a failed one
        // stays.
        reloadFolders();
    }

    /**
     * Read by the restore helpers to decide whether to warn about data restore.
     */
    @Override public boolean isRooted() { return rooted; }
    @Override public boolean isRootChecked() { return rootChecked; }

    @Override
    public void showLoading(String msg) { loadingDialog.showMessage(msg); }

    @Override
    public void hideLoading() { loadingDialog.dismissDialog(); }

    @Override
    public void log(String message) {
        // Messages are dropped silently when the panel has no log view.
        if (logPanel.logView != null) {
            // The time comes first, for example "14:03:27  message", and the line is posted to the
            // panel's UI thread, so log can be called from worker threads.
            String line = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date()) + "  " + message + "\n";
            logPanel.activity.runOnUiThread(new TaskRunnable(logPanel, 13, line));
        }
    }

    @Override
    public void setStatus(String message) { runOnUiThread(() -> tvStatus.setText(message)); }

    @Override
    public void toast(String message, boolean isLong) {
        // Posted for the same reason. isLong picks the long duration, as used for the missing-root
        // warning.
        runOnUiThread(() -> Toast.makeText(this, message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }
}
