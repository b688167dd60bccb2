package com.welbero.android.activity;

import android.widget.Toast;

import com.welbero.android.R;

/**
 * Start on a device without a camera: says so, then goes on to the camera screen all the same.
 */
public class StartWithoutMediaRunnable extends ShowMenuRunnable {

    public StartWithoutMediaRunnable(MainActivity activity) {
        super(activity);
    }

    @Override
    public void run() {
        Toast.makeText(activity, R.string.no_camera_found, Toast.LENGTH_LONG).show();
        super.run();
    }
}
