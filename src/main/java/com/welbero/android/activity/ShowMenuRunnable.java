package com.welbero.android.activity;

import android.content.Intent;

import com.welbero.android.event.VideoCallData;

import app.chat.core.model.CallUser;
import client.app.core.task.CallEventTask;

/**
 * End of the logged-in start: the camera screen, which holds the app's menu, replaces this one.
 * Opened from a call notification, the call screen goes above it with the caller's extras.
 */
public class ShowMenuRunnable implements Runnable {

    public final MainActivity activity;

    public ShowMenuRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.startActivity(new Intent(activity, CameraActivity.class));
        if ("INCOMING_VIDEO_CALL".equals(activity.launchType)) {
            Intent call = activity.launchIntent;
            String picture = call.getStringExtra("user_profile_picture_url");
            CallUser caller = new CallUser(call.getStringExtra("user_uid"), call.getStringExtra("user_veiled_name"),
                    call.getBooleanExtra("user_verified", false), call.getStringExtra("user_language"),
                    call.getStringExtra("user_country_code"), "", picture, picture);
            new CallEventTask(activity, new VideoCallData(0, false, 0, call.getStringExtra("video_call_uid"), false, null,
                    false, false, 0, false, false, caller)).run();
        }
        activity.finish();
    }
}
