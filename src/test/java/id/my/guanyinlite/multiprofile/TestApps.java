/*
 * Helpers for Robolectric tests. install writes a temporary folder holding base.apk, any split
 * APKs and a data folder with one shared_prefs file, then registers a PackageInfo pointing at
 * those paths. Each file's text names its package, so tests can tell which bytes were copied.
 * waitFor lets background work finish by sleeping and then running the main looper's queued tasks.
 */
package id.my.guanyinlite.multiprofile;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Installs fake apps whose APK files and data folder are real files, and waits for worker threads. */
final class TestApps {
    static File dir() throws Exception {
        return Files.createTempDirectory("apps").toFile();
    }

    static File file(File dir, String name, String content) throws Exception {
        File f = new File(dir, name);
        // Creating parent folders lets names such as "data/shared_prefs/p.xml" work.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    static ApplicationInfo install(String pkg, String label, boolean system, String... splits) throws Exception {
        File dir = dir();
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        // The version comes from the label length. For example, "Alpha" gives versionName "1.5"
        // and versionCode 5.
        pi.versionName = "1." + label.length();
        pi.setLongVersionCode(label.length());
        ApplicationInfo ai = pi.applicationInfo = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ai.sourceDir = file(dir, "base.apk", "base of " + pkg).getPath();
        if (splits.length > 0) {
            ai.splitSourceDirs = new String[splits.length];
            for (int i = 0; i < splits.length; i++) ai.splitSourceDirs[i] = file(dir, splits[i], splits[i] + " of " + pkg).getPath();
        }
        ai.dataDir = new File(dir, "data").getPath();
        file(dir, "data/shared_prefs/p.xml", "prefs of " + pkg);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        return ai;
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // The loop runs at most 500 rounds of a 10 ms sleep plus a looper idle, about five seconds
        // in all. If the condition is still false after that, it throws AssertionError.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
