/*
 * Debounces typing in SearchActivity's field and then queries /friend-suggestions with the trimmed
 * text. Each edit cancels the pending search and schedules a new one DELAY_MS later on the main
 * thread, so only text left unchanged for 500 ms is sent. The response is parsed on OkHttp's
 * thread and applied on the UI thread, where the hits replace activity.suggestions and
 * SearchActivity.refreshList redraws. Blank text skips the request and calls
 * SearchActivity.reloadSuggestions instead.
 */
package app.core.common.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

import com.welbero.android.activity.SearchActivity;
import com.welbero.android.api.ApiClient;
import com.welbero.android.api.ApiConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.core.common.model.FriendSuggestion;
import client.app.core.model.Friend;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

// SearchTextWatcher - Searches users by the typed text once typing pauses; an empty text brings the
// suggestions back. Hits replace the list, and no hit shows the not-found message.
public class SearchTextWatcher implements TextWatcher {
    public static final long DELAY_MS = 500;
    private final SearchActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is kept so removeCallbacks can find the exact object posted before; a
     * new method reference on each edit would never match.
     */
    private final Runnable search = this::search;

    public SearchTextWatcher(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // When "abc" is typed quickly, each keystroke cancels the previous schedule, and one
        // search runs 500 ms after the "c".
        handler.removeCallbacks(search);
        handler.postDelayed(search, DELAY_MS);
    }

    private void search() {
        // The text is read when the search runs, not taken from the Editable. Trimming makes "
        // ann " search for "ann", and makes a spaces-only text count as empty.
        final String text = activity.searchEditText.getText().toString().trim();
        if (text.isEmpty()) {
            SearchActivity.reloadSuggestions(activity);
            return;
        }
        // Both callbacks below turn the spinner off again.
        activity.searchRefreshLayout.setRefreshing(true);
        // HttpUrl encodes the query parameter, so spaces and symbols in the text are escaped.
        HttpUrl url = HttpUrl.get(ApiConfig.getBaseUrl() + "/friend-suggestions").newBuilder().addQueryParameter("query", text).build();
        Request request = ApiClient.getInstance().newRequestBuilder(true).url(url).build();
        ApiClient.getInstance().httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request only stops the spinner; the list keeps the rows it had.
                activity.runOnUiThread(() -> activity.searchRefreshLayout.setRefreshing(false));
            }

            @Override
            public void onResponse(Call call, Response response) {
                List<FriendSuggestion> hits = new ArrayList<>();
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // A false status gives an empty hit list, which is applied like a search with
                    // no results.
                    JSONArray array = json.getBoolean("status") ? json.getJSONArray("data") : new JSONArray();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        // Only entries of type USER become hits; other types are dropped.
                        if (o.getString("type").equals("USER")) {
                            hits.add(new FriendSuggestion("USER", false, o.getString("uid"), o.getString("veiled_name"),
                                    o.getBoolean("verified"), o.getString("profile_picture_url"), Friend.parseStatus(o.getString("friend_status"))));
                        }
                    }
                } catch (Exception e) {
                    // A parse error keeps the hits gathered before it, so a partial list can still
                    // be applied.
                    e.printStackTrace();
                }
                activity.runOnUiThread(() -> {
                    activity.searchRefreshLayout.setRefreshing(false);
                    // A response for a text that has since changed is dropped.
                    if (!text.equals(activity.searchEditText.getText().toString().trim())) return;
                    // The list is filled in place with the hits.
                    activity.suggestions.clear();
                    activity.suggestions.addAll(hits);
                    activity.showNotFound = true;
                    SearchActivity.refreshList(activity);
                });
            }
        });
    }
}
