/*
 * The log panel under the backup screen: its toggle shows and hides the panel, which holds the log lines.
 */
package app.multiprofile;

import android.app.Activity;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

public class LogPanelToggle {
    public final Activity activity;
    public final ScrollView panel;
    public final TextView logView;

    public LogPanelToggle(Activity activity, TextView toggle, ScrollView panel, TextView logView) {
        this.activity = activity;
        this.panel = panel;
        this.logView = logView;
        toggle.setOnClickListener(v -> panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
    }
}
