/*
 * A screen that shows a loading dialog and a status line.
 */
package app.multiprofile;

public interface ProgressView {
    void showLoading(String message);
    void hideLoading();
    void setStatus(String message);
}
