package app.video.chat.ui;


import com.welbero.android.activity.CameraActivity;

public class PeerDisconnectedTask implements Runnable {
    private final CameraActivity activity;

    public PeerDisconnectedTask(CameraActivity activity) {
        this.activity = activity;
    }

    /** The peer left: the match ends, and the screen goes on as after next. */
    @Override
    public void run() {
        if (activity.currentMatch == null) {
            return;
        }
        activity.fullCameraRenderer.clearImage();
        activity.endMatch();
        activity.onNextPressed();
    }
}
