/*
 * Parses the config reply into shared singletons, then always resumes start-up on the UI thread
 * through next, whether the reply parsed, failed to parse or never arrived.
 */
package com.welbero.android.activity;

import com.welbero.android.config.AppConfig;
import com.welbero.android.session.AppSession;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.video.chat.config.AdConfig;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Reply to /app/config: fills AppConfig and the session's match limits, then goes on on
 * the UI thread, to the login view unless told otherwise. Without a usable reply the settings keep
 * what they had.
 */
public class AppConfigCallback implements Callback {

    public final MainActivity activity;
    public final Runnable next;

    public AppConfigCallback(final MainActivity activity) {
        this(activity, () -> MainActivity.updateLoginView(activity));
    }

    public AppConfigCallback(MainActivity activity, Runnable next) {
        this.activity = activity;
        this.next = next;
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            JSONObject json = new JSONObject(response.body().string());
            // getBoolean throws when status is absent, which goes to the catch and skips every
            // update below.
            if (json.getBoolean("status")) {
                JSONObject data = json.getJSONObject("data");
                // Fields are written one at a time, so a reply missing facebook_permissions still
                // leaves loginMethods updated before the throw.
                AppConfig.getInstance().loginMethods = list(data.getJSONArray("login_methods"));
                AppConfig.getInstance().facebookPermissions = list(data.getJSONArray("facebook_permissions"));
                AppSession session = AppSession.getInstance();
                // The opt getters default missing keys to 0 and false, so a reply without
                // match_count sets matchCount to 0.
                session.matchCount = data.optInt("match_count");
                session.cooldownSeconds = data.optInt("cooldown_seconds");
                session.cooldownEnabled = data.optBoolean("cooldown_enabled");
                AdConfig.getInstance().update(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after success and after any parse error alike, so start-up goes on after a bad
        // reply.
        activity.runOnUiThread(next);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        activity.runOnUiThread(next);
    }

    /**
     * Copies the array into a new list, one string per element; an empty array gives an empty
     * list.
     */
    private static List<String> list(JSONArray array) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getString(i));
        return list;
    }
}
