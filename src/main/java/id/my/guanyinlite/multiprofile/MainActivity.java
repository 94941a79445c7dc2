/*
 * The launcher: one button opens the backup screen, the other the APK extract screen. markBackupChanged
 * records in the "multiProfile" preferences when backups last changed.
 */
package id.my.guanyinlite.multiprofile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import base.BaseActivity;

public class MainActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is built in code: a padded vertical column holding the two buttons.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        // The first label joins the backup and restore strings with " / ".
        addButton(root, getString(R.string.btn_backup) + " / " + getString(R.string.btn_restore), BackupActivity.class);
        addButton(root, getString(R.string.btn_extract), ExtractActivity.class);
        setContentView(root);
    }

    private void addButton(LinearLayout root, String text, Class<?> screen) {
        Button button = new Button(this);
        button.setText(text);
        // Each button starts an explicit intent for the screen class it was given.
        button.setOnClickListener(v -> startActivity(new Intent(this, screen)));
        root.addView(button);
    }

    /**
     * Static, so any context can record a change; it stores the current wall-clock milliseconds
     * under "backup_changed_at", and apply updates the in-memory preferences at once while writing
     * to disk in the background.
     */
    public static void markBackupChanged(Context context) {
        context.getSharedPreferences("multiProfile", MODE_PRIVATE).edit()
                .putLong("backup_changed_at", System.currentTimeMillis()).apply();
    }
}
