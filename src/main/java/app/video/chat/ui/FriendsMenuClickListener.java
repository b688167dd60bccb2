/*
 * Opens the friends list screen when its menu entry is tapped, starting FriendsActivity with an
 * explicit intent from the camera activity, which stays on the back stack.
 */
package app.video.chat.ui;

import android.content.Intent;
import com.welbero.android.activity.FriendsActivity;
import com.welbero.android.activity.CameraActivity;

public class FriendsMenuClickListener implements android.view.View.OnClickListener {
    private final CameraActivity activity;

    public FriendsMenuClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        activity.startActivity(new Intent(activity, FriendsActivity.class));
    }
}
