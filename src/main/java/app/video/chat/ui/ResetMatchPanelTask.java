package app.video.chat.ui;

import com.welbero.android.activity.CameraActivity;

/** A chat message arrived: the badges follow the chats and requests. */
public class ResetMatchPanelTask extends UpdateMatchPanelTask {

    public ResetMatchPanelTask(CameraActivity activity) {
        super(activity);
    }
}
