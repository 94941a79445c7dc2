/*
 * A loading dialog that cannot be cancelled: a spinner and a message, built on first use.
 */
package app.multiprofile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * showMessage builds the dialog on its first call and reuses it afterwards, updating the text and
 * showing the dialog when hidden. dismissDialog hides it but keeps it for later. Both methods
 * touch views, so they belong on the UI thread.
 */
public class ProgressDialogHelper {
    private final Context context;
    public Dialog dialog;
    public TextView messageView;

    public ProgressDialogHelper(Context context) {
        this.context = context;
    }

    public void showMessage(String message) {
        if (dialog == null) {
            LinearLayout layout = new LinearLayout(context);
            layout.setPadding(32, 32, 32, 32);
            layout.addView(new ProgressBar(context));
            messageView = new TextView(context);
            messageView.setPadding(32, 0, 0, 0);
            layout.addView(messageView);
            // Because of setCancelable(false), Back does not close it; only dismissDialog does.
            dialog = new AlertDialog.Builder(context).setView(layout).setCancelable(false).create();
        }
        messageView.setText(message);
        if (!dialog.isShowing()) dialog.show();
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
