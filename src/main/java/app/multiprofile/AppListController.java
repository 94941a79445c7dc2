/*
 * Loads the installed apps on a worker, attaches each one's latest backup in the active profile, sorts them by
 * label and shows the rows that pass the package lock, the search text, the backup-status filter and the
 * selected-only switch. Rows are built in code: a checkbox with the label, the package, and the latest backup's
 * date; tapping a row opens that app's backups.
 */
package app.multiprofile;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import core.ActivityCallbacks;

/**
 * Keeps every installed app in allApps and the rows currently shown in selectableApps.
 * refreshAsync reads the package manager on a plain thread, attaches each app's newest backup,
 * sorts by label, and then on the UI thread replaces allApps and reruns filterApps with the last
 * query. refreshCurrent re-reads only the backups of apps already loaded. The inner adapter binds
 * rows from selectableApps. Selection is stored on each AppInfoItem, so it survives filtering and
 * reloads of backup state.
 */
public class AppListController {
    private final Activity activity;
    private final ProfileStore profileStore;
    private final AppsListener listener;
    private final boolean userAppsOnly;
    /**
     * Last text handed to filterApps; it is applied again after each reload or backup re-read.
     */
    private String query = "";

    public boolean sortDescending;
    public ActivityCallbacks callbacks;
    public String packageFilter;
    public boolean showOnlySelected;
    /**
     * 1 keeps only apps with a backup and 2 only apps without one; any other value filters
     * nothing.
     */
    public int backupFilter;
    public final List<AppInfoItem> allApps = new ArrayList<>();
    public final List<AppInfoItem> selectableApps = new ArrayList<>();
    public final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new Rows();

    public AppListController(Activity activity, ProfileStore profileStore, RecyclerView list, ActivityCallbacks callbacks,
                             String packageFilter, AppsListener listener, boolean userAppsOnly) {
        this.activity = activity;
        this.profileStore = profileStore;
        this.callbacks = callbacks;
        this.packageFilter = packageFilter;
        this.listener = listener;
        this.userAppsOnly = userAppsOnly;
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
    }

    public void refreshAsync() {
        listener.setStatus("Memuat aplikasi\u2026");
        // Runs off the UI thread because BackupEntry.latest walks the package's backup folder and
        // parses every backup.json, once per app.
        new Thread(() -> {
            PackageManager pm = activity.getPackageManager();
            List<AppInfoItem> apps = new ArrayList<>();
            for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
                if (userAppsOnly && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
                AppInfoItem item = new AppInfoItem();
                item.label = pm.getApplicationLabel(ai).toString();
                item.packageName = ai.packageName;
                item.appInfo = ai;
                item.backupEntry = BackupEntry.latest(profileStore, ai.packageName);
                apps.add(item);
            }
            // The order is fixed here, by label and ignoring case. filterApps keeps this order, so
            // a change to sortDescending shows only after the next refreshAsync.
            apps.sort((a, b) -> sortDescending ? b.label.compareToIgnoreCase(a.label) : a.label.compareToIgnoreCase(b.label));
            activity.runOnUiThread(() -> {
                allApps.clear();
                allApps.addAll(apps);
                filterApps(query);
                listener.onAppsLoaded();
            });
        }).start();
    }

    // Membaca ulang backup terbaru aplikasi yang sudah ada di daftar; pilihan tetap.
    public void refreshCurrent() {
        // Copies the list so the worker iterates a fixed list. Results are written back by index
        // into these same item objects.
        List<AppInfoItem> apps = new ArrayList<>(allApps);
        new Thread(() -> {
            List<BackupEntry> latest = new ArrayList<>();
            for (AppInfoItem item : apps) latest.add(BackupEntry.latest(profileStore, item.packageName));
            activity.runOnUiThread(() -> {
                // latest holds one entry or null per app, in the copy's order. A null clears a
                // backup that is no longer on disk.
                for (int i = 0; i < apps.size(); i++) apps.get(i).backupEntry = latest.get(i);
                filterApps(query);
                listener.onMarkingDone();
            });
        }).start();
    }

    /**
     * An item is shown only if it passes each check in turn: package lock, query, backup filter
     * and selected-only. Example: the query "Cam" becomes "cam" and matches the label "Camera" or
     * the package "com.example.camapp".
     */
    public void filterApps(String query) {
        this.query = query;
        String q = query.toLowerCase(Locale.ROOT);
        selectableApps.clear();
        for (AppInfoItem item : allApps) {
            if (packageFilter != null && !packageFilter.equals(item.packageName)) continue;
            if (!item.label.toLowerCase(Locale.ROOT).contains(q) && !item.packageName.toLowerCase(Locale.ROOT).contains(q)) continue;
            // && binds tighter than ||, so this reads as (1 and no backup) or (2 and a backup).
            if (backupFilter == 1 && item.backupEntry == null || backupFilter == 2 && item.backupEntry != null) continue;
            if (showOnlySelected && !item.selected) continue;
            selectableApps.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads allApps, so apps checked earlier count even when the current filter hides them.
     */
    public List<AppInfoItem> getSelectedApps() {
        List<AppInfoItem> selected = new ArrayList<>();
        for (AppInfoItem item : allApps) if (item.selected) selected.add(item);
        return selected;
    }

    private class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // onBindViewHolder finds the children by index: 0 is the checkbox, 1 the package, 2
            // the backup line. The order added here must match.
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(8, 8, 8, 8);
            row.addView(new CheckBox(activity));
            row.addView(new TextView(activity));
            row.addView(new TextView(activity));
            return new RecyclerView.ViewHolder(row) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AppInfoItem item = selectableApps.get(position);
            LinearLayout row = (LinearLayout) holder.itemView;
            CheckBox check = (CheckBox) row.getChildAt(0);
            // A recycled row still holds the previous item's listener, which setChecked would
            // otherwise fire and so flip that item's selection.
            check.setOnCheckedChangeListener(null);
            check.setText(item.label);
            check.setChecked(item.selected);
            check.setOnCheckedChangeListener((b, checked) -> {
                item.selected = checked;
                callbacks.onSelectionChanged();
            });
            ((TextView) row.getChildAt(1)).setText(item.packageName);
            ((TextView) row.getChildAt(2)).setText(item.backupEntry == null ? "Belum ada backup"
                    : "Backup: " + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(item.backupEntry.time)));
            row.setOnClickListener(v -> callbacks.openAppBackups(item));
        }

        @Override
        public int getItemCount() {
            return selectableApps.size();
        }
    }
}
