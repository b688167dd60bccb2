package com.welbero.android.ui;

import com.welbero.android.activity.ProfileActivity;
import com.welbero.android.event.VideoCallData;

import client.app.core.task.CallEventTask;

/**
 * The profile screen's name for opening the call screen on an incoming call.
 */
public class ProfileEventRunnable extends CallEventTask {

    public ProfileEventRunnable(ProfileActivity activity, VideoCallData videoCallData) {
        super(activity, videoCallData);
    }
}
