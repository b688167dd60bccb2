package com.welbero.android.activity;

import android.widget.Toast;

import com.welbero.android.R;
import com.welbero.android.session.AppSession;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Reply to the profile picture upload: the new picture URL goes to the session and end runs;
 * a failure says so and runs retry. Both run on the UI thread.
 */
public class ProfilePictureUploadCallback implements Callback {

    public final MainActivity activity;
    public final Runnable end;
    public final Runnable retry;

    public ProfilePictureUploadCallback(MainActivity activity, Runnable end, Runnable retry) {
        this.activity = activity;
        this.end = end;
        this.retry = retry;
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            JSONObject json = new JSONObject(response.body().string());
            if (json.getBoolean("status")) {
                AppSession.getInstance().profilePictureUrl = json.getJSONObject("data").getString("profile_picture_url");
                activity.profileUri = null;
                activity.runOnUiThread(end);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        fail();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        fail();
    }

    private void fail() {
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, R.string.profile_picture_upload_error, Toast.LENGTH_LONG).show();
            retry.run();
        });
    }
}
