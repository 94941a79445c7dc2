/*
 * What the backup and restore helpers ask of their screen: the root state, the log and toasts.
 */
package core;

public interface RootLogHost {
    boolean isRooted();
    boolean isRootChecked();
    void log(String message);
    void toast(String message, boolean isLong);
}
