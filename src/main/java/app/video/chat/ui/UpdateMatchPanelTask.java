package app.video.chat.ui;

import com.welbero.android.activity.CameraActivity;

/** A chat ended: the badges follow the chats and requests. */
public class UpdateMatchPanelTask implements Runnable {
    private final CameraActivity activity;

    public UpdateMatchPanelTask(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        CameraActivity.refreshUnreadBadge(activity);
        CameraActivity.refreshFriendBadge(activity);
    }
}
