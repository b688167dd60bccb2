package app.video.chat.ui;

import android.view.View;

import app.video.chat.engine.EngineProvider;
import com.welbero.android.activity.CameraActivity;

public class MatchLoadingTask implements Runnable {
    private final CameraActivity activity;

    public MatchLoadingTask(CameraActivity activity) {
        this.activity = activity;
    }

    /** A match is connecting: the peer's video will fill the screen, next and chat can be pressed. */
    @Override
    public void run() {
        new SearchingStateTask(activity).run();
        activity.matchNextButton.setVisibility(View.VISIBLE);
        activity.matchChatButton.setVisibility(View.VISIBLE);
        activity.fullCameraRenderer.clearImage();
        EngineProvider.getInstance().engine.showRemoteVideo();
    }
}
