/*
 * Opens the chat list screen when its menu entry is tapped, starting ChatListActivity with an
 * explicit intent from the camera activity, which stays on the back stack.
 */
package app.video.chat.ui;

import android.content.Intent;
import com.welbero.android.activity.ChatListActivity;
import com.welbero.android.activity.CameraActivity;

public class MessagesMenuClickListener implements android.view.View.OnClickListener {
    private final CameraActivity activity;

    public MessagesMenuClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        activity.startActivity(new Intent(activity, ChatListActivity.class));
    }
}
