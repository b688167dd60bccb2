package com.welbero.android.activity;

import android.content.Context;
import android.hardware.camera2.CameraManager;

/**
 * Camera and microphone granted: with a camera on the device the menu opens, without one the start
 * goes on without media, and a camera service that fails shows the permission screen.
 */
public class StartWithMediaRunnable implements Runnable {

    public final MainActivity activity;
    public final Runnable startWithoutMedia;
    public final Runnable showMenu;
    public final Runnable failedMedia;

    public StartWithMediaRunnable(MainActivity activity, Runnable startWithoutMedia, Runnable showMenu, Runnable failedMedia) {
        this.activity = activity;
        this.startWithoutMedia = startWithoutMedia;
        this.showMenu = showMenu;
        this.failedMedia = failedMedia;
    }

    @Override
    public void run() {
        String[] cameras;
        try {
            cameras = ((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).getCameraIdList();
        } catch (Exception e) {
            e.printStackTrace();
            failedMedia.run();
            return;
        }
        (cameras.length > 0 ? showMenu : startWithoutMedia).run();
    }
}
