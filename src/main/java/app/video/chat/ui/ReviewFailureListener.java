package app.video.chat.ui;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.welbero.android.activity.CameraActivity;

public class ReviewFailureListener implements OnFailureListener {
    private final CameraActivity activity;

    public ReviewFailureListener(CameraActivity activity) {
        this.activity = activity;
    }

    /** No review here (no store app): the screen goes on as it was. */
    @Override
    public void onFailure(Exception e) {
        activity.hasPendingRequest = false;
        Log.w(CameraActivity.getLogTag(), "In-app review unavailable", e);
    }
}
