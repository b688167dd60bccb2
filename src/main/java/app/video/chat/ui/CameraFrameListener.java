package app.video.chat.ui;

import com.welbero.android.base.App;

import org.webrtc.VideoFrame;

import app.video.chat.event.EngineRefreshEvent;
import app.video.chat.media.MediaListener;
import com.welbero.android.activity.CameraActivity;

public class CameraFrameListener implements MediaListener {
    private final CameraActivity activity;

    public CameraFrameListener(CameraActivity activity) {
        this.activity = activity;
    }

    private boolean seen;

    /** The first frame from the camera has the screen show the video its state calls for. */
    @Override
    public void onFrameCaptured(VideoFrame frame) {
        if (!seen) {
            seen = true;
            App.getInstance().getEventBus().post(new EngineRefreshEvent());
        }
    }
}
