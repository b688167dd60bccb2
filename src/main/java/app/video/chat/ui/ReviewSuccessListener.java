/*
 * Only logs that review info was obtained; launching the card and clearing hasPendingRequest
 * happen in ReviewCompleteListener, not here.
 */
package app.video.chat.ui;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.review.ReviewInfo;
import com.welbero.android.activity.CameraActivity;

public class ReviewSuccessListener implements OnSuccessListener<ReviewInfo> {
    private final CameraActivity activity;

    public ReviewSuccessListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(ReviewInfo info) {
        Log.i(CameraActivity.getLogTag(), "In-app review available");
    }
}
