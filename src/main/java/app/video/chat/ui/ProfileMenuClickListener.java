/*
 * Opens the profile screen on each tap of the menu item, without finishing the camera screen that
 * started it.
 */
package app.video.chat.ui;

import android.content.Intent;
import com.welbero.android.activity.ProfileActivity;
import com.welbero.android.activity.CameraActivity;

public class ProfileMenuClickListener implements android.view.View.OnClickListener {
    private final CameraActivity activity;

    public ProfileMenuClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        activity.startActivity(new Intent(activity, ProfileActivity.class));
    }
}
