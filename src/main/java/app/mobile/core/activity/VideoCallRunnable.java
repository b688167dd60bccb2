package app.mobile.core.activity;

import com.welbero.android.activity.ChatListActivity;
import com.welbero.android.event.VideoCallData;

import client.app.core.task.CallEventTask;

/**
 * The chat list's name for opening the call screen on an incoming call.
 */
public class VideoCallRunnable extends CallEventTask {

    public VideoCallRunnable(ChatListActivity activity, VideoCallData videoCallData) {
        super(activity, videoCallData);
    }
}
