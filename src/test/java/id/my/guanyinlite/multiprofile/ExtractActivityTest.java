/*
 * Robolectric tests for ExtractActivity. Each test starts from four fake packages installed
 * through TestApps, three marked as user apps and one with FLAG_SYSTEM. Writes to one MediaStore
 * URI go into an in-memory stream. The tests click list rows and wait, by pumping the main looper,
 * for the result dialog or error toast. They then check the bytes written, the inserted display
 * name, the intents started by the dialog buttons, and the cleanup after a failed copy.
 */
package id.my.guanyinlite.multiprofile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.multiprofile.AppInfoItem;

@RunWith(RobolectricTestRunner.class)
public class ExtractActivityTest {
    private ExtractActivity activity;
    private ListView list;
    private boolean closed;
    /**
     * The override only records the close, so missingApkShowsErrorToast can check that the
     * activity closed its output; the buffer stays readable afterwards.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream() {
        @Override public void close() { closed = true; }
    };

    @Before
    public void start() throws Exception {
        TestApps.install("com.beta", "beta", false);
        TestApps.install("com.alpha", "Alpha", false, "split_config.arm64.apk", "split_config.xx.apk");
        TestApps.install("org.gamma", "Gamma", false);
        TestApps.install("android.sys", "Aaa System", true);
        activity = Robolectric.buildActivity(ExtractActivity.class).setup().get();
        // Only this URI gets a stream. The test expects it to be what the activity's first
        // MediaStore insert returns, and checks later that the same URI is deleted on failure.
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(
                Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), "1"), () -> written);
        list = activity.findViewById(R.id.lvApps);
        // The adapter appears only after the list has loaded, so setup polls until it is set
        // before any test reads rows.
        TestApps.waitFor(() -> list.getAdapter() != null);
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) labels.add(((AppInfoItem) list.getAdapter().getItem(i)).label);
        return labels;
    }

    private View row(String label) {
        return list.getAdapter().getView(labels().indexOf(label), null, list);
    }

    @Test
    public void listsUserAppsByNameAndFiltersByLabelOrPackage() {
        // The labels are sorted without regard to case. "Multi Profil" is not installed by start.
        // "Aaa System" would sort first but is absent; FLAG_SYSTEM is the only way it differs from
        // the others.
        assertEquals(List.of("Alpha", "beta", "Gamma", "Multi Profil"), labels());
        EditText search = activity.findViewById(R.id.etSearch);
        // "ET" matches "beta" only when case is ignored.
        search.setText("ET");
        assertEquals(List.of("beta"), labels());
        // "org." appears in no label, only in the package org.gamma, so the filter must also
        // search package names.
        search.setText("org.");
        assertEquals(List.of("Gamma"), labels());
    }

    @Test
    public void extractsSingleApkAndDialogButtonsAct() throws Exception {
        row("beta").performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        TestApps.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // beta has no splits, so its base.apk is copied byte for byte instead of being zipped.
        assertArrayEquals("base of com.beta".getBytes(), written.toByteArray());
        String name = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        // TestApps sets versionName to "1." plus the label length, so "beta" gives v1.4. The two
        // digit groups are a date and a time.
        assertTrue(name, name.matches("beta_v1.4_\\d{8}_\\d{6}\\.apk"));
        int[] buttons = {R.id.btnShare, R.id.btnOpenFile, R.id.btnGoToLocation, R.id.btnClose};
        // Share starts a chooser, and open file and go to location both start VIEW. Close starts
        // nothing, so the expected action is null.
        String[] actions = {Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, Intent.ACTION_VIEW, null};
        for (int i = 0; i < buttons.length; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(buttons[i]).performClick();
            assertFalse(dialog.isShowing());
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(actions[i], started == null ? null : started.getAction());
            // Every button dismisses the dialog, so a fresh one is opened for the next button by
            // calling onExtractSuccess directly with beta (item 1) and a made-up path.
            ExtractActivity.onExtractSuccess(activity, (AppInfoItem) list.getAdapter().getItem(1), "/x/" + name);
        }
    }

    @Test
    public void extractsSplitAppAsApksZip() throws Exception {
        // Alpha has two split APKs, so the output is a zip of all its APK files rather than a
        // plain APK.
        row("Alpha").performClick();
        TestApps.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(written.toByteArray()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName() + "=" + new String(zip.readAllBytes()));
        }
        // Entries use bare file names, base.apk comes first, and the splits follow in the order
        // they were installed.
        assertEquals(List.of("base.apk=base of com.alpha", "split_config.arm64.apk=split_config.arm64.apk of com.alpha",
                "split_config.xx.apk=split_config.xx.apk of com.alpha"), entries);
    }

    @Test
    public void missingApkShowsErrorToast() throws Exception {
        AppInfoItem beta = (AppInfoItem) list.getAdapter().getItem(1);
        // Deleting beta's base.apk makes the copy fail after the MediaStore row has been inserted.
        Files.delete(Paths.get(beta.appInfo.sourceDir));
        row("beta").performClick();
        TestApps.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gagal mengekstrak APK: "));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        // A failed copy must close the stream, delete the inserted row and hide the progress bar.
        assertTrue(closed);
        assertEquals(List.of(Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), "1")),
                shadowOf(activity.getContentResolver()).getDeletedUris());
    }
}
