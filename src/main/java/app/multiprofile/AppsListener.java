/*
 * Told by AppListController when a load or a backup re-read has finished.
 */
package app.multiprofile;

public interface AppsListener extends ProgressView {
    void onAppsLoaded();
    void onMarkingDone();
}
