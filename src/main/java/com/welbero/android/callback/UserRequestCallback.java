package com.welbero.android.callback;

import android.os.Handler;
import android.os.Looper;

import com.welbero.android.api.ApiClient;
import com.welbero.android.api.ApiConfig;
import com.welbero.android.session.AppSession;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import app.mobile.core.activity.ChatListRefreshCallback;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reply to GET /user, the first step of the logged-in start: the session's user is refreshed and
 * the config loads next. Without a fresh user the menu opens with the session as it is. Both go
 * on on the main thread.
 */
public class UserRequestCallback implements Callback {

    public final Runnable showMenu;
    public final Runnable loadAppConfig;

    public UserRequestCallback(Runnable showMenu, Runnable loadAppConfig) {
        this.showMenu = showMenu;
        this.loadAppConfig = loadAppConfig;
    }

    @Override
    public void onResponse(Call call, Response response) {
        Runnable next = showMenu;
        try {
            JSONObject json = new JSONObject(response.body().string());
            if (json.getBoolean("status")) {
                setUser(json.getJSONObject("data"));
                next = loadAppConfig;
                // The chat list and the menu's unread badge read the session's chats: they load with the user.
                Request chats = ApiClient.getInstance().newRequestBuilder(true).url(ApiConfig.getBaseUrl() + "/chats").build();
                try (Response reply = ApiClient.getInstance().httpClient.newCall(chats).execute()) {
                    AppSession.getInstance().chats = ChatListRefreshCallback.chats(new JSONObject(reply.body().string()).getJSONArray("data"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        new Handler(Looper.getMainLooper()).post(next);
    }

    /** Makes user the session's current user, with the profile fields the screens read. */
    public static void setUser(JSONObject user) {
        AppSession session = AppSession.getInstance();
        session.veiledName = user.optString("veiled_name", null);
        session.firstName = user.optString("first_name");
        session.lastName = user.optString("last_name");
        session.verified = user.optBoolean("verified");
        session.countryCode = user.optString("country_iso_code", null);
        session.profilePictureUrl = user.optString("profile_picture_url", null);
        session.diamonds = user.optInt("diamonds");
        session.friendRequestCount = user.optInt("friend_request_count");
        session.currentUser = user;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        new Handler(Looper.getMainLooper()).post(showMenu);
    }
}
