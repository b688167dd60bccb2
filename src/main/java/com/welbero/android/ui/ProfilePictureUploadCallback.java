package com.welbero.android.ui;

import com.welbero.android.activity.ProfileActivity;
import com.welbero.android.session.AppSession;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Reply to the profile screen's picture upload: the URL the server now serves goes to the session
 * and onSuccess runs; a refusal or a failed call runs onError on the UI thread.
 */
public class ProfilePictureUploadCallback implements Callback {

    public final ProfileActivity activity;
    public final Runnable onError;
    public final Runnable onSuccess;

    public ProfilePictureUploadCallback(ProfileActivity activity, Runnable onError, Runnable onSuccess) {
        this.activity = activity;
        this.onError = onError;
        this.onSuccess = onSuccess;
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            JSONObject json = new JSONObject(response.body().string());
            if (json.getBoolean("status")) {
                AppSession.getInstance().profilePictureUrl = json.getJSONObject("data").getString("profile_picture_url");
                onSuccess.run();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.runOnUiThread(onError);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        activity.runOnUiThread(onError);
    }
}
