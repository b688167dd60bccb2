/*
 * Receives the mobile ads SDK's callback when initialization has finished and only writes an info
 * line to the log under the camera screen's tag. The status argument is not inspected, and no
 * state changes.
 */
package app.video.chat.ui;

import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.welbero.android.activity.CameraActivity;

public class AdsInitializationListener implements OnInitializationCompleteListener {
    private final CameraActivity activity;

    public AdsInitializationListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInitializationComplete(InitializationStatus status) {
        Log.i(CameraActivity.getLogTag(), "Mobile ads initialized");
    }
}
