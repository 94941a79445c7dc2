/*
 * ExtractActivity's search box: keeps the apps whose label or package holds the typed text, ignoring case.
 */
package app.multiprofile;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.Locale;

import id.my.guanyinlite.multiprofile.ExtractActivity;

/**
 * On every text change, rebuilds ExtractActivity's filtered list in place from its full app list,
 * then asks the list view's adapter to redraw. The query, each label and each package are
 * lowercased with Locale.ROOT, so case is ignored the same way in every locale. The list is
 * cleared and refilled rather than replaced, so code holding that list object sees the new
 * contents.
 */
public class FilterWatcher implements TextWatcher {
    private final ExtractActivity activity;

    public FilterWatcher(int kind, ExtractActivity activity) {
        this.activity = activity;
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    @SuppressWarnings("unchecked")
    public void afterTextChanged(Editable s) {
        String query = s.toString().toLowerCase(Locale.ROOT);
        List<AppInfoItem> filtered = ExtractActivity.getFilteredList(activity);
        filtered.clear();
        for (AppInfoItem item : (List<AppInfoItem>) ExtractActivity.getAppList(activity))
            if (item.label.toLowerCase(Locale.ROOT).contains(query) || item.packageName.toLowerCase(Locale.ROOT).contains(query))
                filtered.add(item);
        BaseAdapter adapter = (BaseAdapter) ExtractActivity.getAppListView(activity).getAdapter();
        // When no adapter is set yet, only the list is updated.
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
