/*
 * Handles a tap on the main match button. A search starts through the camera activity only when
 * the button's idle flag is set and the session's match state is READY.
 */
package app.video.chat.ui;

import com.welbero.android.session.AppSession;

import app.video.chat.model.MatchState;
import com.welbero.android.activity.CameraActivity;

public class MatchButtonClickListener implements android.view.View.OnClickListener {
    private final CameraActivity activity;

    public MatchButtonClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    /** Starts a search from the idle screen; a cooling-down button does nothing. */
    @Override
    public void onClick(android.view.View view) {
        // Both conditions must hold; if either fails, the tap does nothing.
        if (activity.matchButtonIdle && AppSession.getInstance().matchState == MatchState.READY) {
            CameraActivity.beginSearch(activity);
        }
    }
}
