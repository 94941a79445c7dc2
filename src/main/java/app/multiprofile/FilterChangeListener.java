/*
 * Told when the search text or the locked package changes.
 */
package app.multiprofile;

public interface FilterChangeListener {
    void onFilterChanged();
}
