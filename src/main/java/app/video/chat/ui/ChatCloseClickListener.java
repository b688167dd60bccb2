/*
 * Closes the in-match chat panel: the soft keyboard is hidden first, then the chat layout goes
 * away and the match action buttons take its place.
 */
package app.video.chat.ui;

import android.view.View;
import com.welbero.android.activity.CameraActivity;

public class ChatCloseClickListener implements View.OnClickListener {
    private final CameraActivity activity;

    public ChatCloseClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.hideKeyboard();
        activity.matchChatLayout.setVisibility(View.GONE);
        activity.matchActionsLayout.setVisibility(View.VISIBLE);
    }
}
