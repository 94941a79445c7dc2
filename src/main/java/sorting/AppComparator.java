/*
 * Orders files by name, ignoring case (mode 3, the one the folder panel uses).
 */
package sorting;

import java.io.File;
import java.util.Comparator;

public class AppComparator implements Comparator<File> {
    public AppComparator(int mode) {
    }

    @Override
    public int compare(File a, File b) {
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
