package app.video.chat.ui;

import com.welbero.android.session.AppSession;

import app.video.chat.model.MatchState;
import com.welbero.android.activity.CameraActivity;

public class EngineRefreshTask implements Runnable {
    private final CameraActivity activity;

    public EngineRefreshTask(CameraActivity activity) {
        this.activity = activity;
    }

    /** Back in the idle state (after a call used the engine), the idle screen is shown again. */
    @Override
    public void run() {
        if (AppSession.getInstance().matchState == MatchState.READY && activity.currentMatch == null) {
            activity.resetToReadyState(false);
        }
    }
}
