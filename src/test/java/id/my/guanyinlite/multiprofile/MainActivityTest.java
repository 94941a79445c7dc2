/*
 * Robolectric test that opens the app the way its launcher would and checks where each main-screen
 * button leads. The launch intent comes from Robolectric's package manager, and the activity class
 * it names is built through reflection. The first two children of the content root are taken as
 * buttons and expected to start BackupActivity and then ExtractActivity. Each target is then built
 * with the intent that was actually started, so a screen that fails during setup also fails this
 * test.
 */
package id.my.guanyinlite.multiprofile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app from its launcher entry, as the README's start command does, and presses both buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherOpensMainAndItsButtonsOpenBothScreens() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage("id.my.guanyinlite.multiprofile");
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Button order is assumed to be the child order inside the layout's root view.
        ViewGroup root = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        Class<?>[] screens = {BackupActivity.class, ExtractActivity.class};
        for (int i = 0; i < screens.length; i++) {
            Button button = (Button) root.getChildAt(i);
            button.performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            System.out.println("[" + button.getText() + "] -> " + next.getComponent().getShortClassName());
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup();
        }
    }
}
