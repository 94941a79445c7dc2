/*
 * The views and helpers of a batch restore; finish() restores the bar, the button and the dialog and tells the
 * host.
 */
package app.multiprofile;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

public class RestoreUi {
    public final Context context;
    public final RestoreManager manager;
    public final ProgressBar progressBar;
    public final Button button;
    public final ProgressDialogHelper loadingDialog;
    public final BatchHost host;

    public RestoreUi(Context context, RestoreManager manager, ProgressBar progressBar, Button button,
                     ProgressDialogHelper loadingDialog, BatchHost host) {
        this.context = context;
        this.manager = manager;
        this.progressBar = progressBar;
        this.button = button;
        this.loadingDialog = loadingDialog;
        this.host = host;
    }

    public void finish() {
        progressBar.setVisibility(View.GONE);
        button.setEnabled(true);
        loadingDialog.dismissDialog();
        host.onBatchRestoreFinished();
    }
}
