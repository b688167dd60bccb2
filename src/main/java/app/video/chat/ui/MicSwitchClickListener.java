/*
 * Flips the engine's microphone on each tap and sets the button icon from the state toggleMic
 * returns, so the icon follows the engine rather than a local flag.
 */
package app.video.chat.ui;

import app.video.chat.engine.EngineProvider;
import com.welbero.android.activity.CameraActivity;

public class MicSwitchClickListener implements android.view.View.OnClickListener {
    private final CameraActivity activity;

    public MicSwitchClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        boolean on = EngineProvider.getInstance().engine.toggleMic();
        activity.micSwitchButton.setImageResource(on ? com.welbero.android.R.drawable.ic_baseline_mic_24
                : com.welbero.android.R.drawable.ic_baseline_mic_off_24);
    }
}
