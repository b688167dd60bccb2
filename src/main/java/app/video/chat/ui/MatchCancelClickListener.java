/*
 * Handles the cancel button during a search or a match. It ends the search or match either through
 * the event bus or by sending a leave message over the socket, and then posts a next event in both
 * cases.
 */
package app.video.chat.ui;

import com.welbero.android.auth.AuthManager;
import com.welbero.android.auth.SocketProtocol;
import com.welbero.android.base.App;

import org.json.JSONObject;

import app.video.chat.event.FooterCancelPressedEvent;
import app.video.chat.event.FooterNextPressedEvent;
import com.welbero.android.activity.CameraActivity;

public class MatchCancelClickListener implements android.view.View.OnClickListener {
    private final CameraActivity activity;

    public MatchCancelClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    /** Stops searching: a match is left, a search without a match is withdrawn; then the idle screen. */
    @Override
    public void onClick(android.view.View view) {
        // The search-requested flag is cleared before either branch runs, so it is already false
        // when the events below are posted.
        activity.searchRequested = false;
        if (activity.currentMatch != null) {
            App.getInstance().getEventBus().post(new FooterCancelPressedEvent());
        } else {
            try {
                // With no match yet, the leave op with an empty data object goes straight to the
                // socket. A failure to build or send it is only printed and does not stop the
                // local cleanup that follows.
                AuthManager.getInstance().send(new JSONObject().put(SocketProtocol.KEY_OP_CODE, SocketProtocol.OP_LEAVE)
                        .put(SocketProtocol.KEY_DATA, new JSONObject()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.endMatch();
        }
        // Posted in both branches, after the cancel event or the leave message.
        App.getInstance().getEventBus().post(new FooterNextPressedEvent());
    }
}
