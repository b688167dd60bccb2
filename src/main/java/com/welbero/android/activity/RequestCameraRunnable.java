/*
 * Goes on to startWithMedia only when camera and microphone are both granted already. Otherwise
 * the start waits on the request that MainActivity.requestCameraPermissions makes.
 */
package com.welbero.android.activity;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Asks for camera and microphone. Already granted, the media start follows at once; otherwise
 * CameraPermissionsListener takes the answer.
 */
public class RequestCameraRunnable implements Runnable {

    public final MainActivity activity;
    public final Runnable startWithMedia;
    public final Runnable showMenu;
    public final Runnable failedMedia;

    public RequestCameraRunnable(MainActivity activity, Runnable startWithMedia, Runnable showMenu, Runnable failedMedia) {
        this.activity = activity;
        this.startWithMedia = startWithMedia;
        this.showMenu = showMenu;
        this.failedMedia = failedMedia;
    }

    @Override
    public void run() {
        // Both checks must pass. With the camera granted and the microphone denied,
        // requestCameraPermissions is called instead of startWithMedia.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            startWithMedia.run();
        else
            MainActivity.requestCameraPermissions(activity);
    }
}
