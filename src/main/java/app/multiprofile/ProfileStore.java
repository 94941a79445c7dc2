/*
 * Reads the active profile from the "multiProfile" preferences ("Default" when none is saved) and names the
 * folder that holds its backups.
 */
package app.multiprofile;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ProfileStore {
    private final Context context;

    public ProfileStore(Context context) {
        this.context = context;
    }

    public Profile getActiveProfile() {
        return new Profile(context.getSharedPreferences("multiProfile", Context.MODE_PRIVATE)
                .getString("active_profile", "Default"));
    }

    public File getBackupsDir(Profile profile) {
        return new File(Environment.getExternalStorageDirectory(), "MultiProfile/" + profile.name + "/backups");
    }
}
