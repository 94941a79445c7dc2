/*
 * A named profile; its backups live under MultiProfile/<name>/backups.
 */
package app.multiprofile;

public class Profile {
    public final String name;

    public Profile(String name) {
        this.name = name;
    }
}
