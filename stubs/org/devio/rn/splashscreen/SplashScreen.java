// Stand-in for react-native-splash-screen's org.devio.rn.splashscreen.SplashScreen: shows R.layout.launch_screen in a dialog.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;
import android.view.WindowManager;

import com.welbero.android.R;

public class SplashScreen {
    /** Stays up until JS hides it; no JS runs here. */
    public static void show(Activity activity, int themeResId, boolean fullScreen) {
        Dialog dialog = new Dialog(activity, themeResId);
        dialog.setContentView(R.layout.launch_screen);
        dialog.setCancelable(false);
        if (fullScreen) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
}
