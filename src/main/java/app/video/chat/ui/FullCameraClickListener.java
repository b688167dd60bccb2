package app.video.chat.ui;


import com.welbero.android.activity.CameraActivity;

public class FullCameraClickListener implements android.view.View.OnClickListener {
    private final CameraActivity activity;

    public FullCameraClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    /** A tap on the video puts the keyboard away. */
    @Override
    public void onClick(android.view.View view) {
        activity.hideKeyboard();
    }
}
