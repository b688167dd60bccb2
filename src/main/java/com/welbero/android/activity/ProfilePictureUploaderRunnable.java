package com.welbero.android.activity;

/**
 * Uploads the picture picked on the sign-up form, if any, then asks for camera and microphone. A
 * failed upload is not repeated: the start goes on, and the picture can be set on the profile.
 */
public class ProfilePictureUploaderRunnable implements Runnable {

    public final MainActivity activity;
    public final Runnable requestCamera;
    public final Runnable showMenu;
    public final Runnable failedMedia;

    public ProfilePictureUploaderRunnable(MainActivity activity, Runnable requestCamera, Runnable showMenu, Runnable failedMedia) {
        this.activity = activity;
        this.requestCamera = requestCamera;
        this.showMenu = showMenu;
        this.failedMedia = failedMedia;
    }

    @Override
    public void run() {
        if (activity.profileUri != null)
            MainActivity.uploadProfilePicture(activity, activity.profileUri, requestCamera, requestCamera);
        else
            requestCamera.run();
    }
}
