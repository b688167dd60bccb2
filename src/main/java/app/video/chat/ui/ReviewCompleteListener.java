/*
 * Receives the result of a review-info request and, only when it succeeded, starts the review flow
 * with that info and clears the activity's pending-request flag; an unsuccessful task changes
 * nothing here.
 */
package app.video.chat.ui;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.welbero.android.activity.CameraActivity;

/** With the review info in hand, the store's review card is launched over the camera screen. */
public class ReviewCompleteListener implements OnCompleteListener<ReviewInfo> {
    private final CameraActivity activity;
    private final ReviewManager manager;

    public ReviewCompleteListener(CameraActivity activity, ReviewManager manager) {
        this.activity = activity;
        this.manager = manager;
    }

    @Override
    public void onComplete(Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            manager.launchReviewFlow(activity, task.getResult());
            // Cleared right after launchReviewFlow is called, not when the card closes.
            activity.hasPendingRequest = false;
        }
    }
}
