/*
 * Opens the in-match chat panel by hiding the action buttons, showing the chat layout and focusing
 * the message field, the reverse of ChatCloseClickListener.
 */
package app.video.chat.ui;

import android.view.View;
import com.welbero.android.activity.CameraActivity;

public class MatchChatClickListener implements View.OnClickListener {
    private final CameraActivity activity;

    public MatchChatClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.matchActionsLayout.setVisibility(View.GONE);
        activity.matchChatLayout.setVisibility(View.VISIBLE);
        activity.messageEditText.requestFocus();
    }
}
