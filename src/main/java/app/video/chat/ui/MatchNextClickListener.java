package app.video.chat.ui;

import com.welbero.android.base.App;

import app.video.chat.event.FooterCancelPressedEvent;
import app.video.chat.event.FooterNextPressedEvent;
import com.welbero.android.activity.CameraActivity;

public class MatchNextClickListener implements android.view.View.OnClickListener {
    private final CameraActivity activity;

    public MatchNextClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    /** Leaves the match, then goes on: a new search while searches repeat, else the idle screen. */
    @Override
    public void onClick(android.view.View view) {
        if (activity.currentMatch != null) {
            App.getInstance().getEventBus().post(new FooterCancelPressedEvent());
            App.getInstance().getEventBus().post(new FooterNextPressedEvent());
        }
    }
}
