/*
 * Shows the user's friend suggestions and lets them send or accept a friend request or remove a
 * row. loadSuggestions fetches the list off the main thread and swaps it into `suggestions` on the
 * UI thread. refreshList then copies that list into the adapter and picks which empty-state layout
 * to show. The adapter callbacks change a row's status or remove it locally first, refresh the
 * screen, and then call the server; the friend-request path puts the old status back if the call
 * fails. An event-bus subscription handles video call data; it is disposed in onPause and
 * onDestroy and made again in onResume. The AppSession fields pendingCallData and
 * friendRequestCount are shared state that this screen also writes.
 */
package com.welbero.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welbero.android.R;
import com.welbero.android.base.App;

import app.core.common.adapter.SuggestionAdapter;
import app.core.common.adapter.SuggestionListener;
import com.welbero.android.auth.AuthManager;
import com.welbero.android.event.VideoCallData;
import app.video.chat.model.MatchState;
import client.app.core.model.Friend;
import client.app.core.model.Friend.FriendStatus;
import app.core.common.model.FriendSuggestion;
import app.core.common.model.SuggestionsUpdate;
import app.core.common.ui.SearchEventRunnable;
import com.welbero.android.api.ApiClient;
import com.welbero.android.api.ApiConfig;
import com.welbero.android.session.AppSession;
import app.core.common.ui.SearchTextWatcher;

import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    /**
     * Used as the log tag when a friend-request response is logged.
     */
    public static String getTag() {
        return "SearchActivity";
    }

    // Layout
    public ConstraintLayout searchNotFoundLayout;
    /**
     * Shown when the list is empty and showNotFound is false; searchNotFoundLayout is shown
     * instead when showNotFound is true.
     */
    public ConstraintLayout suggestionsNotFoundLayout;
    public TextView searchNotFoundText;
    public RecyclerView searchRecyclerView;
    public SwipeRefreshLayout searchRefreshLayout;

    // Data
    public List<FriendSuggestion> suggestions = new ArrayList<>();
    /**
     * Picks which empty-state layout refreshList shows for an empty list; loadSuggestions resets
     * it to false on every response.
     */
    public Boolean showNotFound = false;

    // Custom action bar
    public EditText searchEditText;
    public ImageView closeButton;

    // RX
    public Disposable subscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        // The session's pending call data is cleared each time this screen is created; onResume
        // clears it again.
        AppSession.getInstance().pendingCallData = null;

        // configure custom action bar
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_search_action_bar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // The custom view exists only after setCustomView has inflated it, so this lookup must
        // come after that call.
        View view =getSupportActionBar().getCustomView();
        searchEditText = view.findViewById(R.id.editText);

        closeButton = view.findViewById(R.id.imageViewClosePage);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // set up ui elements
        searchNotFoundLayout = findViewById(R.id.searchNotFoundConstraintLayout);
        suggestionsNotFoundLayout = findViewById(R.id.suggestionsNotFoundConstraintLayout);
        searchNotFoundText = findViewById(R.id.searchNotFoundTextView);
        searchRecyclerView = findViewById(R.id.searchRecyclerView);
        searchRefreshLayout = findViewById(R.id.searchSwipeRefreshLayout);
        // The same accent color is passed for all three spinner colors.
        searchRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.colorAccent));
        // Pull-to-refresh is off, so the spinner shows only while loadSuggestions has a request
        // running.
        searchRefreshLayout.setEnabled(false);
        // Setup data
        searchAdapter = new SuggestionAdapter(getBaseContext(), new SuggestionListener() {
            @Override
            public void onFriendRequest(int idx) {
                final FriendStatus loading = FriendStatus.LOADING;

                // Out-of-range positions are ignored; with 5 items, idx 5 gives 5 > 4 and returns.
                if (idx > searchAdapter.getItemCount() - 1 || idx < 0)
                    return;

                final FriendSuggestion suggestion = searchAdapter.items.get(idx);

                // Check status
                final FriendStatus status = suggestion.status;

                // No request is sent while one is already in flight, or for rows where there is
                // nothing to send. These four checks let other statuses, such as FRIEND_AVAILABLE
                // and INCOMING_FRIEND_REQUEST, go on.
                if (status == loading)
                    return;

                if (status == FriendStatus.FRIEND_REQUEST_SENT)
                    return;

                if (status == FriendStatus.FRIEND_NOT_AVAILABLE)
                    return;

                if (status == FriendStatus.FRIEND)
                    return;

                // Update UI state first
                setFriendStatus(SearchActivity.this, suggestion.uid, loading);
                refreshList(SearchActivity.this);

                // send or accept the friend request
                HttpUrl url = HttpUrl.get(ApiConfig.friendProfileUrl(suggestion.uid));
                // A PUT with an empty JSON body. The response handler decides the new status from
                // `status`, the value captured before LOADING was set.
                RequestBody body = RequestBody.create("", ApiClient.getJsonMediaType());
                Request.Builder request = ApiClient.getInstance().newRequestBuilder(true);
                request.url(url);
                request.put(body);

                Request apiRequest = request.build();

                // OkHttp runs these callbacks on a background thread, so every list refresh inside
                // them is posted with runOnUiThread.
                Call call = ApiClient.getInstance().httpClient.newCall(apiRequest);
                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Restore the previous status.
                        setFriendStatus(SearchActivity.this, suggestion.uid, status);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshList(SearchActivity.this);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            String json = response.body().string();
                            JSONObject jsonObject = new JSONObject(json);
                            Log.w(getTag(), json);
                            // On success, FRIEND_AVAILABLE becomes FRIEND_REQUEST_SENT, and
                            // INCOMING_FRIEND_REQUEST becomes FRIEND.
                            if (jsonObject.getBoolean("status")) {
                                if (status == FriendStatus.FRIEND_AVAILABLE) {
                                    setFriendStatus(SearchActivity.this, suggestion.uid, FriendStatus.FRIEND_REQUEST_SENT);
                                } else if (status == FriendStatus.INCOMING_FRIEND_REQUEST) {
                                    setFriendStatus(SearchActivity.this, suggestion.uid, FriendStatus.FRIEND);
                                    // Accepting an incoming request lowers the session's
                                    // pending-request count, for example from 3 to 2.
                                    int c = AppSession.getInstance().friendRequestCount;
                                    AppSession.getInstance().friendRequestCount = c - 1;
                                }
                            } else {
                                // A false "status" from the server puts the row back to the status
                                // it had before the tap.
                                setFriendStatus(SearchActivity.this, suggestion.uid, status);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshList(SearchActivity.this);
                                }
                            });

                        } catch (Exception ex) {
                            // not OK: the previous status comes back, as on a failure.
                            ex.printStackTrace();
                            // The exception argument is null here; onFailure above does not read
                            // it.
                            onFailure(call, null);
                        }
                    }
                };
                call.enqueue(callback);
            }

            @Override
            public void onRemove(int idx) {
                // The same bounds check as in onFriendRequest.
                if (idx > searchAdapter.getItemCount() - 1 || idx < 0)
                    return;

                final FriendSuggestion suggestion = searchAdapter.items.get(idx);

                // The row is removed locally first so it vanishes at once. The server responses
                // below are closed unread, so a failed delete is not rolled back.
                removeSuggestion(suggestion.uid);

                // Update ui
                refreshList(SearchActivity.this);

                // Only rows of type "USER" call the server; rows of other types are only removed
                // locally.
                if (suggestion.type.equals("USER")) {

                    // API Call to remove this suggestion
                    if (suggestion.suggested) {
                        // Rows built by loadSuggestions always have suggested set to true, so they
                        // are deleted through the friend-suggestions endpoint; other rows are
                        // deleted through friendUrl.
                        String suid = suggestion.uid;

                        HttpUrl url = HttpUrl.get(ApiConfig.getBaseUrl() + "/friend-suggestions/" + suid);
                        RequestBody body = RequestBody.create("", ApiClient.getJsonMediaType());
                        Request.Builder request = ApiClient.getInstance().newRequestBuilder(true);
                        request.url(url);
                        request.method("DELETE", body);

                        Request apiRequest = request.build();

                        Call call = ApiClient.getInstance().httpClient.newCall(apiRequest);
                        Callback callback = new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                            }

                            @Override
                            public void onResponse(Call call, Response response) {
                                // The response is closed without being read, which releases its
                                // connection.
                                response.close();
                            }
                        };
                        call.enqueue(callback);
                    } else {
                        // Update status count for incoming requests
                        if (suggestion.status == FriendStatus.INCOMING_FRIEND_REQUEST) {
                            // Dismissing an incoming request lowers the session's pending-request
                            // count by one, just as accepting one does.
                            int c = AppSession.getInstance().friendRequestCount;
                            AppSession.getInstance().friendRequestCount = c - 1;
                        }

                        HttpUrl url = HttpUrl.get(ApiConfig.friendUrl(suggestion.uid));
                        RequestBody body = RequestBody.create("", ApiClient.getJsonMediaType());
                        Request.Builder request = ApiClient.getInstance().newRequestBuilder(true);
                        request.url(url);
                        request.method("DELETE", body);

                        Request apiRequest = request.build();

                        Call call = ApiClient.getInstance().httpClient.newCall(apiRequest);
                        Callback callback = new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                            }

                            @Override
                            public void onResponse(Call call, Response response) {
                                response.close();
                            }
                        };
                        call.enqueue(callback);
                    }
                }
            }

            // Ignoring a row has no effect on this screen.
            @Override
            public void onIgnore(int position) {
            }
        });
        // Both empty-state layouts stay hidden until the first refreshList decides which one to
        // show.
        searchNotFoundLayout.setVisibility(View.GONE);
        suggestionsNotFoundLayout.setVisibility(View.GONE);

        searchRecyclerView.setAdapter(searchAdapter);
        searchRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        searchEditText.addTextChangedListener(new SearchTextWatcher(this));

        // The bus subscription is made here, so onResume skips subscribing again on the first
        // resume.
        subscribe();

        // loadSuggestions uses searchRefreshLayout, so it must run after the views above are
        // found.
        loadSuggestions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The subscription is disposed only if it exists and is still live.
        if (subscription != null) {
            if (!subscription.isDisposed()) {
                subscription.dispose();
            }
        }
    }

    /**
     * Assigned in onCreate. refreshList reads its items as the old side of each update.
     */
    public SuggestionAdapter searchAdapter;

    /**
     * It touches views, so it must run on the main thread; the network callbacks post it with
     * runOnUiThread.
     */
    public static void refreshList(SearchActivity activity) {
        // Refresh list
        List<FriendSuggestion> newFriendSuggestions = new ArrayList<>();

        // Recreate all friend suggestions
        for (int i = 0; i < activity.suggestions.size(); i++) {
            FriendSuggestion suggestion = activity.suggestions.get(i);

            // Each row is rebuilt as a new object, so the adapter holds separate objects from
            // `suggestions`. Later status changes made in place reach the adapter only on the next
            // refresh.
            FriendSuggestion f = new FriendSuggestion(suggestion.type, suggestion.suggested, suggestion.uid, suggestion.veiledName, suggestion.verified, suggestion.pictureUrl, suggestion.status);
            newFriendSuggestions.add(f);
        }

        // The update is built from the adapter's current items before updateItems is given the new
        // list.
        SuggestionsUpdate update = new SuggestionsUpdate(activity.searchAdapter.items, newFriendSuggestions);
        activity.searchAdapter.updateItems(newFriendSuggestions, update);
        // There are three outcomes. An empty list with showNotFound set shows the search-not-found
        // message; an empty list without it shows the suggestions-not-found layout; a non-empty
        // list hides both.
        if (newFriendSuggestions.size() == 0) {
            if (activity.showNotFound) {
                activity.suggestionsNotFoundLayout.setVisibility(View.GONE);
                // The query is HTML-encoded before going into the HTML message so typed markup
                // shows as text, e.g. "a<b" becomes "a&lt;b".
                String text = activity.getBaseContext().getString(R.string.search_not_found_message, TextUtils.htmlEncode(activity.searchEditText.getText().toString()));
                // Html.fromHtml renders the markup in the message resource, while the encoded
                // query stays plain text.
                activity.searchNotFoundText.setText(Html.fromHtml(text));
                activity.searchNotFoundLayout.setVisibility(View.VISIBLE);
            } else {
                activity.suggestionsNotFoundLayout.setVisibility(View.VISIBLE);
                activity.searchNotFoundLayout.setVisibility(View.GONE);
            }
        } else {
            activity.suggestionsNotFoundLayout.setVisibility(View.GONE);
            activity.searchNotFoundLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Removes only the first row whose uid matches, and returns at once so the loop index is never
     * used after a shift. If no row matches, nothing changes.
     */
    private void removeSuggestion(String suid) {
        for (int i = 0; i < suggestions.size(); i++) {
            FriendSuggestion friendSuggestion = suggestions.get(i);
            if (friendSuggestion.uid.equals(suid)) {
                suggestions.remove(i);
                return;
            }
        }
    }

    /**
     * Changes the first row with a matching uid in place, and does nothing if none matches. The
     * screen changes only after refreshList runs.
     */
    public static void setFriendStatus(SearchActivity activity, String uid, FriendStatus status) {
        for (int i = 0; i < activity.suggestions.size(); i++) {
            FriendSuggestion suggestion = activity.suggestions.get(i);
            if (suggestion.uid.equals(uid)) {
                suggestion.status = status;
                return;
            }
        }
    }

    /**
     * A static entry point for code that holds only an activity reference.
     */
    public static void reloadSuggestions(SearchActivity activity) {
        activity.loadSuggestions();
    }

    /**
     * Starts the spinner; every outcome below stops it on the main thread.
     */
    public final void loadSuggestions() {
        searchRefreshLayout.setRefreshing(true);

        Request request = ApiClient.getInstance().newRequestBuilder(true).url(HttpUrl.get(ApiConfig.getBaseUrl() + "/friend-suggestions")).build();
        Call call = ApiClient.getInstance().httpClient.newCall(request);
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Stop refreshing
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        searchRefreshLayout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A null body, bad JSON or a missing key throws here and ends up in the catch,
                    // which empties the list.
                    String json = response.body().string();

                    JSONObject jsonObject = new JSONObject(json);
                    // The entries are parsed here and the list is changed only on the UI thread.
                    final boolean listed = jsonObject.getBoolean("status");
                    final List<FriendSuggestion> loaded = new ArrayList<>();
                    if (listed) {
                        JSONArray array = jsonObject.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            String type = array.getJSONObject(i).getString("type");

                            // Entries of other types are skipped. USER entries are built with
                            // suggested set to true, and onRemove uses that flag to choose its
                            // delete endpoint.
                            if (type.equals("USER")) {
                                String uid = array.getJSONObject(i).getString("uid");
                                String veiledName = array.getJSONObject(i).getString("veiled_name");
                                boolean verified = array.getJSONObject(i).getBoolean("verified");
                                String pictureUrl = array.getJSONObject(i).getString("profile_picture_url");

                                Friend.FriendStatus status = Friend.parseStatus(array.getJSONObject(i).getString("friend_status"));
                                FriendSuggestion suggestion = new FriendSuggestion(type, true, uid, veiledName, verified, pictureUrl, status);
                                loaded.add(suggestion);
                            }
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list is replaced only when the server reported success.
                            if (listed) {
                                suggestions.clear();
                                suggestions.addAll(loaded);
                            }

                            // Update UI
                            showNotFound = false;
                            refreshList(SearchActivity.this);

                            searchRefreshLayout.setRefreshing(false);
                        }
                    });
                } catch (Exception e) {
                    // Show empty state
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A parse error clears the list, so the empty state is shown instead
                            // of stale rows.
                            suggestions.clear();

                            // Update UI
                            showNotFound = false;
                            refreshList(SearchActivity.this);

                            searchRefreshLayout.setRefreshing(false);
                        }
                    });
                    e.printStackTrace();
                }
            }
        };

        call.enqueue(callback);
    }

    @Override
    public void onPause() {
        super.onPause();

        // While paused, no bus events are handled; onResume subscribes again.
        if (subscription != null) {
            if (!subscription.isDisposed()) {
                subscription.dispose();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no signed-in user, the session is logged out, the main screen is started and this
        // one is closed.
        if (AppSession.getInstance().currentUser == null) {
            // User is not logged in, transfer to main screen
            AuthManager.getInstance().logout();
            startActivity(new Intent(this, MainActivity.class));

            finish();
        }

        // Subscribes again after onPause disposed the subscription; on the first resume, the one
        // made in onCreate is still live and is kept.
        if (subscription == null || subscription.isDisposed()) {
            subscribe();
        }

        AppSession.getInstance().pendingCallData = null;
    }

    public final void subscribe() {
        // Any earlier subscription is disposed first, so at most one delivers events to this
        // activity.
        if (subscription != null) {
            if (!subscription.isDisposed()) {
                subscription.dispose();
            }
        }
        // Bus errors are only printed.
        subscription = App.getInstance().getEventBus().subject.subscribe(this::onBusEvent, (Throwable e) -> {
            e.printStackTrace();
        });
    }

    public void onBusEvent(Object o) {
        // Events other than VideoCallData are ignored.
        if (o instanceof VideoCallData) {
            final VideoCallData data = (VideoCallData) o;
            // Call data is ignored while the session is already in an outgoing or incoming video
            // call state.
            if (AppSession.getInstance().matchState == MatchState.VIDEO_OUTGOING_CALL || AppSession.getInstance().matchState == MatchState.VIDEO_INCOMING_CALL)
                return;

            // The runnable is posted to the main thread so its UI work runs there.
            runOnUiThread(new SearchEventRunnable(this, data));

        }
    }
}
