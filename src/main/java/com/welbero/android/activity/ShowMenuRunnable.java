package com.welbero.android.activity;

import android.content.Intent;

/**
 * End of the logged-in start: the camera screen, which holds the app's menu, replaces this one.
 */
public class ShowMenuRunnable implements Runnable {

    public final MainActivity activity;

    public ShowMenuRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.startActivity(new Intent(activity, CameraActivity.class));
        activity.finish();
    }
}
