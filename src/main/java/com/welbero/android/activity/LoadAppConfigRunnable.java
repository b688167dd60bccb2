/*
 * Sends an authenticated GET for /app/config on the shared OkHttp client and hands the reply to
 * AppConfigCallback, along with showProfilePictureUploader as the next step. The call is queued,
 * so run returns before any reply arrives.
 */
package com.welbero.android.activity;

import com.welbero.android.api.ApiClient;
import com.welbero.android.api.ApiConfig;

import okhttp3.Request;

/**
 * Loads /app/config, then goes on to the profile picture upload.
 */
public class LoadAppConfigRunnable implements Runnable {

    public final MainActivity activity;
    public final Runnable showProfilePictureUploader;
    public final Runnable showMenu;
    public final Runnable failedMedia;

    public LoadAppConfigRunnable(MainActivity activity, Runnable showProfilePictureUploader, Runnable showMenu, Runnable failedMedia) {
        this.activity = activity;
        this.showProfilePictureUploader = showProfilePictureUploader;
        this.showMenu = showMenu;
        this.failedMedia = failedMedia;
    }

    @Override
    public void run() {
        Request request = ApiClient.getInstance().newRequestBuilder(true)
                .url(ApiConfig.getBaseUrl() + "/app/config")
                .build();
        // enqueue delivers the reply on OkHttp's dispatcher thread, not on the thread that called
        // run.
        ApiClient.getInstance().httpClient.newCall(request).enqueue(new AppConfigCallback(activity, showProfilePictureUploader));
    }
}
