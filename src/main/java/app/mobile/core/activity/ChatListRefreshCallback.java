/*
 * Handles the asynchronous reply to a chat list request: onResponse parses the JSON body and, when
 * its status is true, replaces AppSession's chats with the parsed list, then redraws the list and
 * stops the pull-to-refresh spinner on the UI thread. onFailure only stops the spinner and leaves
 * the shown list as it was.
 */
package app.mobile.core.activity;

import com.welbero.android.activity.ChatListActivity;
import com.welbero.android.session.AppSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.chat.core.model.Chat;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Takes the answer to GET /chats into AppSession's chats, then shows it in the list. The spinner
 * stops whatever the outcome.
 */
public class ChatListRefreshCallback implements Callback {

    private final ChatListActivity activity;

    public ChatListRefreshCallback(ChatListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // OkHttp calls back on its own thread, so view changes go through runOnUiThread.
        activity.runOnUiThread(() -> activity.swipeRefreshLayout.setRefreshing(false));
    }

    private static String text(JSONObject object, String key) {
        // Null both for a missing key and for a JSON null; any other value comes back in its
        // string form.
        return object.isNull(key) ? null : object.optString(key);
    }

    /** The chats of a GET /chats answer's data. */
    public static List<Chat> chats(JSONArray data) throws JSONException {
        List<Chat> chats = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject c = data.getJSONObject(i);
            // uid, veiled_name and verified are required: a missing one throws, and the whole list
            // is dropped because nothing is assigned until chats returns. unread_count defaults to
            // 0.
            chats.add(new Chat(c.getString("uid"), c.getString("veiled_name"),
                    c.getBoolean("verified"), text(c, "profile_picture_url"),
                    text(c, "country_iso_code"), text(c, "country_name"),
                    c.optInt("unread_count", 0)));
        }
        return chats;
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            JSONObject object = new JSONObject(response.body().string());
            if (object.getBoolean("status")) {
                AppSession.getInstance().chats = chats(object.getJSONArray("data"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        activity.runOnUiThread(() -> {
            activity.updateChatList();
            activity.swipeRefreshLayout.setRefreshing(false);
        });
    }
}
