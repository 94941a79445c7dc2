/*
 * The backups popup's buttons: 0 closes it and backs the app up, 1 closes it.
 */
package core;

import android.view.View;

public class PopupClickListener implements View.OnClickListener {
    private final AppBackupsPopup popup;
    private final int action;

    public PopupClickListener(AppBackupsPopup popup, int action) {
        this.popup = popup;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        popup.dialog.dismiss();
        if (action == 0) popup.host.onBackupApp(popup.app);
    }
}
