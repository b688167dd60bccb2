package com.welbero.android.activity;

import android.view.View;

/**
 * Camera or microphone can't be had: the permission screen, whose button opens the app's settings.
 */
public class MediaFailedRunnable implements Runnable {

    public final MainActivity activity;

    public MediaFailedRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.loadingLayout.setVisibility(View.GONE);
        activity.loginLayout.setVisibility(View.GONE);
        activity.serviceStatusLayout.setVisibility(View.GONE);
        activity.permissionLayout.setVisibility(View.VISIBLE);
    }
}
