/*
 * Told when a batch backup or a batch restore has finished.
 */
package app.multiprofile;

import core.RootLogHost;

public interface BatchHost extends RootLogHost {
    void onBatchFinished();
    void onBatchRestoreFinished();
}
