package unnamed;

import android.app.Activity;

/**
 * Stand-in for the outside start-up hook that hides the app's strings and resources. It does
 * nothing and decodes nothing.
 */
public class u5104 {
	public static void 三(Activity activity) {
	}
}
