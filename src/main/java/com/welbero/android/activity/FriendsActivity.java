/*
 * Shows the user's friends, fetched from the /friends endpoint, in a RecyclerView with
 * pull-to-refresh and an empty-state layout. Network callbacks run on OkHttp's background thread:
 * they parse the JSON there and post work to the UI thread, which updates the shared friends list
 * and then calls refreshFriendList to diff copies of it into the adapter. Row taps act on the
 * adapter's items: adding or accepting a friend (PUT) is shown at once and rolled back on failure,
 * deleting a row (DELETE) is applied locally at once, and tapping a friend opens a profile view
 * with call, message and confirmed-delete buttons. Some of these paths read and change AppSession
 * fields such as friendRequestCount, pendingCallData and matchState. A subscription to the app
 * event bus is made in onCreate, dropped in onPause and onDestroy, and renewed in onResume.
 */
package com.welbero.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.blongho.country_data.World;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welbero.android.R;
import com.welbero.android.base.App;

import de.hdodenhof.circleimageview.CircleImageView;

import client.app.core.task.CallEventTask;
import client.app.core.adapter.FriendItemListener;
import client.app.core.adapter.FriendsAdapter;
import com.welbero.android.auth.AuthManager;
import client.app.core.cache.FriendCache;
import com.welbero.android.event.VideoCallData;
import com.welbero.android.api.ApiClient;
import com.welbero.android.api.ApiConfig;
import com.welbero.android.api.ApiRequests;
import app.video.chat.model.MatchState;
import app.chat.core.model.Chat;
import app.chat.core.model.CallUser;
import client.app.core.model.Friend;
import client.app.core.model.Friend.FriendStatus;
import client.app.core.model.FriendDiffCallback;
import com.welbero.android.session.AppSession;

import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

// FriendsActivity - lists the friends of the user.
public class FriendsActivity extends AppCompatActivity {
    // list adapter
    public FriendsAdapter friendsAdapter;
    // title and action bar
    public TextView titleLabel;
    /**
     * Found inside the custom action bar view in onCreate; its click listener finishes the
     * activity.
     */
    public ImageView closeImageView;
    // recycler view
    public RecyclerView recyclerView;
    // friend properties
    public List<Friend> friends = new ArrayList<>();
    // empty state
    public ConstraintLayout emptyStateLayout;
    // for refreshing on swipe screen
    public SwipeRefreshLayout swipeRefreshLayout;
    // event subscription
    public Disposable disposable;

    // getTag - Return the class name of the activity.
    public static String getTag() {
        // Fixed string used as the log tag when the raw JSON answers are written to the log.
        return "FriendsActivity";
    }

    // reloadFriends - Load the friends of the activity again.
    public static void reloadFriends(FriendsActivity activity, int current) {
        // Only forwards to loadFriends; the swipe listener passes 0, so a pull-to-refresh replaces
        // the list rather than appending to it.
        activity.loadFriends(current);
    }

    // refreshFriendList - Refresh the friendList.
    public  static void refreshFriendList(FriendsActivity activity) {
        // Each entry of friends is copied into a new Friend, so the objects handed to the adapter
        // are separate from those that updateFriendStatus changes in place. A status change in
        // friends therefore only reaches the adapter through this method, where the diff can see
        // it.
        ArrayList<Friend> newItems = new ArrayList<>();
        for(int i = 0; i<activity.friends.size(); i++) {
            Friend friend = activity.friends.get(i);
            // All six Friend fields are copied; a field added to Friend but left out here would be
            // lost from the displayed rows.
            newItems.add(new Friend(friend.uid, friend.veiledName, friend.verified,friend.profilePictureUrl, friend.countryIsoCode,friend.status));
        }

        // calculate the difference
        FriendDiffCallback diffCallback = new FriendDiffCallback(activity.friendsAdapter.items, newItems);
        // update items
        activity.friendsAdapter.updateItems(newItems, diffCallback);
        // show the empty state
        if(newItems.size() == 0) {
            // The check uses the fresh copy, which mirrors friends. For example, when removeFriend
            // takes out the last remaining entry, the size is 0 and the empty-state layout is
            // shown over the list.
            activity.emptyStateLayout.setVisibility(View.VISIBLE);
        }
        else {
            activity.emptyStateLayout.setVisibility(View.GONE);
        }
    }

    // updateFriendStatus - Update the status for friend.
    public static void updateFriendStatus(FriendsActivity activity, String uid, FriendStatus status) {
        // Linear scan by uid that changes the first matching entry in place and stops there; an
        // unknown uid changes nothing. The adapter is not touched here, so callers follow it with
        // refreshFriendList on the UI thread.
        for(int i = 0; i<activity.friends.size(); i++) {
            if(activity.friends.get(i).uid.equals(uid)) {
                activity.friends.get(i).status = status;
                break;
            }
        }
    }

    // removeFriend - Remove contact from the list.
    public static void removeFriend(FriendsActivity activity, String uid) {
        // Removes only the first entry whose uid matches. Breaking right after remove also keeps
        // the loop from stepping over the element that shifted down into index i. Like
        // updateFriendStatus, it leaves the adapter to a later refreshFriendList.
        for(int i = 0; i<activity.friends.size(); i++) {
            if(activity.friends.get(i).uid.equals(uid)) {
                activity.friends.remove(i);
                break;
            }
        }
    }

    // loadFriends - Load friends from server api.
    public final void loadFriends(int current) {
        // start refresing
        swipeRefreshLayout.setRefreshing(true);
        // request for the friends endpoint
        Request request = ApiRequests.get(true, ApiRequests.url("/friends"));
        // http call
        Call call = ApiClient.getInstance().httpClient.newCall(request);
        // enqueue call
        call.enqueue(new Callback() {
            // A network failure only stops the spinner; friends and the adapter keep whatever they
            // showed before.
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // cancel refreshing
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any exception in reading or parsing ends in the catch below, which stops the
                // spinner and changes no list.
                try {
                    // The entries are parsed here and the list is changed only on the UI thread.
                    final List<Friend> loaded = new ArrayList<>();
                    // string() reads the whole body into memory. This is allowed here because
                    // OkHttp runs this callback off the UI thread.
                    String json = response.body().string();
                    // The full answer is logged at warning level under the activity's tag.
                    Log.w(FriendsActivity.getTag(), json);
                    // new JSONObject
                    JSONObject jsonObject = new JSONObject(json);
                    // A false status adds nothing, but the refresh below still runs. With current
                    // 0 the list is then cleared, so the screen shows the empty state.
                    if(jsonObject.getBoolean("status")) {
                        // Expected shape: a boolean "status" and a "data" array whose objects
                        // carry uid, veiled_name, verified, profile_picture_url, country_iso_code
                        // and friend_status. Each of these is read with a getter that throws when
                        // the key is absent.
                        JSONArray array = jsonObject.getJSONArray("data");
                        for(int i = 0; i<array.length(); i++) {
                            String uid = array.getJSONObject(i).getString("uid");
                            String veiledName = array.getJSONObject(i).getString("veiled_name");
                            boolean verified = array.getJSONObject(i).getBoolean("verified");
                            String profilePictureUrl = array.getJSONObject(i).getString("profile_picture_url");
                            String countryIsoCode = array.getJSONObject(i).getString("country_iso_code");
                            // A missing key in any entry throws into the catch below, which skips
                            // the refresh and leaves friends as it was.
                            FriendStatus friendStatus = Friend.parseStatus(array.getJSONObject(i).getString("friend_status"));
                            // Entries go into the local loaded list, not into friends, because
                            // friends is read and changed on the UI thread.
                            Friend friend = new Friend(uid, veiledName, verified, profilePictureUrl, countryIsoCode, friendStatus);
                            loaded.add(friend);
                        }
                    } // if(jsonObject.getBoolean("status")) {
                    else {
                        // This stop is posted in addition to the one in the refresh runnable
                        // below, so the spinner is turned off twice on this path, which has no
                        // further effect.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // cancel refreshing
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                    // stop refreshing and update the list
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                            // current only chooses between replacing and appending, and the same
                            // request is sent either way. For example, with 3 friends shown and 3
                            // returned, current 0 leaves 3 and current 1 leaves 6.
                            if(current == 0) {
                                // reset
                                friends.clear();
                            }
                            // Runs on the UI thread, so friends is only changed on the same thread
                            // that refreshFriendList reads it from.
                            friends.addAll(loaded);
                            // refresh
                            refreshFriendList(FriendsActivity.this);
                        }
                    });
                }catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // cancel refreshing
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                    // The stack trace is the only record of a parse failure; the user just sees
                    // the spinner stop.
                    e.printStackTrace();
                }
            }
        });
    }

    // onCreate - Activitiy on created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views found below come from activity_friends, so setContentView has to run before
        // any findViewById call.
        super.onCreate(savedInstanceState);
        // call main view
        setContentView(R.layout.activity_friends);
        // Any call data waiting in the session is dropped when this screen opens; onResume clears
        // it again.
        AppSession.getInstance().pendingCallData = null;

        // show custom action bar
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // set the actionbar
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // The title label and close icon are looked up inside this custom view, so it has to be
        // set before getCustomView is read.
        getSupportActionBar().setCustomView(R.layout.custom_title_action_bar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // get the view to customize
        View view = getSupportActionBar().getCustomView();
        // close image view
        closeImageView = (ImageView)view.findViewById(R.id.imageViewClosePage);
        // title label
        titleLabel = (TextView)view.findViewById(R.id.labelTitle);
        // set the title
        titleLabel.setText(getResources().getString(R.string.title_friends_activity));
        // close the page (activity)
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only finishes this activity; the event subscription is then released in
                // onPause and onDestroy.
                finish();
            }
        });

        // the friendsRecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.friendsRecyclerView);
        // Shown by refreshFriendList when the list is empty and hidden otherwise.
        emptyStateLayout = (ConstraintLayout)findViewById(R.id.friendNotFoundConstraintLayout);
        // SwipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.friendsSwipeRefreshLayout);
        // set the refreshing colors
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.colorAccent));
        // set OnRefreshListener
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // A swipe always reloads from scratch with current 0.
            @Override
            public void onRefresh() {
                // load friends again
                reloadFriends(FriendsActivity.this, 0);
            }
        });
        // create the adapter
        friendsAdapter = new FriendsAdapter(getBaseContext(), new FriendItemListener() {

            @Override // The user clicked add friend button
            public void onAddClick(int index) {
                // This guards against stale indices from the adapter. With 5 items the valid range
                // is 0 to 4, so index 5 or -1 returns without doing anything.
                if(index > friendsAdapter.getItemCount()-1 || index < 0)
                    return;
                // The row is read from the adapter's items, which are what the user tapped, not
                // from friends.
                final Friend friend = friendsAdapter.items.get(index);
                // LOADING is shown while the request runs. Because LOADING is one of the statuses
                // that return early below, a second tap during the request does nothing.
                final FriendStatus cache = FriendStatus.LOADING;
                final FriendStatus prev = friend.status;
                // Taps on rows that are loading, already requested, not available or already a
                // friend are ignored. Other statuses, such as FRIEND_AVAILABLE and
                // INCOMING_FRIEND_REQUEST handled below, send a request.
                if(prev == FriendStatus.LOADING ||
                        prev == FriendStatus.FRIEND_REQUEST_SENT ||
                        prev == FriendStatus.FRIEND_NOT_AVAILABLE ||
                        prev == FriendStatus.FRIEND)
                    return;
                // The change is applied before the request, so the row switches to LOADING at
                // once. prev is kept so the row can be restored if the request fails.
                updateFriendStatus(FriendsActivity.this, friend.uid, cache);
                refreshFriendList(FriendsActivity.this);
                // url of the request
                HttpUrl url = HttpUrl.get(ApiConfig.friendProfileUrl(friend.uid));
                RequestBody requestBody = RequestBody.create("", ApiClient.getJsonMediaType());
                Request.Builder requestBuilder = ApiClient.getInstance().newRequestBuilder(true);
                requestBuilder.url(url);
                requestBuilder.put(requestBody);
                Request request = requestBuilder.build();
                // http call
                Call call = ApiClient.getInstance().httpClient.newCall(request);
                // enqueue call
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // This runs on OkHttp's thread. It writes prev back into friends here and
                        // posts only the adapter refresh to the UI thread.
                        updateFriendStatus(FriendsActivity.this, friend.uid, prev);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // refresh
                                refreshFriendList(FriendsActivity.this);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            // response string
                            String json = response.body().string();
                            // new JSONObject
                            JSONObject jsonObject = new JSONObject(json);
                            Log.w(FriendsActivity.getTag(), json);
                            // On success the new status depends on prev. FRIEND_AVAILABLE becomes
                            // FRIEND_REQUEST_SENT, and INCOMING_FRIEND_REQUEST becomes FRIEND. For
                            // any other prev no branch matches, so the entry keeps the LOADING
                            // status set at the tap.
                            if(jsonObject.getBoolean("status")) {
                                if (prev == FriendStatus.FRIEND_AVAILABLE) {
                                    updateFriendStatus(FriendsActivity.this, friend.uid, FriendStatus.FRIEND_REQUEST_SENT);
                                }
                                // make it as a friend
                                else if (prev == FriendStatus.INCOMING_FRIEND_REQUEST) {
                                    updateFriendStatus(FriendsActivity.this, friend.uid, FriendStatus.FRIEND);
                                    // decrement when the request is accepted
                                    int count = AppSession.getInstance().friendRequestCount;
                                    // The session's pending request count goes down by one per
                                    // accepted request, for example from 3 to 2.
                                    AppSession.getInstance().friendRequestCount = count - 1;
                                }
                            }
                            else {
                                // A false status from the server restores the status the row had
                                // before the tap.
                                updateFriendStatus(FriendsActivity.this, friend.uid, prev);
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // refresh
                                    refreshFriendList(FriendsActivity.this);
                                }
                            });
                        } catch (Exception e) {
                            // After the trace is printed, onFailure is called directly with a null
                            // exception, so its rollback code is reused.
                            e.printStackTrace();
                            // An unreadable answer brings the previous status back, as a failure does.
                            onFailure(call, null);
                        }
                    }
                });
            } // public void onAddClick(int index) {

            @Override
            public void onDeleteClick(int index) {
                if(index > friendsAdapter.getItemCount()-1 || index < 0)
                    return;
                // The friend is taken from the adapter's items before removal; the removal itself
                // matches by uid in friends.
                final Friend friend = friendsAdapter.items.get(index);

                // The row is removed and the request count is lowered before the request is sent.
                // The callbacks below only close the answer, so the local removal stands whatever
                // the server answers.
                removeFriend(FriendsActivity.this, friend.uid);
                refreshFriendList(FriendsActivity.this);
                // decrement
                if (friend.status == FriendStatus.INCOMING_FRIEND_REQUEST) {
                    // The count is lowered only when the removed row was an incoming request, for
                    // example declining one lowers 3 to 2. Removing rows with other statuses
                    // leaves it unchanged.
                    int count = AppSession.getInstance().friendRequestCount;
                    AppSession.getInstance().friendRequestCount = count - 1;
                }
                // url of the request
                HttpUrl url = HttpUrl.get(ApiConfig.friendUrl(friend.uid));
                // Unlike the add path, this targets ApiConfig.friendUrl(uid) and sends DELETE with
                // an empty JSON body.
                RequestBody requestBody = RequestBody.create("", ApiClient.getJsonMediaType());
                Request.Builder requestBuilder = ApiClient.getInstance().newRequestBuilder(true);
                requestBuilder.url(url);
                requestBuilder.method("DELETE", requestBody);
                Request request = requestBuilder.build();
                // http call
                Call call = ApiClient.getInstance().httpClient.newCall(request);
                // enqueue call
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // The body is never read; closing the response releases it.
                        response.close();
                    }
                });

            }

            @Override
            public void onItemClick(int index) {
                if(index > friendsAdapter.getItemCount()-1 || index < 0)
                    return;
                final Friend friend = friendsAdapter.items.get(index);
                // Only rows with FRIEND status open the profile; taps on all other rows are
                // ignored.
                if(friend.status != FriendStatus.FRIEND)
                    return;
                final f.a.a.g_2.a builder = new f.a.a.g_2.a(FriendsActivity.this);
                builder.c(R.layout.dialog_friend_profile, false);
                builder.K = true;
                builder.L = true;
                final f.a.a.g_2 dialog = new f.a.a.g_2(builder);
                // get the items from the layout
                final TextView veiledNameTextView = (TextView) dialog.findViewById(R.id.veiledNameTextView);
                final ImageView verifiedImageView = (ImageView)dialog.findViewById(R.id.imageViewVerified);
                final ImageView flagImageView = (ImageView)dialog.findViewById(R.id.flagImageView);
                final TextView countryNameLabel = (TextView)dialog.findViewById(R.id.countryNameTextView);
                final CircleImageView circleImageView = (CircleImageView) dialog.findViewById(R.id.circleImageView);
                final ImageButton deleteImageButton = (ImageButton)dialog.findViewById(R.id.deleteImageButton);
                final ImageButton callImageButton = (ImageButton)dialog.findViewById(R.id.callImageButton);
                final ImageButton messageImageButton = (ImageButton)dialog.findViewById(R.id.messageImageButton);
                // set veiled name
                veiledNameTextView.setText(friend.veiledName);
                // load profile picture
                if (friend.profilePictureUrl != null && friend.profilePictureUrl.length() > 0) {
                    // url
                    RequestCreator picasso = Picasso.get().load(friend.profilePictureUrl);
                    // set blank profile picture
                    picasso.placeholder(R.mipmap.blank_profile_picture);
                    // fetch profile picture
                    picasso.into(circleImageView, null);
                }
                // present verified icon...
                if(friend.verified) {
                    verifiedImageView.setVisibility(View.VISIBLE);
                }
                else {
                    verifiedImageView.setVisibility(View.GONE);
                }
                // set the flag from country country iso code
                flagImageView.setImageResource(World.getFlagOf(friend.countryIsoCode));

                // set country name
                if (!friend.countryIsoCode.equals("XX")) {
                    // If building the Locale or looking up its display name throws, the label
                    // falls back to empty.
                    try {
                        countryNameLabel.setText(new Locale("", friend.countryIsoCode).getDisplayCountry());
                    } catch (Exception e) {
                        countryNameLabel.setText("");
                    }
                }
                else {
                    // The code "XX" gets an empty country label with no locale lookup, though the
                    // flag above is still set from it.
                    countryNameLabel.setText("");
                }

                // Unlike the row delete, this path asks for confirmation first and changes the
                // local list only after the server answers with a true status.
                deleteImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final f.a.a.g_2.a builder = new f.a.a.g_2.a(FriendsActivity.this);
                        builder.c(R.layout.dialog_message, false);
                        builder.K = true;
                        builder.L = true;
                        final f.a.a.g_2 confirmDialog = new f.a.a.g_2(builder);

                        final TextView titleLabel = (TextView)confirmDialog.findViewById(R.id.labelTitle);
                        final TextView messageLabel = (TextView)confirmDialog.findViewById(R.id.labelMessage);
                        final Button buttonCancel = (Button)confirmDialog.findViewById(R.id.buttonCancel);
                        final Button buttonOK = (Button)confirmDialog.findViewById(R.id.buttonOK);
                        final ProgressBar progressBarOK = (ProgressBar)confirmDialog.findViewById(R.id.progressBarOK);
                        final LottieAnimationView lottieAnimationView = (LottieAnimationView)confirmDialog.findViewById(R.id.lottieView);

                        titleLabel.setText(getBaseContext().getString(R.string.delete_friend_dialog_title));
                        // Html.fromHtml renders the markup in the message resource after the
                        // veiled name has been substituted into it.
                        messageLabel.setText(Html.fromHtml(getString(R.string.delete_friend_dialog_message, friend.veiledName)));
                        buttonOK.setText(getBaseContext().getString(R.string.yes) );
                        buttonCancel.setText(getBaseContext().getString(R.string.cancel));
                        // The animation view from the shared message layout is hidden for this
                        // confirmation.
                        lottieAnimationView.setVisibility(View.GONE);
                        buttonOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Click handlers already run on the UI thread, so this runs
                                // straight away. Hiding the OK button stops a second delete
                                // request while one is in flight.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBarOK.setVisibility(View.VISIBLE);
                                        buttonOK.setVisibility(View.GONE);
                                    }
                                });
                                // url of the request
                                HttpUrl url = HttpUrl.get(ApiConfig.friendUrl(friend.uid));
                                Request.Builder requestBuilder = ApiClient.getInstance().newRequestBuilder(true);
                                requestBuilder.url(url);
                                // delete() sends a DELETE with no body, to the same friendUrl that
                                // the row delete uses.
                                requestBuilder.delete();
                                Request request = requestBuilder.build();
                                // http call
                                Call call = ApiClient.getInstance().httpClient.newCall(request);
                                // enqueue call
                                call.enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        // Restores the OK button so the user can try again; both
                                        // dialogs stay open on a network failure.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBarOK.setVisibility(View.GONE);
                                                buttonOK.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) {
                                        // Both dialogs are closed as soon as any answer arrives,
                                        // before the status is checked. A false status or
                                        // unparsable body therefore closes them without removing
                                        // the friend.
                                        confirmDialog.dismiss();
                                        dialog.dismiss();
                                        try {
                                            // response string
                                            String json = response.body().string();
                                            // new JSONObject
                                            JSONObject jsonObject = new JSONObject(json);
                                            // status
                                            if(jsonObject.getBoolean("status")) {
                                                // The friend is dropped from FriendCache and from
                                                // friends together; the adapter follows on the UI
                                                // thread.
                                                FriendCache.remove(friend.uid);
                                                removeFriend(FriendsActivity.this, friend.uid);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // refresh
                                                        refreshFriendList(FriendsActivity.this);
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                            // A parse failure only prints the trace; the dialogs
                                            // are already closed and the list is left unchanged.
                                            e.printStackTrace();
                                        }
                                    } // public void onResponse(Call call, Response response) {
                                });
                            }
                        });

                        buttonCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancel closes only the confirmation; the profile view stays
                                // open.
                                confirmDialog.dismiss();
                            }
                        });

                        try {
                            // show dialog on ui
                            if(!FriendsActivity.this.isFinishing()) {
                                confirmDialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } // public void onClick(View v) {
                });

                callImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The call target is built only from fields already in the row. The empty
                        // strings and the profile picture URL given twice are passed as they
                        // stand.
                        CallUser callUser = new CallUser(
                                friend.uid,
                                friend.veiledName,
                                friend.verified,
                                "",
                                friend.countryIsoCode,
                                "",
                                friend.profilePictureUrl,
                                friend.profilePictureUrl
                        );
                        // Apart from callUser in the last position, every argument is a fixed
                        // constant.
                        VideoCallData videoCallData = new VideoCallData(
                                0,
                                false,
                                0,
                                "",
                                true,
                                null,
                                false,
                                false,
                                0,
                                false,
                                false,
                                callUser
                        );
                        // The call setup is passed to VideoCallActivity as the extras "type",
                        // "action" and "videoCallData".
                        Intent intent = new Intent(FriendsActivity.this, VideoCallActivity.class);
                        intent.putExtra("type", "OUTGOING_VIDEO_CALL");
                        intent.putExtra("action", "NONE");
                        intent.putExtra("videoCallData", videoCallData);
                        // start the video call
                        startActivity(intent);
                        // The profile view is dismissed after the call screen is started.
                        dialog.dismiss();
                    }
                });

                messageImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chat is built from the friend's fields, with an empty string and 0
                        // in its last two positions.
                        Chat chat = new Chat(
                                friend.uid,
                                friend.veiledName,
                                friend.verified,
                                friend.profilePictureUrl,
                                friend.countryIsoCode,
                                "",
                                0);
                        Intent intent = new Intent(FriendsActivity.this, ChatActivity.class);
                        intent.putExtra("chat", chat);
                        // open the chat
                        startActivity(intent);
                        // As with the call button, the profile view is closed once the chat screen
                        // has been started.
                        dialog.dismiss();
                    }
                });

                // The profile view is rebuilt and shown on every tap of a FRIEND row.
                dialog.show();
            }

        });

        // load friends
        loadFriends(0);

        // set adapter
        recyclerView.setAdapter(friendsAdapter);
        // set vertical layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(this, 1, false));
        // Subscribing here leaves a live disposable, so the isDisposed check in the following
        // onResume skips a second subscription.
        subscribeEvents();
    } // public void onCreate(Bundle savedInstanceState) {

    // onDestroy - Activity is destroyed.
    @Override
    public void onDestroy() {
        super.onDestroy();
        // After a normal onPause the subscription is usually already disposed; the check avoids
        // calling dispose on it again.
        if(disposable != null && !disposable.isDisposed() ) {
            disposable.dispose();
        }
    }

    // onPause - Activity is pause state.
    @Override
    public void onPause() {
        super.onPause();
        // Dropping the subscription here means call events are only handled while the activity is
        // in the foreground.
        if(disposable != null && !disposable.isDisposed() ) {
            disposable.dispose();
        }
    }

    // onResume - Activity is active state.
    @Override
    public void onResume() {
        super.onResume();

        // check client object
        if(AppSession.getInstance().currentUser == null) {
            // Without a current user the session is logged out and MainActivity is started. The
            // rest of onResume still runs after finish().
            AuthManager.getInstance().logout();
            Intent intent = new Intent(FriendsActivity.this, MainActivity.class );
            startActivity(intent);
            finish();
        }

        // The subscription is renewed after onPause has disposed it, or if it was never made.
        if(disposable == null || disposable.isDisposed() ) {
            subscribeEvents();
        }
        // Any call data waiting in the session is cleared each time the screen comes back to the
        // foreground.
        AppSession.getInstance().pendingCallData = null;
    }

    // subscribeEvents - Subscribe to the video call events.
    public final void subscribeEvents() {
        // Any live subscription is disposed first, so this activity holds at most one subscription
        // to the bus at a time.
        if(disposable != null && !disposable.isDisposed() ) {
            disposable.dispose();
        }
        // Every value emitted on the subject reaches onCallEvent; errors are only printed.
        disposable = App.getInstance().getEventBus().subject.subscribe(this::onCallEvent,
                throwable -> throwable.printStackTrace());
    }

    // onCallEvent - Shows the incoming video call events.
    public void onCallEvent(Object object) {
        // Events of any other type are ignored.
        if(object instanceof VideoCallData) {
            VideoCallData videoCallData = (VideoCallData)object;
            // ignore while a video call is in progress
            if(AppSession.getInstance().matchState == MatchState.VIDEO_OUTGOING_CALL ||
                    AppSession.getInstance().matchState == MatchState.VIDEO_INCOMING_CALL) {
                // Incoming call events are dropped while the session is already in an outgoing or
                // incoming video call state.
                return;
            }
            // runOnUiThread runs the task at once when already on the UI thread and posts it
            // otherwise, so the bus may deliver on any thread.
            runOnUiThread(new CallEventTask(FriendsActivity.this, videoCallData));
        }
    }

}
