package com.welbero.android.activity;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Reply to /app/version. A version below the reply's min_version must be updated: the store opens
 * and this screen closes. Any other outcome goes on to the config and the login view.
 */
public class AppVersionCallback implements Callback {

    public final MainActivity activity;
    public final long version;

    public AppVersionCallback(MainActivity activity, long version) {
        this.activity = activity;
        this.version = version;
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            JSONObject json = new JSONObject(response.body().string());
            if (json.getBoolean("status") && version < json.getJSONObject("data").getLong("min_version")) {
                activity.runOnUiThread(() -> {
                    MainActivity.openStore(activity);
                    activity.finish();
                });
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MainActivity.fetchConfig(activity);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        MainActivity.fetchConfig(activity);
    }
}
