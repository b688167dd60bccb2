/*
 * Shows the session's chats in a RecyclerView and keeps that list in step with the shared
 * AppSession. The adapter is first filled straight from the session. Later refreshes diff the
 * adapter's current list against the session's list. A swipe sends a GET to /chats, which is
 * handled by ChatListRefreshCallback. An event bus subscription reacts to video calls, received
 * messages and ended chats. The subscription is opened in onCreate, dropped in onPause and
 * onDestroy, and reopened in onResume, so events reach the screen only while it is in front.
 */
package com.welbero.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welbero.android.R;
import com.welbero.android.base.App;

import app.mobile.core.activity.ChatListRefreshCallback;
import app.mobile.core.activity.VideoCallRunnable;
import app.mobile.core.adapter.ChatListAdapter;
import com.welbero.android.auth.AuthManager;
import app.chat.core.event.ChatEndedEvent;
import app.chat.core.event.MessageReceivedEvent;
import com.welbero.android.event.VideoCallData;
import com.welbero.android.api.ApiClient;
import com.welbero.android.api.ApiRequests;
import app.video.chat.model.MatchState;
import app.chat.core.model.Chat;
import app.mobile.core.model.ChatListComparator;
import com.welbero.android.session.AppSession;

import io.reactivex.disposables.Disposable;

import java.util.List;

import okhttp3.Call;
import okhttp3.Request;

public class ChatListActivity extends AppCompatActivity {

    // MARK: - Views
    public RecyclerView chatRecyclerView;
    /**
     * Shown in place of the list whenever the adapter holds zero items.
     */
    public ConstraintLayout emptyLayout;
    public FloatingActionButton friendsButton1;
    /**
     * Unlike friendsButton1, this button is hidden together with the list when there are no chats.
     */
    public FloatingActionButton friendsButton2;
    public SwipeRefreshLayout swipeRefreshLayout;
    public ChatListAdapter chatListAdapter;
    public ImageView closeImage;
    public TextView titleLabel;

    /**
     * Holds the single live event bus subscription. subscribeEvents replaces it, and onPause and
     * onDestroy dispose it.
     */
    public Disposable disposable;

    // MARK: - Lifecycle

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);

        // Clears the session's current chat id. onResume does this again, so the id is null
        // whenever this screen is in front.
        AppSession.getInstance().currentChatUid = null;

        // ACTION BAR
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_title_action_bar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        View actionBarView = getSupportActionBar().getCustomView();
        closeImage = actionBarView.findViewById(R.id.imageViewClosePage);
        titleLabel = actionBarView.findViewById(R.id.labelTitle);
        titleLabel.setText(getResources().getString(R.string.title_messages_activity));
        closeImage.setOnClickListener(v -> finish());

        // VIEWS
        friendsButton1 = findViewById(R.id.friendsFloatingActionButton1);
        friendsButton2 = findViewById(R.id.friendsFloatingActionButton2);
        chatRecyclerView = findViewById(R.id.chatListRecyclerView);
        emptyLayout = findViewById(R.id.chatListEmptyConstraintLayout);
        swipeRefreshLayout = findViewById(R.id.chatListSwipeRefreshLayout);

        // SWIPE REFRESH LAYOUT
        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.colorAccent),
                getResources().getColor(R.color.colorAccent),
                getResources().getColor(R.color.colorAccent));
        swipeRefreshLayout.setOnRefreshListener(() -> {

            final ChatListActivity activity = ChatListActivity.this;
            // Shows the spinner before the request is sent. ChatListRefreshCallback receives the
            // activity so it can act on the reply.
            swipeRefreshLayout.setRefreshing(true);

            Request request = ApiRequests.get(true, ApiRequests.url("/chats"));

            Call chatsCall = ApiClient.getInstance().httpClient.newCall(request);
            // enqueue runs the request on OkHttp's own threads, so the UI thread is not blocked
            // while it waits.
            chatsCall.enqueue(new ChatListRefreshCallback(activity));
        });

        // CLICK LISTENERS
        friendsButton1.setOnClickListener(v -> {
            Intent openFriends = new Intent(ChatListActivity.this, FriendsActivity.class);
            startActivity(openFriends);
        });
        // Both buttons open FriendsActivity; only their visibility rules differ.
        friendsButton2.setOnClickListener(v -> {
            Intent openFriends = new Intent(ChatListActivity.this, FriendsActivity.class);
            startActivity(openFriends);
        });

        // CHAT LIST UI
        chatListAdapter = new ChatListAdapter(getBaseContext(), this::onChatClicked);
        subscribeEvents();

        // The first fill takes the session list directly; later changes go through
        // updateChatList's diff.
        chatListAdapter.setChats(AppSession.getInstance().chats, true);
        chatRecyclerView.setAdapter(chatListAdapter);
        chatRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Sets the first visibility state to match whether the session had any chats.
        updateEmptyState();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null and isDisposed checks avoid a second dispose, since onPause may already have
        // disposed the subscription.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
    @Override
    public void onPause() {
        super.onPause();

        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        if (AppSession.getInstance().currentUser == null) {
            // With no current user, this logs out, opens MainActivity and finishes this screen.
            AuthManager.getInstance().logout();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        // Picks up session changes made while paused, because no bus events were received in that
        // time.
        updateChatList();

        // On the first resume, onCreate's subscription is still live, so a new one is made only
        // after onPause disposed the old one.
        if (disposable == null || disposable.isDisposed()) {
            subscribeEvents();
        }

        AppSession.getInstance().currentChatUid = null;
    }

    // MARK: - Click Handlers

    public void onChatClicked(int position) {
        // Accepts only positions 0 to itemCount - 1. With 3 items, positions 0, 1 and 2 open a
        // chat, while 3 or -1 do nothing.
        if (!(position > chatListAdapter.getItemCount() - 1) && !(position < 0)) {
            Intent chatIntent = new Intent(this, ChatActivity.class);
            // The Chat object is passed whole as an extra, so ChatActivity receives it without
            // another request.
            chatIntent.putExtra("chat", chatListAdapter.chats.get(position));
            startActivity(chatIntent);
        }
    }

    // MARK: - Events

    public final void subscribeEvents() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

        // Any earlier subscription is disposed first, so only one is ever live. Under RxJava an
        // error ends the stream: it is only printed, and no more events arrive until the next
        // subscribeEvents.
        this.disposable = App.getInstance().getEventBus().subject.subscribe(this::onBusEvent, (Throwable throwable) -> {
            throwable.printStackTrace();
        });
    }
    public void onBusEvent(Object event) {
        // Dispatches on the event's runtime type; all other types are ignored.
        if (event instanceof VideoCallData) {

            VideoCallData newVideoCallData = (VideoCallData)event;
            // A video call event is dropped while the session is already in an outgoing or
            // incoming video call. Otherwise VideoCallRunnable runs on the UI thread.
            if (AppSession.getInstance().matchState == MatchState.VIDEO_OUTGOING_CALL ||
                    AppSession.getInstance().matchState == MatchState.VIDEO_INCOMING_CALL ) { return; }

            runOnUiThread(new VideoCallRunnable(this, newVideoCallData));

        } else if (event instanceof MessageReceivedEvent) {

            MessageReceivedEvent newMessageReceivedEvent = (MessageReceivedEvent)event;
            // Both message and chat-ended events only refresh the list; the cast values are not
            // read.
            dispatchUiUpdate();

        } else if (event instanceof ChatEndedEvent) {

            ChatEndedEvent newChatEndedEvent = (ChatEndedEvent)event;
            dispatchFriendUpdate();

        }
    }
    /**
     * Posts updateChatList to the main thread, since adapter and view changes must happen there.
     * runOnUiThread runs it at once when already on that thread.
     */
    public final void dispatchFriendUpdate() { runOnUiThread(() -> { updateChatList(); }); }

    // MARK: - Helpers
    public final void dispatchUiUpdate() { runOnUiThread(() -> { updateChatList(); }); }
    /**
     * With zero items, the list, refresh layout and second friends button are hidden and the empty
     * layout is shown. With one or more items, the reverse happens.
     */
    public final void updateEmptyState() {
        if (chatListAdapter.getItemCount() == 0) {
            chatRecyclerView.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.GONE);
            friendsButton2.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            // Each view is set back to VISIBLE only if it was GONE.
            if (chatRecyclerView.getVisibility() == View.GONE) {
                chatRecyclerView.setVisibility(View.VISIBLE);
            }
            if (swipeRefreshLayout.getVisibility() == View.GONE) {
                swipeRefreshLayout.setVisibility(View.VISIBLE);
            }
            if (friendsButton2.getVisibility() == View.GONE) {
                friendsButton2.setVisibility(View.VISIBLE);
            }
            emptyLayout.setVisibility(View.GONE);
        }
    }
    public final void updateChatList() {
        List<Chat> newChats = AppSession.getInstance().chats;
        List<Chat> oldChats = chatListAdapter.chats;
        // The comparator gets the adapter's old list and the session's new one, so updateChats can
        // apply only the differences.
        ChatListComparator chatListComparator = new ChatListComparator(oldChats, newChats);
        chatListAdapter.updateChats(newChats, chatListComparator);
        // Runs after every update, so the empty state follows the list's new count.
        updateEmptyState();
    }


}
