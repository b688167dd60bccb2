package app.core.common.ui;

import com.welbero.android.activity.SearchActivity;
import com.welbero.android.event.VideoCallData;

import client.app.core.task.CallEventTask;

// SearchEventRunnable - The search screen's name for opening the call screen on an incoming call.
public class SearchEventRunnable extends CallEventTask {
    public SearchEventRunnable(SearchActivity activity, VideoCallData data) {
        super(activity, data);
    }
}
