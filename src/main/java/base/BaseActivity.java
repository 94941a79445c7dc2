/*
 * The one base class of the app's screens.
 */
package base;

import android.app.Activity;

public class BaseActivity extends Activity {
}
