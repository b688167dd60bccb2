package app.core.common.ui;

import com.welbero.android.activity.SearchActivity;
import com.welbero.android.event.VideoCallData;

import client.app.core.task.CallEventTask;

// ProfileEventRunnable2 - The search screen's name for opening the call screen on an incoming call.
public class ProfileEventRunnable2 extends CallEventTask {
    public ProfileEventRunnable2(SearchActivity activity, VideoCallData data) {
        super(activity, data);
    }
}
