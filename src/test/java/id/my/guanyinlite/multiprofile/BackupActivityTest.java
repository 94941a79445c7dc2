/*
 * Drives BackupActivity under Robolectric with three user apps, one system app and one seeded
 * backup of com.beta in the Default profile, then checks listing, search, filters, selection,
 * locking, backup, restore, the per-app backups popup and the empty-folders panel. Package
 * installs never reach a real installer: SystemSession keeps the bytes written into each session
 * and the IntentSender passed to commit, and a test answers a commit by sending a status through
 * that sender, which reaches Installer's receiver. Work that finishes on other threads is awaited
 * with TestApps.waitFor, and posted UI work is run by idling the main looper.
 */
package id.my.guanyinlite.multiprofile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

/**
 * SystemSession replaces PackageInstaller.Session for every test in this class, so
 * Installer.install writes into its streams and commits into its list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackupActivityTest.SystemSession.class)
public class BackupActivityTest {
    /** Plays the system's side of a PackageInstaller session: keeps what is written and the committed receiver. */
    @Implements(PackageInstaller.Session.class)
    public static class SystemSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Keyed by file name, so a later write under the same name replaces the earlier one; in
         * the restore test Gamma's base.apk is overwritten by Alpha's.
         */
        static final Map<String, byte[]> written = new HashMap<>();
        static final List<IntentSender> committed = new ArrayList<>();

        @Implementation
        protected OutputStream openWrite(String name, long offset, long length) {
            // Bytes are recorded only when the stream is closed, which Installer's
            // try-with-resources does after each copy.
            return new ByteArrayOutputStream() {
                @Override public void close() { written.put(name, toByteArray()); }
            };
        }

        /**
         * Only records the sender: nothing is installed and no status arrives until a test calls
         * answerInstall or sends to the sender itself.
         */
        @Implementation
        protected void commit(IntentSender statusReceiver) { committed.add(statusReceiver); }
    }

    private ApplicationInfo alpha, beta;
    private File backups;
    private BackupActivity activity;
    private ViewGroup list;

    @Before
    public void setUp() throws Exception {
        // Both lists are static and outlive a test, so they are emptied first; otherwise index 0
        // in answerInstall could point at an earlier test's commit.
        SystemSession.written.clear();
        SystemSession.committed.clear();
        // Only the three apps installed with false show up in the row lists below, beside the app
        // under test, and Alpha gets a split APK that the backup and restore tests compare byte
        // for byte.
        beta = TestApps.install("com.beta", "beta", false);
        alpha = TestApps.install("com.alpha", "Alpha", false, "split_config.xx.apk");
        TestApps.install("org.gamma", "Gamma", false);
        TestApps.install("android.sys", "System", true);
        // The Default profile's backups folder; the seeded com.beta backup declares version 0.9, a
        // single base.apk and no data, which the popup test reads back as its older entry.
        backups = new File(Environment.getExternalStorageDirectory(), "MultiProfile/Default/backups");
        TestApps.file(backups, "com.beta/20260101_120000/base.apk", "old base of com.beta");
        TestApps.file(backups, "com.beta/20260101_120000/backup.json", "{\"package\":\"com.beta\",\"label\":\"beta\","
                + "\"versionName\":\"0.9\",\"time\":1767268800000,\"apks\":[\"base.apk\"],\"hasData\":false}");
    }

    /**
     * setup() runs the activity through create, start and resume; the wait holds until the root
     * check is done and tvStatus shows its idle text, so tests start after the app list has
     * loaded.
     */
    private void open(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(BackupActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.lvApps);
        TestApps.waitFor(() -> activity.isRootChecked() && text(R.id.tvStatus).equals("Siap"));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each row reads as "label|status": child 0 is the label, a CheckBox per the later isChecked
     * checks, and child 2 is the backup status text.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(row(i, 0).getText() + "|" + row(i, 2).getText());
        return rows;
    }

    private TextView row(int i, int child) {
        return (TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(child);
    }

    /**
     * Fails with the label itself when no row carries it, so a missing app names itself in the
     * failure.
     */
    private int rowOf(String label) {
        for (int i = 0; i < list.getChildCount(); i++) if (row(i, 0).getText().equals(label)) return i;
        throw new AssertionError(label);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("multiProfile", 0);
    }

    /**
     * Selects each label by clicking its checkbox, then waits until each named app has a
     * backupEntry whose time is at or after the start; beta's older seeded backup therefore cannot
     * end the wait early. The selection is cleared afterwards so the caller starts from none.
     */
    private void backUp(String... labels) throws Exception {
        for (String label : labels) row(rowOf(label), 0).performClick();
        long start = System.currentTimeMillis();
        click(R.id.btnBackup);
        TestApps.waitFor(() -> BackupActivity.appLoaderOf(activity).allApps.stream().filter(a -> List.of(labels).contains(a.label))
                .allMatch(a -> a.backupEntry != null && a.backupEntry.time >= start));
        click(R.id.btnClearSelect);
    }

    /**
     * Sender i belongs to the i-th commit, so indexes follow install order; idling the main looper
     * runs the receiver and the UI work it posts.
     */
    private void answerInstall(int i, int status) throws Exception {
        SystemSession.committed.get(i).sendIntent(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void listsUserAppsDescendingWithBackupDateProfileAndCount() throws Exception {
        ApplicationInfo self = RuntimeEnvironment.getApplication().getApplicationInfo();
        // Marking all-files access as refused makes the activity start the system settings screen
        // for that permission, asserted below.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, self.uid, self.packageName, AppOpsManager.MODE_ERRORED);
        open(new Intent());
        // Rows come in descending label order ignoring case: Multi Profil, Gamma, beta, Alpha, and
        // the system app is neither listed nor counted in "4 aplikasi".
        assertEquals(List.of("Multi Profil|Belum ada backup", "Gamma|Belum ada backup", "beta|Backup: 01/01/2026 12:00",
                "Alpha|Belum ada backup"), rows());
        assertEquals("Profil aktif: Default", text(R.id.tvProfile));
        assertEquals("ROOT OK \u2014 Magisk / KernelSU", text(R.id.tvRootStatus));
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("4 aplikasi  \u2022  0 dipilih", text(R.id.tvCount));
    }

    @Test
    public void searchBackupFilterAndSelectionNarrowRowsAndCount() throws Exception {
        open(new Intent());
        ((EditText) activity.findViewById(R.id.etSearch)).setText("com.");
        assertEquals(List.of("beta", "Alpha"), labels());
        ((EditText) activity.findViewById(R.id.etSearch)).setText("GAM");
        assertEquals(List.of("Gamma"), labels());
        assertEquals("Gamma", ((android.widget.AutoCompleteTextView) activity.findViewById(R.id.etSearch)).getAdapter().getItem(0));
        click(R.id.btnClearSearch);
        Spinner spinner = activity.findViewById(R.id.spBackupFilter);
        // Filter 1 keeps only apps with a backup (beta) and 2 only those without (three rows); the
        // list changes after the filter runs, hence the waits on the child count.
        spinner.setSelection(1);
        TestApps.waitFor(() -> list.getChildCount() == 1);
        assertEquals(List.of("beta"), labels());
        spinner.setSelection(2);
        TestApps.waitFor(() -> list.getChildCount() == 3);
        // Select all while filter 2 is active picks only the three visible rows, giving 3 of 4
        // selected.
        click(R.id.btnSelectAll);
        assertEquals("4 aplikasi  \u2022  3 dipilih", text(R.id.tvCount));
        spinner.setSelection(0);
        TestApps.waitFor(() -> list.getChildCount() == 4);
        // Selected-only mode shows just checked rows and relabels its button; unchecking Gamma
        // drops it at once, clearing the selection empties the list, and a second click brings
        // back all four rows unchecked.
        click(R.id.btnSelectedOnly);
        assertEquals(List.of("Multi Profil", "Gamma", "Alpha"), labels());
        assertEquals("Tampilkan semua", ((Button) activity.findViewById(R.id.btnSelectedOnly)).getText().toString());
        row(rowOf("Gamma"), 0).performClick();
        assertEquals(List.of("Multi Profil", "Alpha"), labels());
        assertEquals("4 aplikasi  \u2022  2 dipilih", text(R.id.tvCount));
        click(R.id.btnClearSelect);
        assertEquals(List.of(), labels());
        click(R.id.btnSelectedOnly);
        assertEquals(4, list.getChildCount());
        assertFalse(((CheckBox) row(0, 0)).isChecked());
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (String row : rows()) labels.add(row.split("\\|")[0]);
        return labels;
    }

    @Test
    public void lockExtraShowsOnlyThatAppSelectedUntilCleared() throws Exception {
        // The lock extra narrows the list to Gamma, preselects it, names it in the count line and
        // saves its package in preferences; btnClearSearch releases the lock and removes that key.
        open(new Intent().putExtra(BackupActivity.EXTRA_LOCK_PKG, "org.gamma"));
        assertEquals(List.of("Gamma"), labels());
        assertTrue(((CheckBox) row(0, 0)).isChecked());
        assertEquals("4 aplikasi  \u2022  1 dipilih  \u2022  Terkunci: Gamma", text(R.id.tvCount));
        assertEquals("org.gamma", prefs().getString("backup_locked_pkg", null));
        click(R.id.btnClearSearch);
        assertEquals(4, list.getChildCount());
        assertFalse(prefs().contains("backup_locked_pkg"));
    }

    @Test
    public void savedLockOfMissingAppIsDroppedAndLogged() throws Exception {
        // The activity is only built, not set up, so its preferences can be seeded with a lock on
        // a package that is not installed before open starts the real one.
        activity = Robolectric.buildActivity(BackupActivity.class).get();
        prefs().edit().putString("backup_locked_pkg", "com.gone").commit();
        open(new Intent());
        assertEquals(4, list.getChildCount());
        assertFalse(prefs().contains("backup_locked_pkg"));
        assertTrue(text(R.id.tvLog).contains("Aplikasi terkunci tidak terpasang, kunci dilepas."));
        assertEquals("4 aplikasi  \u2022  0 dipilih", text(R.id.tvCount));
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Child 1 of the loading dialog's view is the message TextView whose text tracks the current
     * step.
     */
    private String loadingText() {
        return ((TextView) ((ViewGroup) shadowOf((AlertDialog) dialog()).getView()).getChildAt(1)).getText().toString();
    }

    private static byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void backupSavesApksAndDataOfEachSelectedAppAndLogsIt() throws Exception {
        open(new Intent());
        // With nothing selected, backup only toasts and never shows the progress bar.
        click(R.id.btnBackup);
        assertEquals("Tidak ada aplikasi yang dipilih.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        row(rowOf("Alpha"), 0).performClick();
        row(rowOf("Gamma"), 0).performClick();
        click(R.id.btnBackup);
        assertFalse(activity.findViewById(R.id.btnRestore).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        while (dialog() == null) if (!shadowOf(activity.getMainLooper()).isIdle()) shadowOf(activity.getMainLooper()).runOneTask();
        assertEquals("Backup 1/2\u2026", loadingText());
        TestApps.waitFor(() -> activity.findViewById(R.id.btnRestore).isEnabled() && activity.findViewById(R.id.btnBackup).isEnabled());
        assertFalse(dialog().isShowing());
        // One timestamped folder is expected under com.alpha holding copies of base and split APK,
        // a data.tar.gz whose listing includes shared_prefs/p.xml, and backup.json with hasData
        // true.
        File[] saved = new File(backups, "com.alpha").listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(bytes(alpha.sourceDir), bytes(saved[0] + "/base.apk"));
        assertArrayEquals(bytes(alpha.splitSourceDirs[0]), bytes(saved[0] + "/split_config.xx.apk"));
        Process tar = new ProcessBuilder("tar", "-tzf", saved[0] + "/data.tar.gz").start();
        assertTrue(new String(tar.getInputStream().readAllBytes()).contains("shared_prefs/p.xml"));
        assertTrue(new String(bytes(saved[0] + "/backup.json")).contains("\"hasData\": true"));
        TestApps.waitFor(() -> row(rowOf("Alpha"), 2).getText().toString().startsWith("Backup: "));
        // The log line is a HH:mm:ss time, two spaces, then "Backup OK: Alpha (APK + data)"; (?s)
        // lets .* cross the other log lines.
        assertTrue(text(R.id.tvLog), text(R.id.tvLog).matches("(?s).*\\d\\d:\\d\\d:\\d\\d  Backup OK: Alpha \\(APK \\+ data\\)\n.*"));
        click(R.id.tvLogToggle);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.svLog).getVisibility());
        click(R.id.tvLogToggle);
        assertEquals(View.GONE, activity.findViewById(R.id.svLog).getVisibility());
    }

    @Test
    public void restoreInstallsEachBackupInTurnAndUnpacksItsData() throws Exception {
        open(new Intent());
        // Selecting only an app without a backup gives the same toast as an empty selection and
        // commits nothing, so such apps are dropped before the emptiness check.
        row(rowOf("Multi Profil"), 0).performClick();
        click(R.id.btnRestore);
        assertEquals("Tidak ada aplikasi yang dipilih.", ShadowToast.getTextOfLatestToast());
        assertTrue(SystemSession.committed.isEmpty());
        click(R.id.btnClearSelect);
        backUp("Alpha", "Gamma");
        // Deleting Alpha's preferences file means only the data unpacked by the restore can bring
        // it back, which the end of the test asserts.
        File prefsFile = new File(alpha.dataDir, "shared_prefs/p.xml");
        assertTrue(prefsFile.delete());
        // Of three selected apps Multi Profil has no backup and is counted in the skip toast; the
        // other two are queued with Gamma first, as the written base.apk shows.
        for (String label : new String[] {"Multi Profil", "Gamma", "Alpha"}) row(rowOf(label), 0).performClick();
        click(R.id.btnRestore);
        assertEquals("1 aplikasi dilewati karena belum ada backup.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.btnBackup).isEnabled());
        assertFalse(activity.findViewById(R.id.btnRestore).isEnabled());
        assertEquals("Restore 1/2\u2026", loadingText());
        assertEquals("base of org.gamma", new String(SystemSession.written.get("base.apk")));
        // A failed install still moves the queue to step 2 and is logged as "Restore gagal:
        // Gamma".
        answerInstall(0, PackageInstaller.STATUS_FAILURE);
        assertEquals("Restore 2/2\u2026", loadingText());
        // Alpha's session received both its base and its split APK, each under its own name.
        assertArrayEquals(bytes(alpha.sourceDir), SystemSession.written.get("base.apk"));
        assertArrayEquals(bytes(alpha.splitSourceDirs[0]), SystemSession.written.get("split_config.xx.apk"));
        // Success on the last commit ends the queue: both buttons come back, the loading dialog
        // closes and the preferences file is restored.
        answerInstall(1, PackageInstaller.STATUS_SUCCESS);
        TestApps.waitFor(() -> activity.findViewById(R.id.btnBackup).isEnabled() && activity.findViewById(R.id.btnRestore).isEnabled());
        assertTrue(prefsFile.exists());
        assertFalse(dialog().isShowing());
        assertTrue(text(R.id.tvLog).contains("Restore gagal: Gamma"));
        assertTrue(text(R.id.tvLog).contains("Restore OK: Alpha"));
    }

    @Test
    public void popupListsBackupsNewestFirstAndBacksUpRestoresDeletesAndCloses() throws Exception {
        open(new Intent());
        // Backing beta up again gives it two backups, and clicking the row itself, not its
        // checkbox, opens the popup.
        backUp("beta");
        list.getChildAt(rowOf("beta")).performClick();
        Dialog popup = dialog();
        assertEquals("beta \u2014 Backup", ((TextView) popup.findViewById(R.id.tvAbTitle)).getText().toString());
        assertEquals("Profil aktif: Default", ((TextView) popup.findViewById(R.id.tvAbProfile)).getText().toString());
        ViewGroup entries = popup.findViewById(R.id.llAbEntries);
        assertEquals(2, entries.getChildCount());
        // Newest first: the fresh backup with version 1.4 and data, then the seeded entry with its
        // date, v0.9 and no data.
        assertTrue(((TextView) ((ViewGroup) entries.getChildAt(0)).getChildAt(0)).getText().toString().endsWith("v1.4  \u2022  APK + data"));
        assertEquals("01/01/2026 12:00:00\nv0.9  \u2022  APK saja", ((TextView) ((ViewGroup) entries.getChildAt(1)).getChildAt(0)).getText().toString());
        ((ViewGroup) entries.getChildAt(1)).getChildAt(2).performClick();
        confirm();
        assertFalse(new File(backups, "com.beta/20260101_120000").exists());
        assertEquals(1, new File(backups, "com.beta").listFiles().length);
        assertEquals(1, entries.getChildCount());
        ((ViewGroup) entries.getChildAt(0)).getChildAt(1).performClick();
        assertEquals("Restore beta\u2026", loadingText());
        Intent confirm = new Intent("confirm");
        // A pending-user-action status makes the receiver start the intent carried in EXTRA_INTENT
        // and keep waiting, so a second status on the same sender, index 0 again, finishes the
        // restore.
        SystemSession.committed.get(0).sendIntent(activity, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm), null, null);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("confirm", shadowOf(activity).getNextStartedActivity().getAction());
        answerInstall(0, PackageInstaller.STATUS_SUCCESS);
        Dialog loading = dialog();
        TestApps.waitFor(() -> !loading.isShowing());
        Thread.sleep(1000); // a backup folder is named by the second
        // The popup's backup button closes it and starts a backup of beta; the wait ends when a
        // second folder exists.
        popup.findViewById(R.id.btnAbBackup).performClick();
        assertFalse(popup.isShowing());
        TestApps.waitFor(() -> new File(backups, "com.beta").listFiles().length == 2);
        list.getChildAt(rowOf("Alpha")).performClick();
        // Alpha has no backups, so the popup shows tvAbEmpty; its close button dismisses it.
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.tvAbEmpty).getVisibility());
        dialog().findViewById(R.id.btnAbClose).performClick();
        assertFalse(dialog().isShowing());
    }

    /**
     * A folder row is either a lone TextView, used for the no-folders message, or a ViewGroup
     * whose child 0 holds the folder name.
     */
    private List<String> folders() {
        ViewGroup rows = activity.findViewById(R.id.llFolders);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            names.add(row instanceof TextView ? ((TextView) row).getText().toString() : ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
        }
        return names;
    }

    /**
     * Button index 1 renames and 2 deletes, as the tests below use them.
     */
    private void folderButton(String name, int button) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.llFolders)).getChildAt(folders().indexOf(name))).getChildAt(button).performClick();
    }

    private void confirm() {
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    private void awaitToast(String text) throws Exception {
        // Resetting after a match keeps a repeated toast text from passing the next wait by
        // itself.
        TestApps.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private void rename(String folder, String name) {
        // The rename dialog's view is an EditText prefilled with the folder's current name.
        folderButton(folder, 1);
        ((EditText) shadowOf((AlertDialog) dialog()).getView()).setText(name);
        confirm();
    }

    @Test
    public void emptyFoldersPanelListsRenamesAndDeletesOnlyEmptyFolders() throws Exception {
        // Two empty folders and one holding a nested backup.json: only the empty ones are listed,
        // and "held" never appears.
        new File(backups, "b-empty").mkdirs();
        new File(backups, "A-empty").mkdirs();
        TestApps.file(backups, "held/a/b/backup.json", "{}");
        open(new Intent());
        click(R.id.tvFoldersToggle);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.svFolders).getVisibility());
        TestApps.waitFor(() -> folders().equals(List.of("A-empty", "b-empty")));
        click(R.id.tvFoldersToggle);
        assertEquals(View.GONE, activity.findViewById(R.id.svFolders).getVisibility());
        click(R.id.tvFoldersToggle);
        folderButton("A-empty", 1);
        assertEquals("A-empty", ((EditText) shadowOf((AlertDialog) dialog()).getView()).getText().toString());
        rename("A-empty", "C-new");
        awaitToast("Nama folder diubah.");
        // After renaming, b-empty sorts before C-new, so names are ordered ignoring case; by plain
        // char order 'C' would come first.
        TestApps.waitFor(() -> folders().equals(List.of("b-empty", "C-new")));
        // A name with a slash, the name of an existing folder and ".." are each refused with the
        // failure toast.
        for (String bad : new String[] {"x/y", "b-empty", ".."}) {
            rename("C-new", bad);
            awaitToast("Gagal mengubah nama folder.");
        }
        // A blank name does nothing and shows no toast; the sleep and idle give any late work the
        // chance to toast before the null check.
        rename("C-new", "  ");
        Thread.sleep(100);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        folderButton("b-empty", 2);
        confirm();
        awaitToast("Folder dihapus.");
        assertFalse(new File(backups, "b-empty").exists());
        TestApps.waitFor(() -> folders().equals(List.of("C-new")));
        // A file added after the delete dialog opens but before confirming makes the delete fail
        // and stay on disk, so emptiness is checked at confirm time, not when listed.
        folderButton("C-new", 2);
        TestApps.file(backups, "C-new/late.txt", "late");
        confirm();
        awaitToast("Gagal menghapus folder.");
        assertTrue(new File(backups, "C-new/late.txt").exists());
        new File(backups, "C-new/late.txt").delete();
        folderButton("C-new", 2);
        confirm();
        // With no empty folders left the panel shows a single message row.
        TestApps.waitFor(() -> folders().equals(List.of("Tidak ada folder backup kosong.")));
    }
}
