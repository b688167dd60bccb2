package app.video.chat.ui;

import com.welbero.android.activity.CameraActivity;

/** A chat started (a friendship began): the badges follow the chats and requests. */
public class RefreshChatTask extends UpdateMatchPanelTask {

    public RefreshChatTask(CameraActivity activity) {
        super(activity);
    }
}
