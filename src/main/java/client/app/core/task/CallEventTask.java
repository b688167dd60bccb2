/*
 * Builds an intent for the call screen with fixed type and action strings plus the call data, and
 * starts it from the given activity.
 */
package client.app.core.task;

import android.app.Activity;
import android.content.Intent;

import com.welbero.android.activity.VideoCallActivity;
import com.welbero.android.event.VideoCallData;

// CallEventTask - Opens the call screen for an incoming video call; runs on the UI thread.
public class CallEventTask implements Runnable {
    private final Activity activity;
    private final VideoCallData videoCallData;

    public CallEventTask(Activity activity, VideoCallData videoCallData) {
        this.activity = activity;
        this.videoCallData = videoCallData;
    }

    @Override
    public void run() {
        Intent intent = new Intent(activity, VideoCallActivity.class);
        intent.putExtra("type", "INCOMING_VIDEO_CALL");
        intent.putExtra("action", "NONE");
        // The call data travels as an intent extra, so VideoCallData must be a type that intent
        // extras accept, such as Serializable or Parcelable.
        intent.putExtra("videoCallData", videoCallData);
        activity.startActivity(intent);
    }
}
