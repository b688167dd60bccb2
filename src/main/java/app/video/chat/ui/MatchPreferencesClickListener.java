/*
 * Opens the match filter dialog from its button by calling the camera activity's static
 * showMatchFilterDialog with the owning activity.
 */
package app.video.chat.ui;


import com.welbero.android.activity.CameraActivity;

public class MatchPreferencesClickListener implements android.view.View.OnClickListener {
    private final CameraActivity activity;

    public MatchPreferencesClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        CameraActivity.showMatchFilterDialog(activity);
    }
}
