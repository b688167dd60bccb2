package app.video.chat.ui;

import android.view.View;
import com.welbero.android.activity.CameraActivity;

public class SearchingStateTask implements Runnable {
    private final CameraActivity activity;

    public SearchingStateTask(CameraActivity activity) {
        this.activity = activity;
    }

    /** The searching screen: local video under the loading panel, with only cancel to press, and nothing of the last match. */
    @Override
    public void run() {
        activity.hideLastMatch();
        activity.menuContainer.setVisibility(View.GONE);
        activity.matchButtonsLayout.setVisibility(View.GONE);
        activity.matchPeerProfileLayout.setVisibility(View.GONE);
        activity.matchLoadingLayout.setVisibility(View.VISIBLE);
        activity.matchActionsLayout.setVisibility(View.VISIBLE);
        activity.matchNextButton.setVisibility(View.GONE);
        activity.matchChatButton.setVisibility(View.GONE);
    }
}
