/*
 * Handles a tap on the camera swap button by asking the engine held by the provider singleton to
 * switch cameras; no screen state is touched here.
 */
package app.video.chat.ui;

import app.video.chat.engine.EngineProvider;
import com.welbero.android.activity.CameraActivity;

public class CameraSwapClickListener implements android.view.View.OnClickListener {
    private final CameraActivity activity;

    public CameraSwapClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        EngineProvider.getInstance().engine.switchCamera();
    }
}
