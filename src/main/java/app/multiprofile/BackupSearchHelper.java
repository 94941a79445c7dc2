/*
 * The backup screen's search box and its optional locked package. The lock is saved under
 * "backup_locked_pkg" in the "multiProfile" preferences; the clear button empties the text and drops the lock.
 */
package app.multiprofile;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the search field and owns the package lock. bind loads the saved lock only when none was
 * set in code, then hooks up the text watcher and the clear button. Every text change reports
 * onFilterChanged. setItems fills the dropdown with labels. syncSelection, given the loaded apps,
 * either marks the locked app selected or drops a lock whose package is no longer installed.
 */
public class BackupSearchHelper implements TextWatcher {
    public final Context context;
    public final AutoCompleteTextView searchField;
    public String lockedPackage;
    public String lockedLabel;
    private final Button clearButton;
    private final FilterChangeListener listener;

    public BackupSearchHelper(Context context, AutoCompleteTextView searchField, Button clearButton, FilterChangeListener listener) {
        this.context = context;
        this.searchField = searchField;
        this.clearButton = clearButton;
        this.listener = listener;
    }

    public void bind() {
        // A lockedPackage set before bind takes precedence over the saved one.
        if (lockedPackage == null) lockedPackage = context.getSharedPreferences("multiProfile", Context.MODE_PRIVATE)
                .getString("backup_locked_pkg", null);
        searchField.addTextChangedListener(this);
        clearButton.setOnClickListener(v -> {
            // The lock is dropped before setText, because setText fires afterTextChanged and the
            // filter change it triggers must already see no lock.
            if (lockedPackage != null) dropLock();
            searchField.setText("");
        });
    }

    public void setItems(List<AppInfoItem> items) {
        List<String> labels = new ArrayList<>();
        for (AppInfoItem item : items) labels.add(item.label);
        // The dropdown offers labels only, so choosing one puts label text into the field.
        searchField.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, labels));
    }

    /** Selects the locked app and takes its label; returns true when the locked package is gone and the lock dropped. */
    public boolean syncSelection(List<AppInfoItem> items) {
        if (lockedPackage == null) return false;
        for (AppInfoItem item : items) {
            if (item.packageName.equals(lockedPackage)) {
                lockedLabel = item.label;
                item.selected = true;
                listener.onFilterChanged();
                return false;
            }
        }
        dropLock();
        listener.onFilterChanged();
        return true;
    }

    private void dropLock() {
        lockedPackage = null;
        lockedLabel = null;
        // apply saves the removal in the background, while the fields are cleared at once.
        context.getSharedPreferences("multiProfile", Context.MODE_PRIVATE).edit().remove("backup_locked_pkg").apply();
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    @Override public void afterTextChanged(Editable s) { listener.onFilterChanged(); }
}
