/*
 * Installs APK files through a PackageInstaller session. The session is committed with a broadcast of the
 * INSTALL_RESULT action that BackupActivity registers receiver for; the receiver starts the system's
 * confirmation screen when the user must agree, and otherwise reports success or the status message.
 */
package base;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Keeps one result callback at a time: install stores it, and the catch block or the receiver
 * clears it before calling it, so a broadcast arriving with nothing waiting is ignored.
 */
public class Installer {
    public static final String ACTION_INSTALL_RESULT = "id.my.guanyinlite.multiprofile.INSTALL_RESULT";
    public final Context host;
    private BiConsumer<Boolean, String> done;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the status extra counts as STATUS_FAILURE and is reported as a
            // failed install.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            // Waiting for the user does not finish the install: the system's screen is started,
            // done stays set, and a later broadcast for the same session carries the result.
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when host is not an Activity.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                host.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (done != null) {
                // Clearing the field before calling lets the callback start another install
                // without its new callback being wiped afterwards.
                BiConsumer<Boolean, String> result = done;
                done = null;
                result.accept(status == PackageInstaller.STATUS_SUCCESS, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            }
        }
    };

    public Installer(Context host) {
        this.host = host;
    }

    public void install(List<File> apks, BiConsumer<Boolean, String> done) {
        this.done = done;
        try {
            PackageInstaller installer = host.getPackageManager().getPackageInstaller();
            // Every file in apks is written into one full-install session under its own name, so a
            // base APK and its splits install together.
            int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                for (File apk : apks) {
                    try (OutputStream out = session.openWrite(apk.getName(), 0, apk.length())) {
                        Files.copy(apk.toPath(), out);
                        // fsync makes the written bytes durable before the session is committed.
                        session.fsync(out);
                    }
                }
                Intent result = new Intent(ACTION_INSTALL_RESULT).setPackage(host.getPackageName());
                // The broadcast is limited to this app's package; the mutable PendingIntent lets
                // the system add the status extras the receiver reads, and the session id as
                // request code keeps sessions from sharing one PendingIntent.
                session.commit(PendingIntent.getBroadcast(host, id, result,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
            }
        } catch (Exception e) {
            // Failure to create, write or commit reports false with the exception's message, and
            // clears the field so a stray later broadcast cannot report again.
            this.done = null;
            done.accept(false, e.getMessage());
        }
    }
}
