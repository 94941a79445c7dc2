/*
 * ExtractActivity's list: a row per filtered app with its label, package, version and APK size. Tapping a row
 * shows the progress bar and extracts that app's APK on a worker thread.
 */
package app.multiprofile;

import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.guanyinlite.multiprofile.ExtractActivity;

/**
 * Shows ExtractActivity's filtered list in a ListView. It reads the list afresh on every call, so
 * FilterWatcher's in-place changes appear after notifyDataSetChanged. Each row is built new rather
 * than reused from convertView. A tap shows the progress bar on the UI thread, then runs
 * runExtract for that item on a new thread.
 */
public class ProfileOrAppListAdapter extends BaseAdapter {
    private final ExtractActivity activity;

    public ProfileOrAppListAdapter(ExtractActivity activity) {
        this.activity = activity;
    }

    @Override public int getCount() { return ExtractActivity.getFilteredList(activity).size(); }
    @Override public Object getItem(int position) { return ExtractActivity.getFilteredList(activity).get(position); }
    /**
     * The id is the row's position, which shifts whenever the filter changes.
     */
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppInfoItem item = (AppInfoItem) getItem(position);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(12, 12, 12, 12);
        TextView label = new TextView(activity);
        label.setText(item.label);
        label.setTextSize(16f);
        row.addView(label);
        TextView info = new TextView(activity);
        // Uses the versionName and appSize filled in by ExtractActivity. The size is shown in
        // short units, such as 12 MB.
        info.setText(item.packageName + "\nv" + item.versionName + "  •  " + Formatter.formatShortFileSize(activity, item.appSize));
        row.addView(info);
        row.setOnClickListener(v -> {
            ExtractActivity.getProgressBar(activity).setVisibility(View.VISIBLE);
            new Thread(() -> ExtractActivity.runExtract(activity, item)).start();
        });
        return row;
    }
}
