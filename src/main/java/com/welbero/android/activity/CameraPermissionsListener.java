/*
 * Receives Dexter's result for the camera and microphone request and picks the next start-up
 * runnable; StartWithMediaRunnable also gets runnables for starting without media, showing the
 * menu and media failure.
 */
package com.welbero.android.activity;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

/**
 * Camera and microphone for the logged-in start: both granted go on to the media start, anything
 * else shows the permission screen.
 */
public class CameraPermissionsListener implements MultiplePermissionsListener {

    public final MainActivity activity;

    public CameraPermissionsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        // One failure runnable serves both the denied path and the media start.
        MediaFailedRunnable failedMedia = new MediaFailedRunnable(activity);
        if (report.areAllPermissionsGranted())
            new StartWithMediaRunnable(activity, new StartWithoutMediaRunnable(activity), new ShowMenuRunnable(activity), failedMedia).run();
        else
            failedMedia.run();
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        // Dexter waits on this token; continuing asks the system again without showing an
        // explanation first.
        token.continuePermissionRequest();
    }
}
