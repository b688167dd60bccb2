/*
 * Runs one chat screen. It takes the chat from the launching intent's "chat" extra, fills a custom
 * action bar, and loads message history from the REST API into a RecyclerView, 50 rows per
 * request, as the user scrolls up to the top. Outgoing text and cropped photos are posted over
 * HTTP and appended to the list, while typing notices go out over the socket through AuthManager.
 * An event-bus subscription is made in onCreate, disposed in onPause and renewed in onResume; it
 * routes incoming messages, call requests, call rejections and chat endings to handlers. OkHttp
 * callbacks arrive off the main thread and hand their view updates to runOnUiThread.
 */
package com.welbero.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.karumi.dexter.Dexter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welbero.android.R;
import com.welbero.android.base.App;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import app.chat.core.ui.CallRejectedRunnable;
import app.chat.core.ui.ImagePreviewDialog;
import com.welbero.android.activity.StoragePermissionListener;
import app.chat.core.adapter.MessageAdapter;
import com.welbero.android.auth.AuthManager;
import client.app.core.cache.FriendCache;
import app.chat.core.event.CallRejectedEvent;
import app.chat.core.event.ChatEndedEvent;
import app.chat.core.event.MessageReceivedEvent;
import com.welbero.android.event.VideoCallData;
import com.welbero.android.api.ApiClient;
import com.welbero.android.api.ApiConfig;
import com.welbero.android.auth.SocketProtocol;
import app.video.chat.model.MatchState;
import app.chat.core.model.CallUser;
import app.chat.core.model.Chat;
import app.chat.core.model.ChatMessage;
import com.welbero.android.session.AppSession;
import com.welbero.android.util.AppUtils;
import app.chat.core.util.DateUtils;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

    /**
     * The chat on screen, read from the intent extra in onCreate. Its uid builds the API URLs and
     * filters incoming message, rejection and chat-ended events.
     */
    public Chat chat;
    /**
     * Full-screen overlay. It is hidden at the end of onCreate and is made visible again only
     * while a cropped image uploads.
     */
    public ConstraintLayout loadingView;
    public TextView titleLabel;
    public TextView typingLabel;
    public ImageView closeButton;
    public ImageView profilePictureView;
    public ImageView verifiedImageView;
    /**
     * Shows the summed unread count of the other chats; updateUnreadBadge fills it.
     */
    public ImageView unreadBadge;
    public RecyclerView messagesRecycler;
    public MessageAdapter adapter;
    public EditText messageInput;
    public ImageButton sendButton;
    public ImageButton sendImageButton;
    public ImageButton videoCallButton;
    public SwipeRefreshLayout refreshLayout;
    /**
     * True from the start of a history request until its rows have been queued into the list. The
     * scroll listener checks it, so scrolling does not start a second request while one is
     * pending.
     */
    public boolean loadingMore = false;
    public Timer timer = null;

    /**
     * The single event-bus subscription. It is disposed in onPause and onDestroy, and onResume
     * recreates it when it is missing or disposed.
     */
    public Disposable subscription;

    /**
     * Time the last typing notice was sent. Null lets the next keystroke send one at once, and
     * sendTextMessage resets it to null.
     */
    public Date lastTypingSent = null;

    /**
     * Also runs right after onCreate. On first show the subscription made there is still live, so
     * it is kept.
     */
    @Override
    public void onResume() {
        super.onResume();

        // With no signed-in user, the screen logs out, hands over to MainActivity and finishes.
        if (AppSession.getInstance().currentUser == null) {

            AuthManager.getInstance().logout();

            final Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }

        // onPause disposes the subscription, so returning to the screen subscribes again. A live
        // subscription is left alone so events are not delivered twice.
        if (this.subscription == null || this.subscription.isDisposed()) {
            this.subscribeEvents();
        }

        // Store the current chat UID
        AppSession.getInstance().currentChatUid = this.chat.uid;
    }

    @Override
    public void onPause() {
        // While paused the subscription is gone, so messages arriving in that time are not added
        // to this list.
        super.onPause();

        // Unsubscribe from events
        if (this.subscription != null && !this.subscription.isDisposed()) {
            this.subscription.dispose();
        }
    }

    /**
     * Replaces any live subscription with a new one on the app-wide event bus subject and
     * dispatches each event by its runtime type. Events of any other type fall through unhandled.
     * The handlers post their view work through runOnUiThread, so they do not depend on the thread
     * the subject emits on.
     */
    public final void subscribeEvents() {

        // Unsubscribe from events
        if (this.subscription != null && !this.subscription.isDisposed()) {
            this.subscription.dispose();
        }

        this.subscription = App.getInstance().getEventBus().subject.subscribe(event -> {
                    if (event instanceof MessageReceivedEvent) {
                        onMessageReceived((MessageReceivedEvent)event);
                    } else if (event instanceof VideoCallData) {
                        onVideoCallRequest((VideoCallData)event);
                    } else if (event instanceof ChatEndedEvent) {
                        onChatEnded((ChatEndedEvent)event);
                    } else if (event instanceof CallRejectedEvent) {
                        onCallRejected((CallRejectedEvent)event);
                    }
                },
                (e -> {
                    e.printStackTrace();
                }));
    }

    /**
     * Called by the adapter with a row position. A position outside 0 to count-1, such as a stale
     * index after the list changed, is ignored.
     */
    public void onMessageClick(int position) {
        if (position > (adapter.getItemCount() - 1) || position < 0)
            return;

        ChatMessage message = adapter.items.get(position);

        // Only rows with media type 1, the value the photo upload sends, open a full preview of
        // their media URL. Taps on other rows do nothing.
        if (message.mediaType == 1) {
            new ImagePreviewDialog(this, message.mediaUrl).show();
        }
    }

    /**
     * Opens the incoming-call screen for a call request from any chat, not only this one. It does
     * nothing if the shared match state shows a call already ringing in or out.
     */
    public final void onVideoCallRequest(final VideoCallData videoCallData) {

        if (AppSession.getInstance().matchState == MatchState.VIDEO_OUTGOING_CALL
                || AppSession.getInstance().matchState == MatchState.VIDEO_INCOMING_CALL) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The call is described to VideoCallActivity through the type, action and
                // videoCallData extras; the action is NONE.
                final Intent intent = new Intent(ChatActivity.this, VideoCallActivity.class);
                intent.putExtra("type", "INCOMING_VIDEO_CALL");
                intent.putExtra("action", "NONE");
                intent.putExtra("videoCallData", videoCallData);

                startActivity(intent);
            }
        });
    }

    /**
     * Loads a page of messages keyed by the id of the top row and inserts it above the rows
     * already shown. The cursor comes from the adapter. An empty adapter sends chatMessageId 0 for
     * the first page; otherwise the top row's id is used, so a top row with id 812 requests
     * chatMessageId=812 with limit 50. Success, failure and parse errors all clear the spinner and
     * loadingMore on the UI thread.
     */
    public final void loadOlderMessages() {

        int fromId;

        if (this.adapter.getItemCount() > 0) {
            fromId = adapter.items.get(0).id;
        } else {
            fromId = 0;
        }

        // Rows added locally by sendTextMessage carry id -1. If such a row is on top, there is no
        // server id to page from, so nothing is fetched.
        if (fromId == -1) {
            return;
        }

        // The spinner and flag are set before the request goes out. A scroll event during the
        // request therefore sees loadingMore and does not fire another request.
        this.refreshLayout.setRefreshing(true);
        this.loadingMore = true;

        Log.w(getLogTag(), "Loading.. "+fromId);

        final String chatUid = this.chat.uid;
        // chatMessageId carries the cursor and limit caps the page at 50 rows.
        final String url = ApiConfig.getBaseUrl() + "/chats/" + chatUid + "/messages?chatMessageId="+fromId+"&limit=50";

        final HttpUrl httpUrl = HttpUrl.get(url);

        final Request.Builder requestBuilder = ApiClient.getInstance().newRequestBuilder(true);
        requestBuilder.url(httpUrl);
        final Request request = requestBuilder.build();

        final Call call = ApiClient.getInstance().httpClient.newCall(request);
        // OkHttp runs these callbacks on a background thread, so each view or field update below
        // goes through runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only stops the spinner. The list keeps what it had, and the
                // next scroll to the top tries again.
                ChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        loadingMore = false;
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The whole body is read as a string. A non-JSON body lands in the catch, and
                    // a false status skips the loop; the spinner is cleared in both cases.
                    final String json = response.body().string();
                    final JSONObject object = new JSONObject(json);

                    Log.w(getLogTag(), json);

                    if (object.getBoolean("status")) {

                        final JSONArray data = object.getJSONArray("data");

                        // Each row is posted to the UI thread separately and inserted at index 0,
                        // so the array's last element ends up on top. For example, an array [90,
                        // 89, 88] becomes 88, 89, 90 above the rows already shown.
                        for (int i = 0; i < data.length(); i++) {
                            // The id, message_type, media_type, message and created_at fields are
                            // required. A missing one throws and abandons the remaining rows,
                            // though rows already posted still appear. The media and translation
                            // fields may be null or absent.
                            final int id = data.getJSONObject(i).getInt("id");
                            final int messageType = data.getJSONObject(i).getInt("message_type");
                            final int mediaType = data.getJSONObject(i).getInt("media_type");

                            String mediaContentType = null;
                            if (!data.getJSONObject(i).isNull("media_content_type"))
                                mediaContentType = data.getJSONObject(i).getString("media_content_type");

                            String mediaUrl = null;
                            if (!data.getJSONObject(i).isNull("media_url"))
                                mediaUrl = data.getJSONObject(i).getString("media_url");

                            final String messageText = data.getJSONObject(i).getString("message");

                            String translatedMessage = null;
                            if (!data.getJSONObject(i).isNull("translated_message"))
                                translatedMessage = data.getJSONObject(i).getString("translated_message");

                            final String createdAt = data.getJSONObject(i).getString("created_at");

                            final ChatMessage message = new ChatMessage(id, messageType, mediaType, mediaContentType, mediaUrl, messageText, translatedMessage, createdAt);
                            ChatActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean exists = false;

                                    // Skips ids the adapter already holds, so overlapping pages or
                                    // a second load of the same page add nothing twice. The check
                                    // runs on the UI thread, where the inserts are made.
                                    for (int j = 0; j < adapter.getItemCount(); j++) {
                                        if (((ChatMessage) adapter.getItem(j)).id == id) {
                                            exists = true;
                                            break;
                                        }
                                    }

                                    if (!exists) {
                                        if (message == null) {
                                            throw new IllegalArgumentException("Cannot add null item to the Recycler adapter");
                                        }

                                        // Insert at the top of the list
                                        adapter.items.add(0, message);
                                        // Announces just the one new top row to the RecyclerView
                                        // instead of rebinding the whole list.
                                        adapter.notifyItemRangeInserted(0, 1);
                                    }
                                }
                            });

                        }

                    }

                    // Queued after the inserts, so the scroll listener can start the next load
                    // only once this page is in the list.
                    ChatActivity.this.runOnUiThread(() -> {
                        ChatActivity.this.refreshLayout.setRefreshing(false);
                        ChatActivity.this.loadingMore = false;
                    });

                } catch (Exception ex) {
                    ChatActivity.this.runOnUiThread(() -> {
                        ChatActivity.this.refreshLayout.setRefreshing(false);
                        ChatActivity.this.loadingMore = false;
                    });

                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Reports the chat as read by posting an empty JSON object and ignores the outcome. Without
     * waiting for the reply, it replaces this chat's entry in AppSession.chats with a new Chat.
     * The new Chat copies the uid, name, verification, picture and country fields and passes 0 as
     * the last argument.
     */
    public final void markMessagesRead() {

        final JSONObject postParams = new JSONObject();

        final String chatUid = this.chat.uid;
        final String url = ApiConfig.getBaseUrl() + "/chats/" + chatUid + "/read-messages";

        final HttpUrl httpUrl = HttpUrl.get(url);

        RequestBody body = RequestBody.create(postParams.toString(), ApiClient.getJsonMediaType());

        final Request.Builder requestBuilder = ApiClient.getInstance().newRequestBuilder(true);
        requestBuilder.url(httpUrl);
        requestBuilder.post(body);
        final Request request = requestBuilder.build();

        final Call call = ApiClient.getInstance().httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Do nothing.
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Do nothing.
            }
        });

        // The shared list is edited in place. Removing and adding at the same index keeps the chat
        // in its position.
        final List<Chat> chats = AppSession.getInstance().chats;
        final String currentChatUid = this.chat.uid;

        // Only the first entry with a matching uid is replaced; with no match the list is left
        // unchanged.
        for (int i = 0; i < chats.size(); i++) {
            if (chats.get(i).uid.equals(currentChatUid)) {
                final Chat chat = chats.get(i);

                final Chat freshChat = new Chat(
                        chat.uid,
                        chat.veiledName,
                        chat.verified,
                        chat.profilePictureUrl,
                        chat.countryCode,
                        chat.countryName,
                        0);

                chats.remove(i);
                chats.add(i, freshChat);

                break;
            }
        }

        AppSession.getInstance().chats = chats;
    }

    /**
     * Posts the trimmed text to the chat's text endpoint. Without waiting for the reply, it
     * appends the text to the list and records it as the chat's last message in FriendCache. Only
     * the status flag of the reply is checked.
     */
    public final void sendTextMessage(final String message) {
        // The message must be non-null. Surrounding whitespace is removed before both the request
        // and the local row are built.
        final String trimmedMessage = message.trim();

        JSONObject postParams = null;

        try {
            postParams = new JSONObject();
            postParams.put("message", trimmedMessage);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        final String chatUid = this.chat.uid;
        final String url = ApiConfig.getBaseUrl() + "/chats/" + chatUid + "/text";

        final HttpUrl httpUrl = HttpUrl.get(url);

        RequestBody body = RequestBody.create(postParams.toString(), ApiClient.getJsonMediaType());

        final Request.Builder requestBuilder = ApiClient.getInstance().newRequestBuilder(true);
        requestBuilder.url(httpUrl);
        requestBuilder.post(body);
        final Request request = requestBuilder.build();

        final Call call = ApiClient.getInstance().httpClient.newCall(request);
        call.enqueue(new Callback() {
            // A failed or refused send is told to the user; the message stays in the list.
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.chat_message_send_error), Toast.LENGTH_LONG).show());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A reply whose JSON status is true ends here. A false status or an unreadable
                    // or non-JSON body drops through to onFailure with a null exception, so the
                    // user sees the same error toast as for a network failure.
                    if (new JSONObject(response.body().string()).getBoolean("status")) {
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                onFailure(call, null);
            }
        });

        // Clearing the timestamp lets the next keystroke send a typing notice at once instead of
        // waiting out the interval.
        this.lastTypingSent = null;

        // Show the sent message right away
        final ChatMessage message2 = new ChatMessage(-1, 0, 0, null, null, trimmedMessage, "", "");
        adapter.add(message2);
        // Scrolls to the new last row so the sent message is in view.
        messagesRecycler.scrollToPosition(messagesRecycler.getAdapter().getItemCount() - 1);

        // The cache gets the trimmed text before the server reply is known.
        final Chat chat = this.chat;

        // Remember the last message
        FriendCache.updateChat(chat.uid, chat.veiledName, chat.verified, chat.countryCode, chat.profilePictureUrl, trimmedMessage, false);
    }

    /**
     * Closes the screen only when the ended chat is this one; events for other chats are ignored.
     */
    public final void onChatEnded(final ChatEndedEvent chatEndedEvent) {
        if (!chatEndedEvent.chatUid.equals(this.chat.uid)) {
            return;
        }

        // Chat ended, close this screen
        finish();
    }

    /**
     * Hands a rejection for this chat to CallRejectedRunnable on the UI thread; rejections for
     * other chats are ignored.
     */
    public final void onCallRejected(final CallRejectedEvent callRejectedEvent) {
        if (!callRejectedEvent.chatUid.equals(this.chat.uid)) {
            return;
        }

        runOnUiThread(new CallRejectedRunnable(this));
    }

    /**
     * A message for another chat only refreshes the badge from AppSession.chats. A message for
     * this chat is reported read at once, since it is on screen, and is built with message type 1.
     * The append, the scroll to it and hiding the typing label happen on the UI thread. The server
     * messageId is kept, so a later history page holding the same id is skipped by the duplicate
     * check in loadOlderMessages.
     */
    public final void onMessageReceived(final MessageReceivedEvent dispatcherCompletedEvent) {
        if (!dispatcherCompletedEvent.chatUid.equals(this.chat.uid)) {

            updateUnreadBadge();

            return;
        }

        // Mark as read
        markMessagesRead();

        final ChatMessage message = new ChatMessage(
                dispatcherCompletedEvent.messageId,
                1,
                dispatcherCompletedEvent.mediaType,
                dispatcherCompletedEvent.mediaContentType,
                dispatcherCompletedEvent.mediaUrl,
                dispatcherCompletedEvent.message,
                dispatcherCompletedEvent.translatedMessage,
                dispatcherCompletedEvent.createdAt);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.add(message);
                messagesRecycler.scrollToPosition(messagesRecycler.getAdapter().getItemCount() - 1);

                // A received message ends the other side's typing, so the label is hidden.
                if (typingLabel.getVisibility() == View.VISIBLE) {
                    typingLabel.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Sums unreadCount over all chats in AppSession.chats except this one. It shows the total on
     * the action bar badge, or hides the badge when the total is 0. For example, other chats at 2,
     * 0 and 3 with this chat at 4 show 5. Both branches post to the UI thread, since event
     * handlers call this method as well as onCreate.
     */
    public final void updateUnreadBadge() {
        int unreadMessages = 0;

        for (int i = 0; i < AppSession.getInstance().chats.size(); i++) {
            if (AppSession.getInstance().chats.get(i).uid.equals(this.chat.uid)) {
                continue;
            }

            unreadMessages += AppSession.getInstance().chats.get(i).unreadCount;
        }

        if (unreadMessages > 0) {
            final int count = unreadMessages;

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final e.a.a.a.b badgeBuilder = new e.a.a.a.b();
                    badgeBuilder.a_5 = 1;
                    badgeBuilder.b = count;

                    final e.a.a.a badge = new e.a.a.a(badgeBuilder);

                    // bringToFront and a Z of 99 lift the badge above the other views in the
                    // custom action bar.
                    unreadBadge.bringToFront();
                    unreadBadge.setZ(99);
                    unreadBadge.setImageDrawable(badge);
                    unreadBadge.setVisibility(View.VISIBLE);
                }
            });
        } else {
            ChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    unreadBadge.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Disposes the subscription if it is still live; after onPause it is normally already
     * disposed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.subscription != null && !this.subscription.isDisposed()) {
            this.subscription.dispose();
        }
    }

    /**
     * Sets up the screen in a fixed order. It reads the chat and fills the action bar, then wires
     * the input, the send, image and call buttons, and the scroll listener. Next it subscribes to
     * events and marks the chat read. Last, it attaches the adapter and layout manager and starts
     * the first history load. The adapter must be attached before loadOlderMessages so its inserts
     * reach a displayed list.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        if (getIntent().getSerializableExtra("chat") == null) {
            finish();
        }

        this.chat = (Chat) getIntent().getSerializableExtra("chat");

        // Without a Chat extra there is nothing to show. Returning before any view is wired means
        // the code below can treat chat as non-null.
        if (this.chat == null) {
            return;
        }

        // Remember the current chat uid
        AppSession.getInstance().currentChatUid = this.chat.uid;

        // Custom action bar with the chat partner's details
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_user_action_bar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // The action bar's views live in the custom view, not in the activity layout, so they are
        // looked up on action_bar_view.
        final View action_bar_view = getSupportActionBar().getCustomView();

        this.loadingView = (ConstraintLayout) findViewById(R.id.loadingView);
        this.closeButton = (ImageView) action_bar_view.findViewById(R.id.imageViewClosePage);
        this.profilePictureView = (CircleImageView) action_bar_view.findViewById(R.id.circleImageViewProfilePicture);
        this.titleLabel = (TextView) action_bar_view.findViewById(R.id.labelTitle);
        this.verifiedImageView = (ImageView) action_bar_view.findViewById(R.id.imageViewVerified);
        this.typingLabel = (TextView) action_bar_view.findViewById(R.id.textViewTyping);
        this.unreadBadge = (ImageView) action_bar_view.findViewById(R.id.unreadBadgeImageView);

        this.titleLabel.setText(this.chat.veiledName);

        if (this.chat.verified) {
            this.verifiedImageView.setVisibility(View.VISIBLE);
        } else {
            this.verifiedImageView.setVisibility(View.GONE);
        }

        // The badge is filled from session data at start, before any event arrives.
        updateUnreadBadge();

        // Picasso is asked to load only a non-empty URL; otherwise the layout's own image stays.
        // The placeholder shows while a download runs.
        if (this.chat.profilePictureUrl != null && this.chat.profilePictureUrl.length() > 0) {
            final RequestCreator requestCreator = Picasso.get().load(this.chat.profilePictureUrl);
            requestCreator.placeholder(R.mipmap.blank_profile_picture);
            requestCreator.into(this.profilePictureView, null);
        }

        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatActivity.this.finish();
            }
        });

        this.refreshLayout = (SwipeRefreshLayout) findViewById(R.id.messagesSwipeRefreshLayout);
        this.messagesRecycler = (RecyclerView) findViewById(R.id.messagesRecyclerView);
        this.messageInput = (EditText) findViewById(R.id.editText);
        this.sendButton = (ImageButton) findViewById(R.id.sendImageButton);
        this.sendImageButton = (ImageButton) findViewById(R.id.sendImageImageButton);
        this.videoCallButton = (ImageButton) findViewById(R.id.videoCallImageButton);

        this.messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Reads the field's whole text, not the changed span. An empty field, as right
                // after a send clears it, sends no typing notice.
                final String message = ChatActivity.this.messageInput.getText().toString();

                if (message.length() <= 0) {
                    return;
                }

                if (ChatActivity.this.chat == null) {
                    return;
                }

                // Send the typing notification at most once per interval
                if (ChatActivity.this.lastTypingSent == null || DateUtils.addUnits(ChatActivity.this.lastTypingSent, 2).before(DateUtils.now())) {
                    // A notice is due when none has been sent or when lastTypingSent plus 2
                    // DateUtils units is before now. The time is stored only after
                    // AuthManager.send returns, so a send that throws is retried on the next
                    // keystroke.
                    try {
                        // Send op_code 2014 (user is typing)
                        final JSONObject wsMessage = new JSONObject();
                        wsMessage.put("op_code", SocketProtocol.OP_TYPING);

                        final JSONObject typingData = new JSONObject();
                        // The payload names the chat by uid under data.
                        typingData.put("uid", ChatActivity.this.chat.uid);
                        wsMessage.put("data", typingData);

                        AuthManager.getInstance().send(wsMessage);

                        ChatActivity.this.lastTypingSent = DateUtils.now();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final String message = ChatActivity.this.messageInput.getText().toString();

                // A field that is empty or only spaces is skipped here; sendTextMessage trims the
                // text itself.
                if (message.trim().length() == 0) {
                    return;
                }

                // Send text message
                sendTextMessage(message);

                // Reset input
                ChatActivity.this.messageInput.setText("");
            }
        });

        // Picking an image starts with the storage permission check; StoragePermissionListener
        // receives this activity and carries the flow on.
        this.sendImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestStoragePermission(ChatActivity.this);
            }
        });

        // Asks for confirmation in a dialog before placing an outgoing call. The shared
        // dialog_message layout gets its title, message and button labels here, and its animation
        // view is hidden.
        this.videoCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final f.a.a.g_2.a builder = new f.a.a.g_2.a(ChatActivity.this);

                builder.c(R.layout.dialog_message, false);
                builder.K = true;
                builder.L = true;

                final f.a.a.g_2 finalDialog = new f.a.a.g_2(builder);

                final TextView titleLabel = (TextView) finalDialog.findViewById(R.id.labelTitle);
                final TextView messageLabel = (TextView) finalDialog.findViewById(R.id.labelMessage);
                final Button cancelButton = (Button) finalDialog.findViewById(R.id.buttonCancel);
                final Button okButton = (Button) finalDialog.findViewById(R.id.buttonOK);
                final ProgressBar okButtonProgressBar = (ProgressBar) finalDialog.findViewById(R.id.progressBarOK);
                final LottieAnimationView lottieView = (LottieAnimationView) finalDialog.findViewById(R.id.lottieView);

                titleLabel.setText(getBaseContext().getString(R.string.video_call_dialog_title));
                messageLabel.setText(getString(R.string.video_call_dialog_message));
                okButton.setText(getBaseContext().getString(R.string.yes));
                cancelButton.setText(getBaseContext().getString(R.string.cancel));

                lottieView.setVisibility(View.GONE);

                // On confirm, the callee is built from this chat, with two fields left empty and
                // the profile picture URL passed twice. It is wrapped in VideoCallData with fixed
                // values for the other fields, and VideoCallActivity is started with type
                // OUTGOING_VIDEO_CALL. The dialog is dismissed after the start is queued.
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ChatActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                final CallUser outgoingUser = new CallUser(
                                    chat.uid,
                                    chat.veiledName,
                                    chat.verified,
                                    "",
                                    chat.countryCode,
                                    "",
                                    chat.profilePictureUrl,
                                    chat.profilePictureUrl);

                                final VideoCallData videoCallData = new VideoCallData(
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
                                        outgoingUser);

                                final Intent intent = new Intent(ChatActivity.this, VideoCallActivity.class);
                                intent.putExtra("type", "OUTGOING_VIDEO_CALL");
                                intent.putExtra("action", "NONE");
                                intent.putExtra("videoCallData", videoCallData);

                                startActivity(intent);
                            }
                        });

                        finalDialog.dismiss();
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finalDialog.dismiss();
                    }
                });

                // The dialog is not shown while the activity is finishing, and a failure to show
                // is only printed, so a closing screen does not crash on it.
                try {
                    if (!ChatActivity.this.isFinishing()) {
                        finalDialog.show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Pull-to-refresh is switched off and its listener does nothing. The layout serves only as
        // the spinner that loadOlderMessages toggles with setRefreshing.
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            }
        });
        this.refreshLayout.setEnabled(false);

        // The adapter gets onMessageClick as its click callback, called with the row position.
        this.adapter = new MessageAdapter(this.getBaseContext(), this::onMessageClick);

        this.messagesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                if (!ChatActivity.this.loadingMore && linearLayoutManager != null) {

                    // Position 0 counts only when the top row is fully visible. With loadingMore
                    // false this starts the next older page, and loadingMore stays set until that
                    // page is in the list, which prevents a burst of requests while scrolling.
                    final int firstVisibleItemPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();

                    // Reached the oldest loaded message, fetch earlier ones
                    if (firstVisibleItemPosition == 0) {
                        loadOlderMessages();
                    }
                }
            }
        });

        // The overlay is hidden once setup is done; it comes back only for image uploads.
        this.loadingView.setVisibility(View.GONE);

        subscribeEvents();

        // Opening the chat reports it read and resets its local entry at once.
        markMessagesRead();

        messagesRecycler.setAdapter(adapter);

        // Vertical, not reversed, and stacked from the end, so a short list sits at the bottom
        // next to the input and appended rows stay near it.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayout.VERTICAL, false);
        layoutManager.setStackFromEnd(true);

        messagesRecycler.setLayoutManager(layoutManager);

        // The first load runs with an empty adapter, so it sends chatMessageId 0.
        loadOlderMessages();
    }

    /**
     * Asks Dexter for WRITE_EXTERNAL_STORAGE and passes the outcome to a StoragePermissionListener
     * built around the given activity.
     */
    public static void requestStoragePermission(final ChatActivity context) {
        Dexter.withContext(context)
                .withPermissions(
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new StoragePermissionListener(context)).check();
    }

    /**
     * Enter sends the field's text as the send button does and returns false; other keys get the
     * default handling. Unlike the button, this check uses the untrimmed length, so only a fully
     * empty field is skipped.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            final String message = this.messageInput.getText().toString();

            if (message.length() == 0) {
                return false;
            }

            // Send text message
            sendTextMessage(message);

            // Reset input
            this.messageInput.setText("");

            return false;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Handles two steps of sending a photo. The gallery result is passed to UCrop for cropping,
     * and the crop result is uploaded as a multipart form and appended once the server returns the
     * new message. A cancelled or empty result at either step shows the select-error toast and
     * stops.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 640 - image picked from the gallery
        if (requestCode == 640) {
            if (resultCode != RESULT_OK || data == null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.chat_image_select_error), Toast.LENGTH_LONG).show();
                return;
            }

            // Show cropping activity
            final Uri selectedImage = data.getData();
            // AppUtils.getFileName resolves a name for the content URI. A null name ends the flow
            // with the same toast.
            String filePath = AppUtils.getFileName(getContentResolver(), selectedImage);

            if (filePath == null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.chat_image_select_error), Toast.LENGTH_LONG).show();
                return;
            }

            // The picked file's bare name is placed directly under the cache dir, so /a/b.jpg
            // becomes <cache>/b.jpg.
            final Uri destinationUri = Uri.fromFile( new File(getCacheDir(), filePath) );
            // Crop options: compression quality 100, white toolbar and active controls,
            // primary-colour status bar.
            final Bundle conf = new Bundle();

            conf.putInt(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 100);
            conf.putInt(UCrop.Options.EXTRA_TOOL_BAR_COLOR, ContextCompat.getColor(ChatActivity.this, R.color.colorWhite));
            conf.putInt(UCrop.Options.EXTRA_STATUS_BAR_COLOR, ContextCompat.getColor(ChatActivity.this, R.color.colorPrimary));
            conf.putInt(UCrop.Options.EXTRA_UCROP_COLOR_CONTROLS_WIDGET_ACTIVE, ContextCompat.getColor(ChatActivity.this, R.color.colorWhite));

            // The crop screen is started through an explicit intent carrying UCrop's input and
            // output URI extras plus the options. Its result returns with UCrop.REQUEST_CROP and
            // is handled in the branch below.
            final Intent intent = new Intent();
            final Bundle extras = new Bundle();
            extras.putParcelable(UCrop.EXTRA_INPUT_URI, selectedImage);
            extras.putParcelable(UCrop.EXTRA_OUTPUT_URI, destinationUri);
            extras.putAll(conf);
            intent.setClass(ChatActivity.this, UCropActivity.class);
            intent.putExtras(extras);

            startActivityForResult(intent, UCrop.REQUEST_CROP);

        } else if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode != RESULT_OK || data == null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.chat_image_select_error), Toast.LENGTH_LONG).show();
                return;
            }

            // The loading overlay covers the screen while the cropped image uploads; a response
            // or a failure hides it again.
            ChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChatActivity.this.loadingView.setVisibility(View.VISIBLE);
                }
            });

            // The cropped file's URI comes from UCrop's output extra. Its path is opened as a
            // plain file, which fits the file URI built for the crop destination.
            final Uri selectedImage = data.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);

            final String chatUid = this.chat.uid;
            final HttpUrl url = HttpUrl.get(ApiConfig.getBaseUrl() + "/chats/" + chatUid + "/media");
            final File file = new File (selectedImage.getPath());
            // The content type is guessed from the file name extension alone; an unknown one is
            // sent as JPEG, the crop's output format.
            final String contentType = URLConnection.guessContentTypeFromName(file.getName());

            // The form has two parts: content, holding the file's name and bytes, and media_type.
            final MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("content", file.getName(), RequestBody.create(file, MediaType.parse(contentType == null ? "image/jpeg" : contentType)));
            builder.addFormDataPart("media_type", "1"); // 1 - Photo

            MultipartBody body = builder.build();

            final Request.Builder customBuilder = ApiClient.getInstance().newRequestBuilder(true);
            customBuilder.url(url);
            customBuilder.post(body);

            Request request = customBuilder.build();

            final Call call = ApiClient.getInstance().httpClient.newCall(request);
            // A network failure is logged and shows the upload error. A reply with status true
            // becomes a ChatMessage built from the same fields loadOlderMessages reads and is
            // appended. Anything else, including a parse error, falls through to showUploadError.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.w(getLogTag(), "ON_FAILURE!!!");
                    Log.w(getLogTag(), e.toString());
                    showUploadError();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        final String json = response.body().string();
                        final JSONObject object = new JSONObject(json);

                        Log.w(getLogTag(), json);

                        if (object.getBoolean("status")) {
                            final JSONObject data = object.getJSONObject("data");
                            final int id = data.getInt("id");
                            final int messageType = data.getInt("message_type");
                            final int mediaType = data.getInt("media_type");

                            String mediaContentType = null;
                            if (!data.isNull("media_content_type"))
                                mediaContentType = data.getString("media_content_type");

                            String mediaUrl = null;
                            if (!data.isNull("media_url"))
                                mediaUrl = data.getString("media_url");

                            final String messageText = data.getString("message");

                            String translatedMessage = null;
                            if (!data.isNull("translated_message"))
                                translatedMessage = data.getString("translated_message");

                            final String createdAt = data.getString("created_at");

                            final ChatMessage message = new ChatMessage(id, messageType, mediaType, mediaContentType, mediaUrl, messageText, translatedMessage, createdAt);

                            ChatActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Appending, scrolling to the new row and hiding the overlay
                                    // happen together on the UI thread.
                                    adapter.add(message);
                                    messagesRecycler.scrollToPosition(messagesRecycler.getAdapter().getItemCount() - 1);

                                    ChatActivity.this.loadingView.setVisibility(View.GONE);
                                }
                            });
                            return;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    showUploadError();
                }
            });

        }
    }

    /** Hides the loading overlay and tells the user that the image was not sent. */
    private void showUploadError() {
        // Posted to the UI thread because both upload callbacks call it from OkHttp's thread.
        runOnUiThread(() -> {
            loadingView.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.chat_image_upload_error), Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Tag used by the Log.w calls in this class.
     */
    public static String getLogTag() {
        return "ChatActivity";
    }
}
