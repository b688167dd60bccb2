/*
 * Runs the random video-match screen. It binds the views and their click listeners, builds or
 * reuses the shared RtcEngine, and handles events from the app event bus through dispatchEvent. A
 * match moves through AppSession.matchState: READY, then SEARCHING in startSearch, MATCH_LOADING
 * in onMatchFound and MATCH_LOADED once ICE connects; endMatch, showMatchError or an engine reset
 * return it to READY, and most handlers check this state and currentMatch before acting. Search
 * and leave requests go to the socket as JSON with an op_code, while chat, reactions and
 * signalling go through the engine on RtcEngine.EXECUTOR. Handlers may run off the main thread, so
 * they post view changes with runOnUiThread.
 */
package com.welbero.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.blongho.country_data.World;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.welbero.android.R;
import com.welbero.android.base.App;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import f.a.a.g_2;

import app.video.chat.ads.InterstitialTracker;
import app.video.chat.adapter.ChatMessageAdapter;
import app.video.chat.adapter.MatchAdapter;
import app.video.chat.adapter.MatchFilterAdapter;
import com.welbero.android.api.ApiClient;
import com.welbero.android.api.ApiRequests;
import app.core.common.billing.BillingManager;
import app.video.chat.config.AdConfig;
import app.video.chat.engine.EngineProvider;
import app.video.chat.event.CameraErrorEvent;
import app.chat.core.event.ChatEndedEvent;
import app.video.chat.event.ChatMessageEvent;
import app.video.chat.event.ChatMessageReceivedEvent;
import app.video.chat.event.ChatReactionEvent;
import app.video.chat.event.ChatStartedEvent;
import app.video.chat.event.EngineEnableEvent;
import app.video.chat.event.EngineRefreshEvent;
import app.video.chat.event.EngineResetEvent;
import app.video.chat.event.FooterCancelPressedEvent;
import app.video.chat.event.FooterNextPressedEvent;
import app.video.chat.event.FriendAcceptedEvent;
import app.video.chat.event.FriendRequestReceivedEvent;
import app.video.chat.event.IceConnectionChangeEvent;
import app.video.chat.event.MatchErrorEvent;
import app.video.chat.event.MatchEvent;
import app.chat.core.event.MessageReceivedEvent;
import app.video.chat.event.PeerDisconnectedEvent;
import app.video.chat.event.PeerEvent;
import com.welbero.android.event.VideoCallData;
import app.video.chat.event.WebSocketStatusEvent;
import app.video.chat.media.MediaListener;
import app.video.chat.model.ChatMessage;
import app.video.chat.model.FriendStatus;
import app.video.chat.model.MatchState;
import app.video.chat.model.WebSocketStatus;
import app.video.chat.push.TokenCompleteListener;
import app.video.chat.rtc.EglContextHolder;
import app.video.chat.rtc.RtcEngine;
import app.video.chat.rtc.capture.FrameCapturer;
import com.welbero.android.session.AppSession;
import app.video.chat.session.MatchPreferences;
import com.welbero.android.auth.AuthManager;
import com.welbero.android.auth.SocketProtocol;
import app.video.chat.ui.AdsInitializationListener;
import app.video.chat.ui.CameraFrameListener;
import app.video.chat.ui.CameraSwapClickListener;
import app.video.chat.ui.ChatCloseClickListener;
import app.video.chat.ui.ChatSendClickListener;
import app.video.chat.ui.EngineRefreshTask;
import app.video.chat.ui.FilterCancelClickListener;
import app.video.chat.ui.FilterOkClickListener;
import app.video.chat.ui.FriendRequestClickListener;
import app.video.chat.ui.FriendsMenuClickListener;
import app.video.chat.ui.FullCameraClickListener;
import app.video.chat.ui.GenderFilterClickListener;
import app.video.chat.ui.InterstitialContentCallback;
import app.video.chat.ui.MatchButtonClickListener;
import app.video.chat.ui.MatchCancelClickListener;
import app.video.chat.ui.MatchChatClickListener;
import app.video.chat.ui.MatchConnectedTask;
import app.video.chat.ui.MatchLoadingTask;
import app.video.chat.ui.MatchNextClickListener;
import app.video.chat.ui.MatchPreferencesClickListener;
import app.video.chat.ui.MessagesMenuClickListener;
import app.video.chat.ui.MicSwitchClickListener;
import app.video.chat.ui.PeerDisconnectedTask;
import app.video.chat.ui.ProfileMenuClickListener;
import app.video.chat.ui.RefreshChatTask;
import app.video.chat.ui.RegionFilterClickListener;
import app.video.chat.ui.ReportCallback;
import app.video.chat.ui.ReportClickListener;
import app.video.chat.ui.ResetMatchPanelTask;
import app.video.chat.ui.ReviewCompleteListener;
import app.video.chat.ui.ReviewFailureListener;
import app.video.chat.ui.ReviewSuccessListener;
import app.video.chat.ui.SearchMenuClickListener;
import app.video.chat.ui.SearchingStateTask;
import app.video.chat.ui.UpdateMatchPanelTask;
import app.video.chat.util.TimeUtils;

import io.reactivex.disposables.Disposable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

/**
 * Most state is kept in public fields, and the static helpers near the end take the activity as an
 * argument, so listener and task objects built with this activity can reach both.
 */
public class CameraActivity extends AppCompatActivity {

    private static final String TAG = CameraActivity.class.getSimpleName();
    public MatchAdapter matchAdapter;
    public MatchFilterAdapter filterAdapter;
    public ChatMessageAdapter chatMessageAdapter;
    /**
     * The single live event-bus subscription. subscribeEvents replaces it, onDestroy and
     * disposeSubscription end it, and onResume subscribes again when it is null or already
     * disposed.
     */
    public Disposable disposable;
    /**
     * The loaded interstitial, or null when no ad has arrived or the last load failed. startSearch
     * shows an ad only while this is non-null, so a failed load means searches start without one.
     */
    public InterstitialAd interstitialAd;
    /**
     * Holds the search-sending callback while an interstitial is on screen. When an ad is due,
     * startSearch stores the send here instead of running it.
     */
    public Runnable pendingAdAction;
    /**
     * Set by onIncomingVideoCall when a call arrives during a search or a match. onNextPressed
     * runs it once the screen is back to READY without an automatic search, and the posted action
     * clears this field after starting the call screen.
     */
    public Runnable pendingVideoCallAction;
    /**
     * Created in onCreate only when AdConfig.frameListenerEnabled is set. Otherwise the engine
     * receives null for it when it is first built.
     */
    public MediaListener mediaListener;

    /**
     * Becomes true once a search message has been sent, and onNextPressed then starts the next
     * search by itself. A match error, a socket drop while searching and an incoming call each
     * clear it, so next only returns to idle after those.
     */
    public boolean searchRequested = false;

    /**
     * A default only: onCreate overwrites it with the session's matchCount.
     */
    public int matchCount = 3;

    public boolean hasPendingRequest = false;

    // Cooldown
    public boolean matchButtonIdle = true;
    /**
     * When cooldownEnabled is set, pressing next disables the match button for cooldownSeconds,
     * and matchButtonIdle is false while that countdown runs. onCreate copies both values from
     * AppSession, so 5 and false are only fallbacks.
     */
    public boolean cooldownEnabled = false;
    public int cooldownSeconds = 5;
    /**
     * Counts countdown ticks of one second each. resetToReadyState sets it back to 0 whenever a
     * new countdown starts.
     */
    public int countdownElapsed = 0;
    /**
     * At most one countdown runs, because resetToReadyState cancels the old timer before it
     * schedules a new one.
     */
    public Timer countdownTimer = null;

    /**
     * endMatch zeroes this count and cancels searchTimer on every call, including in the NOT_READY
     * case.
     */
    public int searchTickCount = 0;
    public Timer searchTimer = null;

    /**
     * The match being loaded or shown. onMatchFound sets it, and endMatch and showMatchError clear
     * it. Chat, peer, friend and ICE handlers drop their event while it is null.
     */
    public MatchEvent currentMatch = null;
    /**
     * When above 0, the next search message asks the server for this user id. startSearch resets
     * it to 0 only after the message is sent without error.
     */
    public int targetedUserId = 0;

    public LinearLayout menuContainer;

    public ImageView unreadBadgeImageView;
    public ImageView friendBadgeImageView;

    /**
     * Both renderers are initialised in onCreate with the shared EGL context and handed to the
     * engine on creation and again on every resume.
     */
    public SurfaceViewRenderer fullCameraRenderer;
    public SurfaceViewRenderer smallCameraRenderer;

    public ListView matchMessagesListView;
    public ConstraintLayout matchLoadingLayout;
    public ConstraintLayout matchButtonsLayout;
    public Button matchButton;
    public FloatingActionButton matchPreferencesButton;

    public ConstraintLayout searchMenuLayout;
    public ConstraintLayout profileMenuLayout;
    public ConstraintLayout messagesMenuLayout;
    public ConstraintLayout friendsMenuLayout;

    public ConstraintLayout matchActionsLayout;
    public FloatingActionButton matchCancelButton;
    public Button matchNextButton;
    public FloatingActionButton matchChatButton;

    public ConstraintLayout matchChatLayout;
    public FloatingActionButton matchChatSendButton;
    public FloatingActionButton matchChatCloseButton;
    public EditText messageEditText;

    public ImageButton reportButton;
    public FloatingActionButton micSwitchButton;
    public FloatingActionButton cameraSwapButton;
    public FloatingActionButton friendRequestButton;

    public CircleImageView profilePictureImageView;

    public ConstraintLayout matchPeerProfileLayout;
    public TextView peerVeiledNameTextView;
    public ImageView peerVerifiedImageView;
    public ImageView peerCountryFlagImageView;
    public CircleImageView peerProfileImageView;
    public TextView countryNameTextView;

    public AdView bannerAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // Any call data parked in the session is dropped when the screen is created. onResume does
        // the same each time the screen returns.
        AppSession.getInstance().pendingCallData = null;

        // The screen stays awake during chats, and FLAG_SECURE keeps the window's content out of
        // screenshots and screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        fullCameraRenderer = findViewById(R.id.fullCameraView);
        smallCameraRenderer = findViewById(R.id.smallCameraView);
        menuContainer = findViewById(R.id.layoutMenuContainer);

        matchLoadingLayout = findViewById(R.id.layoutMatchLoading);
        matchButton = findViewById(R.id.buttonMatch);
        matchPreferencesButton = findViewById(R.id.buttonMatchPreferences);
        micSwitchButton = findViewById(R.id.buttonMicSwitch);
        cameraSwapButton = findViewById(R.id.buttonCameraSwap);
        reportButton = findViewById(R.id.buttonReport);
        friendRequestButton = findViewById(R.id.buttonFriendRequest);
        matchMessagesListView = findViewById(R.id.listViewMatchMessages);
        unreadBadgeImageView = findViewById(R.id.unreadBadgeImageView);
        friendBadgeImageView = findViewById(R.id.friendBadgeImageView);

        matchActionsLayout = findViewById(R.id.layoutMatchActions);
        matchCancelButton = findViewById(R.id.buttonMatchCancel);
        matchNextButton = findViewById(R.id.buttonMatchNext);
        matchChatButton = findViewById(R.id.buttonMatchChat);

        matchChatLayout = findViewById(R.id.layoutMatchChat);
        matchChatSendButton = findViewById(R.id.buttonMatchChatSend);
        matchChatCloseButton = findViewById(R.id.buttonMatchChatClose);
        messageEditText = findViewById(R.id.editTextMessage);

        friendsMenuLayout = findViewById(R.id.layoutFriendsMenu);
        searchMenuLayout = findViewById(R.id.layoutSearchMenu);
        messagesMenuLayout = findViewById(R.id.layoutMessagesMenu);
        profileMenuLayout = findViewById(R.id.layoutProfileMenu);
        profilePictureImageView = findViewById(R.id.profilePictureImageView);

        matchButtonsLayout = findViewById(R.id.layoutMatchButtons);
        matchPeerProfileLayout = findViewById(R.id.layoutMatchPeerProfile);
        peerVeiledNameTextView = findViewById(R.id.textViewPeerProfileVeiledName);
        peerVerifiedImageView = findViewById(R.id.imageViewPeerProfileVerified);
        peerCountryFlagImageView = findViewById(R.id.flagViewPeerProfileCountry);
        peerProfileImageView = findViewById(R.id.circleImageViewPeerProfile);
        countryNameTextView = findViewById(R.id.textViewCountryName);
        bannerAdView = findViewById(R.id.adView);

        World.init(getApplicationContext());

        // Fetch the messaging token
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TokenCompleteListener());

        // Initialize the mobile ads SDK
        MobileAds.initialize(this, new AdsInitializationListener(this));

        // The first interstitial is requested early, so one may be ready by the first search. A
        // failed load leaves interstitialAd null and searches then run without an ad.
        loadInterstitialAd();
        // The bus is subscribed before the socket connects, so status events raised after
        // connect() reach dispatchEvent.
        subscribeEvents();

        AuthManager.getInstance().connect();
        BillingManager.initialize(this);

        // These session values replace the field defaults. They are read once here, so session
        // changes made later do not reach this instance.
        matchCount = AppSession.getInstance().matchCount;
        cooldownSeconds = AppSession.getInstance().cooldownSeconds;
        cooldownEnabled = AppSession.getInstance().cooldownEnabled;

        // A picture is fetched only for a non-null, non-empty URL. The placeholder shows while it
        // loads, and with no URL the view keeps what the layout gives it.
        if(AppSession.getInstance().profilePictureUrl != null && !AppSession.getInstance().profilePictureUrl.equals("")) {
            Picasso.get().load(AppSession.getInstance().profilePictureUrl)
                    .placeholder(R.mipmap.blank_profile_picture)
                    .into(profilePictureImageView, null);
        }

        // Each click handler is a separate class built with this activity, so it can reach the
        // public fields and methods.
        matchPreferencesButton.setOnClickListener(new MatchPreferencesClickListener(this));

        searchMenuLayout.setOnClickListener(new SearchMenuClickListener(this));

        profileMenuLayout.setOnClickListener(new ProfileMenuClickListener(this));

        messagesMenuLayout.setOnClickListener(new MessagesMenuClickListener(this));

        friendsMenuLayout.setOnClickListener(new FriendsMenuClickListener(this));

        matchButton.setOnClickListener(new MatchButtonClickListener(this));

        reportButton.setOnClickListener(new ReportClickListener(this));

        friendRequestButton.setOnClickListener(new FriendRequestClickListener(this));

        micSwitchButton.setOnClickListener(new MicSwitchClickListener(this));

        cameraSwapButton.setOnClickListener(new CameraSwapClickListener(this));

        matchCancelButton.setOnClickListener(new MatchCancelClickListener(this));

        matchNextButton.setOnClickListener(new MatchNextClickListener(this));

        matchChatButton.setOnClickListener(new MatchChatClickListener(this));

        matchChatCloseButton.setOnClickListener(new ChatCloseClickListener(this));

        matchChatSendButton.setOnClickListener(new ChatSendClickListener(this));

        fullCameraRenderer.setOnClickListener(new FullCameraClickListener(this));

        // The chat adapter must exist before hideLastMatch or onChatMessageReceived run, because
        // both use it directly. The list's divider is removed.
        chatMessageAdapter = new ChatMessageAdapter(this);
        matchMessagesListView.setAdapter(chatMessageAdapter);
        matchMessagesListView.setDivider(null);

        // Each renderer is initialised with the shared EGL context before the engine can draw into
        // it, and hardware scaling is turned on for both.
        fullCameraRenderer.init(EglContextHolder.getEglContext(), null);
        fullCameraRenderer.setEnableHardwareScaler(true);
        smallCameraRenderer.init(EglContextHolder.getEglContext(), null);
        smallCameraRenderer.setEnableHardwareScaler(true);

        if(AdConfig.getInstance().frameListenerEnabled) {
            mediaListener = new CameraFrameListener(this);
        }

        updateFriendBadge();
        updateUnreadBadge();

        // The engine is held in EngineProvider and outlives this activity, so it is built only
        // once. A recreated activity finds it already there and goes to the reuse branch below.
        if(EngineProvider.getInstance().engine == null) {
            EngineProvider.getInstance().engine = new RtcEngine(
                    getBaseContext(), mediaListener, AdConfig.getInstance().engineMode);
        }

        // These checks run before the engine branch, so a socket that has already failed shows its
        // dialog even on a first launch. A reused engine shows it once, in its own branch below.
        boolean freshEngine = EngineProvider.getInstance().engine.initialized == false;
        if(freshEngine && AuthManager.getInstance().getStatus() == WebSocketStatus.ERROR_ALREADY_CONNECTED) {
            Log.w(TAG, "Engine is initialized but websocket error already connected.");
            showAlreadyConnectedError();
        } else if(freshEngine && AuthManager.getInstance().getStatus() == WebSocketStatus.ERROR_AUTH) {
            Log.w(TAG, "Engine is initialized but websocket error auth.");
            showAuthError();
        }

        // For an engine not yet initialised, the renderers are attached, then the capturer is
        // created, then the local tracks, in that order. The peer connection factory is built on
        // RtcEngine.EXECUTOR only when it does not exist yet.
        if(EngineProvider.getInstance().engine.initialized == false) {
            Log.w(TAG, "Engine is not initialized");
            EngineProvider.getInstance().engine.setRenderers(fullCameraRenderer, smallCameraRenderer);
            EngineProvider.getInstance().engine.createCapturer();
            EngineProvider.getInstance().engine.createLocalTracks();
            // The engine is copied to a local so the lambda keeps the instance that was current at
            // this point.
            RtcEngine engine = EngineProvider.getInstance().engine;
            if(engine.peerConnectionFactory == null) {
                RtcEngine.EXECUTOR.execute(() -> engine.createFactory());
            }
        } else {
            Log.w(TAG, "Engine is initialized. Websocket status: " + AuthManager.getInstance().getStatus());

            // A reused engine with a connected socket goes straight to the idle screen and marks
            // the session READY. A disconnected socket or any other status leaves the screen as it
            // is.
            if(AuthManager.getInstance().getStatus() == WebSocketStatus.CONNECTED) {
                Log.w(TAG, "Engine is initialized and websocket connected.");
                resetToReadyState(false);
                AppSession.getInstance().matchState = MatchState.READY;
            } else if(AuthManager.getInstance().getStatus() == WebSocketStatus.ERROR_ALREADY_CONNECTED) {
                Log.w(TAG, "Engine is initialized but websocket error already connected.");
                showAlreadyConnectedError();
            } else if(AuthManager.getInstance().getStatus() == WebSocketStatus.ERROR_AUTH) {
                Log.w(TAG, "Engine is initialized but websocket error auth.");
                showAuthError();
            }
        }

        // Runs on the UI thread and leaves the match button enabled and idle, whichever branch ran
        // above.
        resetMatchButton();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the activity's default back handling does not run here.
        BackPressHandler.handle();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a signed-in user, the socket is closed, MainActivity is started and this
        // activity is finished. The return skips all renderer and badge work for a screen that is
        // closing.
        if(AppSession.getInstance().currentUser == null) {
            AuthManager.getInstance().disconnect();
            startActivity(new Intent(CameraActivity.this, MainActivity.class));
            finish();
            return;
        }

        // The renderers are attached again because this instance may differ from the one the
        // engine last drew into, and capture resumes after onPause stopped it.
        if(EngineProvider.getInstance().engine != null) {
            EngineProvider.getInstance().engine.setRenderers(fullCameraRenderer, smallCameraRenderer);
            EngineProvider.getInstance().engine.resumeCapture();

            // READY and SEARCHING show the local camera, and the two match states show the remote
            // video. NOT_READY and the two call states leave the display unchanged.
            if (AppSession.getInstance().matchState == MatchState.READY) {
                EngineProvider.getInstance().engine.showLocalVideo();
            } else if (AppSession.getInstance().matchState == MatchState.SEARCHING) {
                EngineProvider.getInstance().engine.showLocalVideo();
            } else if (AppSession.getInstance().matchState == MatchState.MATCH_LOADING) {
                EngineProvider.getInstance().engine.showRemoteVideo();
            } else if (AppSession.getInstance().matchState == MatchState.MATCH_LOADED) {
                EngineProvider.getInstance().engine.showRemoteVideo();
            }
        }

        if(AppSession.getInstance().profilePictureUrl != null && !AppSession.getInstance().profilePictureUrl.equals("")) {
            Picasso.get().load(AppSession.getInstance().profilePictureUrl)
                    .placeholder(R.mipmap.blank_profile_picture)
                    .into(profilePictureImageView, null);
        }

        // A new subscription is made only when none exists or the old one has ended, for example
        // after onDestroy or after an error ended it, so events are not delivered twice.
        if(disposable == null || disposable.isDisposed()) {
            subscribeEvents();
        }

        updateFriendBadge();
        updateUnreadBadge();

        AppSession.getInstance().pendingCallData = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Nothing is added to the bundle. State that must survive recreation is kept in AppSession
        // and EngineProvider instead.
        Log.w(TAG, "onSaveInstanceState");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only capture stops here. The engine and any peer connection are kept, and onResume
        // restarts capture. stopCapture declares InterruptedException, and any exception from it
        // is printed and ignored.
        if(EngineProvider.getInstance().engine != null) {
            VideoCapturer videoCapturer = EngineProvider.getInstance().engine.videoCapturer;
            if(videoCapturer != null) {
                try {
                    videoCapturer.stopCapture();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the bus subscription ends here. The shared engine is not released, so a later
        // CameraActivity reuses it.
        if(disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * This method and the two after it post their task to the UI thread, so event handlers on any
     * thread may call them.
     */
    public final void updateMatchPanel() {
        runOnUiThread(new UpdateMatchPanelTask(this));
    }

    public final void resetMatchPanel() {
        runOnUiThread(new ResetMatchPanelTask(this));
    }

    public final void refreshChatView() {
        runOnUiThread(new RefreshChatTask(this));
    }

    public void hideKeyboard() {
        try {
            View currentFocus = getCurrentFocus();

            // With no focused view there is no window token to hide the keyboard from, so the
            // method returns early. Any exception from the input service is printed and ignored.
            if(currentFocus == null) {
                return;
            }

            InputMethodManager inputMethodManager = (InputMethodManager)
                    getSystemService(Activity.INPUT_METHOD_SERVICE);

            inputMethodManager.hideSoftInputFromWindow(
                    currentFocus.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void subscribeEvents() {
        // The previous subscription is disposed first, so two subscriptions never both deliver the
        // same event.
        if(disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

        // No scheduler is set, so dispatchEvent runs on whatever thread emits. An error is printed
        // and ends this subscription, and onResume then sees it as disposed.
        disposable = App.getInstance().getEventBus()
                .subject
                .subscribe(
                        this::dispatchEvent,
                        Throwable::printStackTrace
                );
    }

    public final void loadInterstitialAd() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        AdRequest adRequest = adRequestBuilder.build();

        // The load is asynchronous. Until one of the callbacks runs, interstitialAd keeps whatever
        // value it had before.
        InterstitialAd.load(
                this,
                getResources().getString(R.string.admob_interstitial_1_unit_id),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // The content callback is attached as soon as the ad arrives, so it is in
                        // place before startSearch can show the ad.
                        interstitialAd = ad;
                        ad.setFullScreenContentCallback(new InterstitialContentCallback(CameraActivity.this));
                    }
                }
        );
    }

    public void dispatchEvent(Object event) {
        // The first matching instanceof wins, so PeerDisconnectedEvent is tested before PeerEvent,
        // and an object fitting neither branch is ignored. Each handler runs on the thread that
        // emitted the event.
        if(event instanceof WebSocketStatusEvent) {
            WebSocketStatusEvent webSocketStatusEvent = (WebSocketStatusEvent) event;
            onWebSocketStatus(webSocketStatusEvent);
        } else if(event instanceof MatchEvent) {
            MatchEvent matchEvent = (MatchEvent) event;
            onMatchFound(matchEvent);
        } else if(event instanceof MatchErrorEvent) {
            MatchErrorEvent matchErrorEvent = (MatchErrorEvent) event;
            showMatchError(matchErrorEvent);
        } else if(event instanceof PeerDisconnectedEvent) {
            showPeerDisconnected();
        } else if(event instanceof PeerEvent) {
            PeerEvent peerEvent = (PeerEvent) event;
            onPeerEvent(peerEvent);
        } else if(event instanceof ChatMessageEvent) {
            ChatMessageEvent chatMessageEvent = (ChatMessageEvent) event;
            sendChatMessage(chatMessageEvent);
        } else if(event instanceof ChatReactionEvent) {
            ChatReactionEvent chatReactionEvent = (ChatReactionEvent) event;
            sendMatchReaction(chatReactionEvent);
        } else if(event instanceof EngineEnableEvent) {
            EngineProvider.getInstance().engine.setEnabled(true);
        } else if(event instanceof EngineResetEvent) {
            // A reset closes the peer connection and resets media before the idle screen is posted
            // and the session is marked READY.
            EngineProvider.getInstance().engine.closeConnection();
            EngineProvider.getInstance().engine.resetMedia();
            resetToReadyState(false);
            AppSession.getInstance().matchState = MatchState.READY;
        } else if(event instanceof CameraErrorEvent) {
            showCameraError();
        } else if(event instanceof EngineRefreshEvent) {
            refreshEngineState();
        } else if(event instanceof IceConnectionChangeEvent) {
            IceConnectionChangeEvent iceConnectionChangeEvent = (IceConnectionChangeEvent) event;
            onIceConnectionChange(iceConnectionChangeEvent);
        } else if(event instanceof FooterNextPressedEvent) {
            onNextPressed();
        } else if(event instanceof FooterCancelPressedEvent) {
            cancelCurrentMatch();
        } else if(event instanceof ChatMessageReceivedEvent) {
            ChatMessageReceivedEvent chatMessageReceivedEvent = (ChatMessageReceivedEvent) event;
            onChatMessageReceived(chatMessageReceivedEvent);
        } else if(event instanceof FriendRequestReceivedEvent) {
            FriendRequestReceivedEvent friendRequestReceivedEvent = (FriendRequestReceivedEvent) event;
            onFriendRequestReceived(friendRequestReceivedEvent);
        } else if(event instanceof FriendAcceptedEvent) {
            FriendAcceptedEvent friendAcceptedEvent = (FriendAcceptedEvent) event;
            onFriendAccepted(friendAcceptedEvent);
        } else if(event instanceof VideoCallData) {
            VideoCallData videoCallData = (VideoCallData) event;
            onIncomingVideoCall(videoCallData);
        } else if(event instanceof MessageReceivedEvent) {
            // MessageReceivedEvent resets the match panel, ChatEndedEvent updates it and
            // ChatStartedEvent refreshes the chat view. Each of these posts a task to the UI
            // thread.
            resetMatchPanel();
        } else if(event instanceof ChatEndedEvent) {
            updateMatchPanel();
        } else if(event instanceof ChatStartedEvent) {
            refreshChatView();
        }
    }

    public final void onMatchFound(MatchEvent event) {
        // Only a searching session accepts a match, so a late or repeated MatchEvent after loading
        // has started is dropped.
        if(AppSession.getInstance().matchState != MatchState.SEARCHING) {
            return;
        }

        // The state changes before the engine is prepared, so a second MatchEvent arriving while
        // this one is handled is already rejected by the check above.
        AppSession.getInstance().matchState = MatchState.MATCH_LOADING;
        currentMatch = event;
        EngineProvider.getInstance().engine.prepareMatch(currentMatch.connectionInfo);

        try {
            // The snapshot path casts the capturer to FrameCapturer. The catch also covers a
            // capturer of another type, and in either case the match goes on.
            if (AdConfig.getInstance().matchStatsEnabled && EngineProvider.getInstance().engine.videoCapturer != null) {
                uploadMatchSnapshot(
                    currentMatch.uid,
                    ((FrameCapturer) EngineProvider.getInstance().engine.videoCapturer).getLastFrame()
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        RtcEngine engine = EngineProvider.getInstance().engine;
        // The loading panel appears only when the engine reports the peer connection as created.
        // Then only the initiator side creates the offer, and the other side sends nothing here.
        if(engine.createPeerConnection(currentMatch.iceServers, currentMatch.videoEnabled, currentMatch.videoBitrate, currentMatch.audioEnabled)) {
            runOnUiThread(new MatchLoadingTask(this));

            if(currentMatch.initiator) {
                EngineProvider.getInstance().engine.createOffer();
            }
        }
    }

    public final void showMatchError(MatchErrorEvent event) {
        // The search flag, the match and the state are reset whatever the code is. A code with no
        // dialog below still returns the screen to idle.
        searchRequested = false;

        currentMatch = null;
        AppSession.getInstance().matchState = MatchState.READY;
        resetToReadyState(false);

        int code = event.code;
        // Each known error code builds its own dialog on the UI thread. A code not listed here
        // shows nothing beyond the reset above.
        if (code == SocketProtocol.MATCH_ERROR_REGION) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    g_2.a builder = new g_2.a(CameraActivity.this);
                    builder.c(R.layout.dialog_message, false);
                    builder.K = true;
                    builder.L = true;
                    g_2 dialog = new g_2(builder);

                    TextView tvTitle = dialog.findViewById(R.id.labelTitle);
                    TextView tvBody = dialog.findViewById(R.id.labelMessage);
                    Button btnCancel = dialog.findViewById(R.id.buttonCancel);
                    Button btnOK = dialog.findViewById(R.id.buttonOK);
                    LottieAnimationView lottieView = dialog.findViewById(R.id.lottieView);

                    tvTitle.setText(getBaseContext().getString(R.string.match_error_region_preferences_title));
                    // The message is parsed as HTML, so markup in the string resource shows
                    // formatted.
                    tvBody.setText(Html.fromHtml(getBaseContext().getString(R.string.match_error_region_preferences_message)));
                    btnOK.setText(getBaseContext().getString(R.string.ok));

                    lottieView.setVisibility(View.GONE);

                    // Only the OK button stays visible, and it just dismisses the dialog.
                    btnCancel.setVisibility(View.GONE);
                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    // The dialog is not shown on a finishing activity, and any exception thrown by
                    // show is printed instead of crashing the screen.
                    try {
                        if(!isFinishing()) {
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (code == SocketProtocol.MATCH_ERROR_GENDER) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    g_2.a builder = new g_2.a(CameraActivity.this);
                    builder.c(R.layout.dialog_message, false);
                    builder.K = true;
                    builder.L = true;
                    g_2 dialog = new g_2(builder);

                    TextView tvTitle = dialog.findViewById(R.id.labelTitle);
                    TextView tvBody = dialog.findViewById(R.id.labelMessage);
                    Button btnCancel = dialog.findViewById(R.id.buttonCancel);
                    Button btnOK = dialog.findViewById(R.id.buttonOK);
                    LottieAnimationView lottieView = dialog.findViewById(R.id.lottieView);

                    tvTitle.setText(getBaseContext().getString(R.string.match_error_gender_preferences_title));
                    tvBody.setText(Html.fromHtml(getBaseContext().getString(R.string.match_error_gender_preferences_message)));
                    btnOK.setText(getBaseContext().getString(R.string.ok));

                    lottieView.setVisibility(View.GONE);

                    btnCancel.setVisibility(View.GONE);
                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    try {
                        if(!isFinishing()) {
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (code == SocketProtocol.MATCH_ERROR_SYSTEM) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    g_2.a builder = new g_2.a(CameraActivity.this);
                    builder.c(R.layout.dialog_message, false);
                    builder.K = true;
                    builder.L = true;
                    g_2 dialog = new g_2(builder);

                    TextView tvTitle = dialog.findViewById(R.id.labelTitle);
                    TextView tvBody = dialog.findViewById(R.id.labelMessage);
                    Button btnCancel = dialog.findViewById(R.id.buttonCancel);
                    Button btnOK = dialog.findViewById(R.id.buttonOK);
                    LottieAnimationView lottieView = dialog.findViewById(R.id.lottieView);

                    tvTitle.setText(getBaseContext().getString(R.string.match_error_system_title));
                    tvBody.setText(Html.fromHtml(getBaseContext().getString(R.string.match_error_system_message)));
                    btnOK.setText(getBaseContext().getString(R.string.ok));

                    lottieView.setVisibility(View.GONE);

                    btnCancel.setVisibility(View.GONE);
                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    try {
                        if(!isFinishing()) {
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (code == SocketProtocol.MATCH_ERROR_INSUFFICIENT_DIAMONDS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    g_2.a builder = new g_2.a(CameraActivity.this);
                    builder.c(R.layout.dialog_message, false);
                    builder.K = true;
                    builder.L = true;
                    g_2 dialog = new g_2(builder);

                    TextView tvTitle = dialog.findViewById(R.id.labelTitle);
                    TextView tvBody = dialog.findViewById(R.id.labelMessage);
                    Button btnCancel = dialog.findViewById(R.id.buttonCancel);
                    Button btnOK = dialog.findViewById(R.id.buttonOK);

                    tvTitle.setText(getBaseContext().getString(R.string.match_error_insufficient_diamond_title));
                    tvBody.setText(Html.fromHtml(getBaseContext().getString(R.string.match_error_insufficient_diamond_message)));
                    btnOK.setText(getBaseContext().getString(R.string.gender_preferences_diamond_purchase_button));
                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Close the dialog
                            dialog.dismiss();

                            // Open shop activity
                            Intent shopActivityIntent = new Intent(CameraActivity.this, ShopActivity.class);
                            startActivity(shopActivityIntent);
                        }
                    });

                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Close the dialog
                            dialog.dismiss();
                        }
                    });

                    try {
                        if(!isFinishing()) {
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (code == SocketProtocol.MATCH_ERROR_NOT_FOUND) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    g_2.a builder = new g_2.a(CameraActivity.this);
                    builder.c(R.layout.dialog_message, false);
                    builder.K = true;
                    builder.L = true;
                    g_2 dialog = new g_2(builder);

                    TextView tvTitle = dialog.findViewById(R.id.labelTitle);
                    TextView tvBody = dialog.findViewById(R.id.labelMessage);
                    Button btnCancel = dialog.findViewById(R.id.buttonCancel);
                    Button btnOK = dialog.findViewById(R.id.buttonOK);
                    LottieAnimationView lottieView = dialog.findViewById(R.id.lottieView);

                    tvTitle.setText(getBaseContext().getString(R.string.match_error_not_found_title));
                    tvBody.setText(Html.fromHtml(getBaseContext().getString(R.string.match_error_not_found_message)));
                    btnOK.setText(getBaseContext().getString(R.string.ok));

                    lottieView.setVisibility(View.GONE);

                    btnCancel.setVisibility(View.GONE);
                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    try {
                        if(!isFinishing()) {
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (code == SocketProtocol.MATCH_ERROR_RESTRICTED) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both strings start empty. The reason is read first, so a missing end_date
                    // still shows the reason, while a missing reason also leaves the date empty
                    // because the throw skips the second read.
                    String endDate = "";
                    String message = "";

                    try {
                        message = event.data.getString("reason");

                        endDate = TimeUtils.formatDate(event.data.getString("end_date"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    g_2.a builder = new g_2.a(CameraActivity.this);
                    builder.c(R.layout.dialog_restriction, false);
                    builder.K = true;
                    builder.L = true;
                    g_2 dialog = new g_2(builder);

                    TextView tvMessage2 = dialog.findViewById(R.id.labelMessage2);
                    TextView tvMessage4 = dialog.findViewById(R.id.labelMessage4);
                    Button btnCancel = dialog.findViewById(R.id.buttonCancel);
                    Button btnOK = dialog.findViewById(R.id.buttonOK);

                    // The reason NUDITY is replaced by a localized text, and any other reason is
                    // shown as the server sent it.
                    if(message.equals("NUDITY")) {
                        tvMessage2.setText(getString(R.string.user_restriction_nudity));
                    } else {
                        tvMessage2.setText(message);
                    }

                    tvMessage4.setText(endDate);

                    // Here OK only dismisses, and Cancel is the button that opens the feedback
                    // screen tagged USER_RESTRICTION.
                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Close the dialog
                            dialog.dismiss();
                        }
                    });

                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Close the dialog
                            dialog.dismiss();

                            // Open feedback screen
                            Intent feedbackIntent = new Intent(
                                    CameraActivity.this,
                                    FeedbackActivity.class
                            );
                            feedbackIntent.putExtra("feedbackType", "USER_RESTRICTION");
                            startActivity(feedbackIntent);
                        }
                    });

                    try {
                        if(!isFinishing()) {
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public final void showPeerDisconnected() {
        // Without a current match nothing is shown, so a disconnect notice arriving after the
        // match ended is ignored.
        if(currentMatch == null) {
            return;
        }

        runOnUiThread(new PeerDisconnectedTask(this));
    }

    public final void onNextPressed() {
        // Next acts only from READY, and a press in any other state is ignored.
        if(AppSession.getInstance().matchState != MatchState.READY) {
            return;
        }

        // If a search was sent before and the socket is up, next starts another search at once,
        // clearing the last remote frame first.
        if(searchRequested && AuthManager.getInstance().getStatus() == WebSocketStatus.CONNECTED) {
            fullCameraRenderer.clearImage();
            startSearch();
        } else {
            // Otherwise the idle screen is posted with the cooldown (didPressNext is true), and
            // then a deferred incoming call, if there is one, is opened.
            resetToReadyState(true);

            if(pendingVideoCallAction != null) {
                pendingVideoCallAction.run();
            }
        }
    }

    public final void cancelCurrentMatch() {
        // Nothing is sent when no match exists, so a second cancel is harmless.
        if(currentMatch == null) {
            return;
        }

        fullCameraRenderer.clearImage();

        // The server is told to leave this match uid. A failure building or sending the message is
        // only printed, and endMatch still runs.
        try {
            JSONObject wsMessage = new JSONObject();
            wsMessage.put("op_code", SocketProtocol.OP_LEAVE);

            JSONObject wsData = new JSONObject();
            wsData.put("uid", currentMatch.uid);

            wsMessage.put("data", wsData);

            AuthManager.getInstance().send(wsMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        endMatch();
    }

    /**
     * Shares its monitor with onIceConnectionChange, so an ICE failure and a cancel cannot run
     * these two methods at the same time.
     */
    public final synchronized void endMatch() {
        // The state and the uid are read before anything is cleared, because the NOT_READY check
        // and the snapshot below need the old values.
        MatchState state = AppSession.getInstance().matchState;

        String uid = "";
        if(currentMatch != null) {
            uid = currentMatch.uid;
        }

        // Search timing is reset even in NOT_READY. Only after that does NOT_READY return, leaving
        // currentMatch, the state and the engine untouched.
        searchTickCount = 0;

        if(searchTimer != null) {
            searchTimer.cancel();
        }

        if(state == MatchState.NOT_READY) {
            return;
        }

        currentMatch = null;

        AppSession.getInstance().matchState = MatchState.READY;

        // The engine call ends only after the state is READY, so handlers that check the state
        // already treat the match as over.
        EngineProvider.getInstance().engine.endCall();

        try {
            // A snapshot is sent only when a match uid existed. For example, ending a plain search
            // leaves uid as "" and uploads nothing.
            if (AdConfig.getInstance().matchStatsEnabled && !uid.equals("")
                    && EngineProvider.getInstance().engine.videoCapturer != null) {
                uploadMatchSnapshot(uid, ((FrameCapturer) EngineProvider.getInstance().engine.videoCapturer).getLastFrame());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void refreshEngineState() {
        // Uses the same state-to-video mapping as onResume, then posts the engine refresh task to
        // the UI thread.
        if(AppSession.getInstance().matchState == MatchState.READY) {
            EngineProvider.getInstance().engine.showLocalVideo();
        } else if(AppSession.getInstance().matchState == MatchState.SEARCHING) {
            EngineProvider.getInstance().engine.showLocalVideo();
        } else if(AppSession.getInstance().matchState == MatchState.MATCH_LOADING) {
            EngineProvider.getInstance().engine.showRemoteVideo();
        } else if(AppSession.getInstance().matchState == MatchState.MATCH_LOADED) {
            EngineProvider.getInstance().engine.showRemoteVideo();
        }

        runOnUiThread(new EngineRefreshTask(this));
    }

    public final void onFriendRequestReceived(FriendRequestReceivedEvent event) {
        // A request from anyone other than the current peer, or one that arrives before the match
        // is loaded, changes nothing.
        if(currentMatch == null || currentMatch.uid == null) {
            return;
        }

        if(currentMatch.uid.equals(event.uid)) {
            if(AppSession.getInstance().matchState != MatchState.MATCH_LOADED) {
                return;
            }

            // friendStatus is updated at once on the calling thread, and only the visual hint is
            // posted to the UI thread.
            currentMatch.friendStatus = FriendStatus.FRIEND_REQUEST_RECEIVED;
            runOnUiThread(() -> {
                View anchor = friendRequestButton;
                Context context = anchor.getContext();
                Activity activity;
                // Walk the context wrappers up to the hosting activity
                while (true) {
                    // A context that is not a ContextWrapper ends the walk with a null activity.
                    if (!(context instanceof ContextWrapper)) {
                        activity = null;
                        break;
                    }
                    if (context instanceof Activity) {
                        activity = (Activity) context;
                        break;
                    }
                    context = ((ContextWrapper) context).getBaseContext();
                }

                f.e.b.a.a.f_2 tooltipContext = new f.e.b.a.a.f_2(activity);
                f.e.b.a.a myTooltip = new f.e.b.a.a(tooltipContext, anchor);

                myTooltip.b_3.setAutoHide(true);
                myTooltip.b_3.setDuration(2000L);
                myTooltip.b_3.setClickToHide(true);
                myTooltip.b_3.setAlign(f.e.b.a.a.b.CENTER);
                myTooltip.b_3.setPosition(f.e.b.a.a.g_2.LEFT);

                String tooltipMessage = getResources().getString(R.string.incoming_friend_request_tooltip_message);
                myTooltip.b_3.setText(tooltipMessage);

                int color = getResources().getColor(R.color.colorWhite);
                myTooltip.b_3.setTextColor(color);

                int primaryColor = getResources().getColor(R.color.colorPrimary);
                myTooltip.b_3.setColor(primaryColor);
                myTooltip.b_3.setCorner(10);

                Context tooltipViewContext = myTooltip.b_3.getContext();
                // The last step runs only when the built object's view context is an Activity,
                // because it needs that activity's decor view. It is posted 100 ms later.
                if (tooltipViewContext != null && tooltipViewContext instanceof Activity) {
                    ViewGroup decorView = (ViewGroup) ((Activity) tooltipViewContext).getWindow().getDecorView();
                    myTooltip.a_5.postDelayed(new f.e.b.a.b(myTooltip, decorView), 100L);
                }
            });
        }
    }

    public final void onFriendAccepted(FriendAcceptedEvent event) {
        if(currentMatch == null || currentMatch.uid == null) {
            return;
        }

        // Only the current peer's acceptance counts. The button is then disabled and shows the
        // accepted icon, so it can no longer be pressed.
        if(currentMatch.uid.equals(event.uid)) {
            currentMatch.friendStatus = FriendStatus.FRIEND;
            runOnUiThread(() -> {
                friendRequestButton.setEnabled(false);
                friendRequestButton.setImageResource(R.drawable.ic_baseline_person_check_alt_1_24);
            });
        }
    }

    public final void onChatMessageReceived(ChatMessageReceivedEvent event) {
        if(currentMatch == null) {
            return;
        }

        if(chatMessageAdapter == null) {
            return;
        }

        // The adapter lists are changed only on the UI thread. The uid check runs there as well,
        // against whatever match is current at that moment; a match that has ended by then drops
        // the message.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentMatch != null && currentMatch.uid.equals(event.uid)) {
                    ChatMessage chatMessage = new ChatMessage(
                            event.messageId,
                            event.text,
                            Boolean.TRUE,
                            event.date
                    );

                    // While the match is loading, messages wait in pendingMessages. Once it is
                    // loaded they are added and shown at once, and in any other state the message
                    // is dropped.
                    if (AppSession.getInstance().matchState == MatchState.MATCH_LOADING) {
                        chatMessageAdapter.pendingMessages.add(chatMessage);
                    } else if (AppSession.getInstance().matchState == MatchState.MATCH_LOADED) {
                        chatMessageAdapter.messages.add(chatMessage);
                        chatMessageAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    public final void onIncomingVideoCall(VideoCallData videoCallData) {
        // A call already ringing or being placed takes priority, so a second incoming call is
        // ignored.
        if(AppSession.getInstance().matchState == MatchState.VIDEO_OUTGOING_CALL ||
                AppSession.getInstance().matchState == MatchState.VIDEO_INCOMING_CALL) {
            return;
        }

        // In any state other than searching or a match, such as READY, the call screen opens at
        // once.
        if(AppSession.getInstance().matchState != MatchState.SEARCHING &&
                AppSession.getInstance().matchState != MatchState.MATCH_LOADING &&
                AppSession.getInstance().matchState != MatchState.MATCH_LOADED) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent videoCallIntent = new Intent(CameraActivity.this, VideoCallActivity.class);
                    videoCallIntent.putExtra("type", "INCOMING_VIDEO_CALL");
                    videoCallIntent.putExtra("action", "NONE");
                    videoCallIntent.putExtra("videoCallData", videoCallData);
                    startActivity(videoCallIntent);
                }
            });
        } else {
            // While a match is loading or loaded, the server is told to leave it. While only
            // searching, no leave message is sent.
            if(AppSession.getInstance().matchState == MatchState.MATCH_LOADING ||
                    AppSession.getInstance().matchState == MatchState.MATCH_LOADED) {
                try {
                    JSONObject wsData = new JSONObject();
                    wsData.put("uid", currentMatch.uid);

                    JSONObject wsMessage = new JSONObject();
                    wsMessage.put("op_code", SocketProtocol.OP_LEAVE);
                    wsMessage.put("data", wsData);

                    AuthManager.getInstance().send(wsMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Clearing the flag stops onNextPressed from starting a new search, so its else branch
            // runs the pending call instead.
            searchRequested = false;

            // The call is deferred until onNextPressed runs in READY. The posted task clears
            // pendingVideoCallAction after starting the call screen, so it runs only once.
            pendingVideoCallAction = () -> runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent videoCallIntent = new Intent(
                            CameraActivity.this,
                            VideoCallActivity.class
                    );
                    videoCallIntent.putExtra("type", "INCOMING_VIDEO_CALL");
                    videoCallIntent.putExtra("action", "NONE");
                    videoCallIntent.putExtra("videoCallData", videoCallData);
                    startActivity(videoCallIntent);
                    pendingVideoCallAction = null;
                }
            });

            // endMatch returns the session to READY, which is the state onNextPressed requires
            // before it can run the pending call.
            endMatch();
        }
    }

    public final void onPeerEvent(PeerEvent event) {
        if(currentMatch == null) {
            return;
        }

        // Signals are accepted only during a loading or loaded match, and are dropped while
        // searching or idle.
        if(AppSession.getInstance().matchState != MatchState.MATCH_LOADING &&
                AppSession.getInstance().matchState != MatchState.MATCH_LOADED) {
            return;
        }

        // The engine is read into locals, so both tasks use the engine that is current now.
        // handleSignal is submitted before drainPendingSignals.
        RtcEngine engine = EngineProvider.getInstance().engine;
        String payload = event.payload;
        RtcEngine.EXECUTOR.execute(() -> engine.handleSignal(payload));

        RtcEngine currentEngine = EngineProvider.getInstance().engine;
        RtcEngine.EXECUTOR.execute(() -> currentEngine.drainPendingSignals());
    }

    public final void sendMatchReaction(ChatReactionEvent event) {
        if(currentMatch == null) {
            return;
        }

        if(AppSession.getInstance().matchState != MatchState.MATCH_LOADING &&
                AppSession.getInstance().matchState != MatchState.MATCH_LOADED) {
            return;
        }

        RtcEngine engine = EngineProvider.getInstance().engine;
        // The target uid comes from the event, not from currentMatch. The send itself runs on
        // RtcEngine.EXECUTOR.
        String uid = event.uid;
        String reaction = event.reaction;
        int index = event.index;
        RtcEngine.EXECUTOR.execute(() -> engine.sendReaction(reaction, index, uid));
    }

    public final void onWebSocketStatus(WebSocketStatusEvent event) {
        Log.w(TAG, "webSocketStatusEventHandler " + event.status);

        // The state is read once at the start, so every branch below sees the same value even if
        // another thread changes it.
        MatchState state = AppSession.getInstance().matchState;

        if(event.status == WebSocketStatus.DISCONNECTED) {
            // A drop while idle only hides the match buttons. They come back when CONNECTED
            // arrives while the state is still READY.
            if(state == MatchState.READY) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        matchButtonsLayout.setVisibility(View.GONE);
                    }
                });
            } else if(state == MatchState.SEARCHING) {
                // A drop while searching ends the search: the flag is cleared, the idle screen is
                // posted, endMatch returns the state to READY, and a network dialog is shown.
                // During a match a drop changes nothing here.
                searchRequested = false;

                resetToReadyState(false);
                endMatch();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        g_2.a builder = new g_2.a(CameraActivity.this);
                        builder.c(R.layout.dialog_message, false);
                        builder.K = true;
                        builder.L = true;
                        g_2 dialog = new g_2(builder);

                        TextView tvTitle = dialog.findViewById(R.id.labelTitle);
                        TextView tvBody = dialog.findViewById(R.id.labelMessage);
                        Button btnCancel = dialog.findViewById(R.id.buttonCancel);
                        Button btnOK = dialog.findViewById(R.id.buttonOK);
                        LottieAnimationView lottieView = dialog.findViewById(R.id.lottieView);

                        tvTitle.setText(getBaseContext().getString(R.string.match_error_network_title));
                        tvBody.setText(Html.fromHtml(getBaseContext().getString(R.string.match_error_network_message)));
                        btnOK.setText(getBaseContext().getString(R.string.ok));

                        lottieView.setVisibility(View.GONE);

                        btnCancel.setVisibility(View.GONE);
                        btnOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        try {
                            if(!isFinishing()) {
                                dialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if(event.status == WebSocketStatus.ERROR_AUTH) {
            // Auth and already-connected errors show their dialog in every match state.
            showAuthError();
        } else if(event.status == WebSocketStatus.ERROR_ALREADY_CONNECTED) {
            showAlreadyConnectedError();
        } else if(event.status == WebSocketStatus.CONNECTED && state == MatchState.READY) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    matchButtonsLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public final void showAlreadyConnectedError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                g_2.a builder = new g_2.a(CameraActivity.this);
                builder.c(R.layout.dialog_message, false);
                builder.K = false;
                builder.L = false;
                g_2 dialog = new g_2(builder);

                TextView tvTitle = dialog.findViewById(R.id.labelTitle);
                TextView tvBody = dialog.findViewById(R.id.labelMessage);
                Button btnCancel = dialog.findViewById(R.id.buttonCancel);
                Button btnOK = dialog.findViewById(R.id.buttonOK);
                LottieAnimationView lottieView = dialog.findViewById(R.id.lottieView);

                tvTitle.setText(getBaseContext().getString(R.string.network_error_already_connected_title));
                tvBody.setText(Html.fromHtml(getBaseContext().getString(R.string.network_error_already_connected_message)));
                // The only button reads quit. Pressing it kills this process, then calls
                // System.exit(1), so the app cannot be used past this dialog.
                btnOK.setText(getBaseContext().getString(R.string.quit));

                lottieView.setVisibility(View.GONE);

                btnCancel.setVisibility(View.GONE);
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                });

                try {
                    if(!isFinishing()) {
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public final void showAuthError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                g_2.a builder = new g_2.a(CameraActivity.this);
                builder.c(R.layout.dialog_message, false);
                builder.K = false;
                builder.L = false;
                g_2 dialog = new g_2(builder);

                TextView tvTitle = dialog.findViewById(R.id.labelTitle);
                TextView tvBody = dialog.findViewById(R.id.labelMessage);
                Button btnCancel = dialog.findViewById(R.id.buttonCancel);
                Button btnOK = dialog.findViewById(R.id.buttonOK);
                LottieAnimationView lottieView = dialog.findViewById(R.id.lottieView);

                tvTitle.setText(getBaseContext().getString(R.string.network_error_auth_title));
                tvBody.setText(Html.fromHtml(getBaseContext().getString(R.string.network_error_auth_message)));
                // Same quit behaviour as the already-connected dialog, with the auth error texts.
                btnOK.setText(getBaseContext().getString(R.string.quit));

                lottieView.setVisibility(View.GONE);

                btnCancel.setVisibility(View.GONE);
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                });

                try {
                    if(!isFinishing()) {
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public final void updateUnreadBadge() {
        // Unread counts are summed over all chats. For example, counts 2, 0 and 3 give 5, and an
        // empty list or a zero sum hides the badge.
        int totalUnread = 0;
        for(int i = 0 ; i < AppSession.getInstance().chats.size() ; i++) {
            totalUnread += AppSession.getInstance().chats.get(i).unreadCount;
        }

        // Views are changed directly, so this must run on the UI thread, as it does from onCreate
        // and onResume.
        if(totalUnread > 0) {
            e.a.a.a.b badgeBuilder = new e.a.a.a.b(null);
            badgeBuilder.a_5 = 1;
            badgeBuilder.b = totalUnread;
            e.a.a.a badge = new e.a.a.a(badgeBuilder, null);

            // bringToFront together with a Z of 99 keeps the badge drawn above the views next to
            // it.
            unreadBadgeImageView.bringToFront();
            unreadBadgeImageView.setZ(99);
            unreadBadgeImageView.setImageDrawable(badge);
            unreadBadgeImageView.setVisibility(View.VISIBLE);
        } else {
            unreadBadgeImageView.setVisibility(View.GONE);
        }
    }

    public final void updateFriendBadge() {
        // Uses the same badge steps as updateUnreadBadge, driven by the pending friend request
        // count. A count of 0 or less hides the badge.
        if(AppSession.getInstance().friendRequestCount > 0) {
            e.a.a.a.b badgeBuilder = new e.a.a.a.b(null);
            badgeBuilder.a_5 = 1;
            badgeBuilder.b = AppSession.getInstance().friendRequestCount;
            e.a.a.a badge = new e.a.a.a(badgeBuilder, null);

            friendBadgeImageView.bringToFront();
            friendBadgeImageView.setZ(99);
            friendBadgeImageView.setImageDrawable(badge);
            friendBadgeImageView.setVisibility(View.VISIBLE);
        } else {
            friendBadgeImageView.setVisibility(View.GONE);
        }
    }

    public final synchronized void onIceConnectionChange(IceConnectionChangeEvent event) {
        Log.w(TAG, "Ice Connection Change: " + event.state);
        // ICE changes with no current match, such as those arriving after endMatch, are ignored.
        if(currentMatch == null) {
            return;
        }

        // CONNECTED marks the match loaded before the connected UI is posted. DISCONNECTED and
        // FAILED tell the server to leave and then end the match. Other states, such as CHECKING
        // or COMPLETED, change nothing.
        if(event.state == PeerConnection.IceConnectionState.CONNECTED) {
            AppSession.getInstance().matchState = MatchState.MATCH_LOADED;
            runOnUiThread(new MatchConnectedTask(this));
        } else if(event.state ==  PeerConnection.IceConnectionState.DISCONNECTED ||
                event.state == PeerConnection.IceConnectionState.FAILED) {
            fullCameraRenderer.clearImage();

            try {
                JSONObject wsMessage = new JSONObject();
                wsMessage.put("op_code", SocketProtocol.OP_LEAVE);

                JSONObject wsData = new JSONObject();
                wsData.put("uid", currentMatch.uid);

                wsMessage.put("data", wsData);

                AuthManager.getInstance().send(wsMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }

            endMatch();
        }
    }

    public final void showCameraError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                g_2.a builder = new g_2.a(CameraActivity.this);
                builder.c(R.layout.dialog_message, false);
                builder.K = false;
                builder.L = false;
                g_2 dialog = new g_2(builder);

                TextView tvTitle = dialog.findViewById(R.id.labelTitle);
                TextView tvBody = dialog.findViewById(R.id.labelMessage);
                Button btnCancel = dialog.findViewById(R.id.buttonCancel);
                Button btnOK = dialog.findViewById(R.id.buttonOK);
                LottieAnimationView lottieView = dialog.findViewById(R.id.lottieView);

                tvTitle.setText(getBaseContext().getString(R.string.error));
                tvBody.setText(Html.fromHtml(getBaseContext().getString(R.string.camera_error)));
                btnOK.setText(getBaseContext().getString(R.string.ok));

                lottieView.setVisibility(View.GONE);

                btnCancel.setVisibility(View.GONE);
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // OK dismisses the dialog and then exits with code 1, so the app does not
                        // go on after a camera error.
                        dialog.dismiss();
                        System.exit(1);
                    }
                });

                try {
                    if(!isFinishing()) {
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * On the UI thread: what the last match left (its buttons, the small camera, the chat and the
     * banner) is hidden, and its chat lines are cleared. The idle and the searching screens hold none of it.
     */
    public final void hideLastMatch() {
        reportButton.setVisibility(View.GONE);
        friendRequestButton.setVisibility(View.GONE);
        smallCameraRenderer.setVisibility(View.GONE);
        matchChatLayout.setVisibility(View.GONE);
        chatMessageAdapter.clear();
        matchMessagesListView.setVisibility(View.GONE);
        // The banner ad view is destroyed as well as hidden each time the screen returns to idle.
        hideBannerAd(this);
    }

    public final void resetToReadyState(boolean didPressNext) {
        // All work is posted to the UI thread, so callers on any thread may use this. The caller
        // returns before the views change.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();

                matchPeerProfileLayout.setVisibility(View.GONE);
                hideLastMatch();

                fullCameraRenderer.setVisibility(View.VISIBLE);
                menuContainer.setVisibility(View.VISIBLE);
                matchLoadingLayout.setVisibility(View.GONE);

                matchActionsLayout.setVisibility(View.GONE);

                // Match buttons appear only while the socket is connected, and are hidden in every
                // other status.
                if(AuthManager.getInstance().getStatus() == WebSocketStatus.CONNECTED) {
                    matchButtonsLayout.setVisibility(View.VISIBLE);
                } else {
                    matchButtonsLayout.setVisibility(View.GONE);
                }

                EngineProvider.getInstance().engine.showLocalVideo();

                // The cooldown runs only after a next press with cooldown turned on. Every other
                // caller gets an enabled button at once.
                if(didPressNext && cooldownEnabled) {
                    matchButton.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.primary_radius_button_background_disabled));
                    matchButton.setText(getString(R.string.camera_match_button));
                    matchButton.setEnabled(false);
                    matchButtonIdle = false;

                    if(countdownTimer != null) {
                        countdownTimer.cancel();
                    }

                    countdownElapsed = 0;
                    // Timer(false) uses a non-daemon thread. The first tick runs at once and later
                    // ticks follow every 1000 ms, each one moving to the UI thread.
                    countdownTimer = new Timer(false);
                    countdownTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each tick shows the seconds left. With cooldownSeconds 5,
                                    // ticks at countdownElapsed 0 to 4 show (5) down to (1), and
                                    // at 5 the timer is cancelled and the button is restored,
                                    // about five seconds after next.
                                    if(matchButtonIdle == false) {
                                        if (countdownElapsed < cooldownSeconds) {
                                            matchButton.setText(getBaseContext().getString(R.string.camera_match_button) + " (" + (cooldownSeconds - countdownElapsed) + ")");
                                        } else {
                                            countdownElapsed = 0;
                                            countdownTimer.cancel();

                                            resetMatchButton();
                                        }
                                    }

                                    countdownElapsed++;
                                }
                            });
                        }
                    }, 0, 1000);
                } else {
                    resetMatchButton();
                }
            }
        });
    }

    public final void startSearch() {
        // The send is wrapped in a Runnable so it can run at once or be held while an ad shows.
        Runnable searchCallback = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject wsMessage = new JSONObject();
                    wsMessage.put("op_code", SocketProtocol.OP_SEARCH);

                    JSONObject wsData = new JSONObject();
                    // The current region and gender preferences travel with every search request.
                    wsData.put("region_preference", MatchPreferences.getInstance().getRegionPreference());
                    wsData.put("gender_preference", MatchPreferences.getInstance().getGenderPreference());

                    // A target is added only when the id is above 0, so a plain search carries no
                    // targeted_user_id key.
                    if(targetedUserId > 0) {
                        wsData.put("targeted_user_id", targetedUserId);
                    }

                    wsMessage.put("data", wsData);

                    AuthManager.getInstance().send(wsMessage);

                    // The flag and the SEARCHING state are set only after send returns without
                    // error. A thrown exception leaves the state as it was and only prints.
                    searchRequested = true;

                    AppSession.getInstance().matchState = MatchState.SEARCHING;

                    showSearchingState(CameraActivity.this);

                    targetedUserId = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        boolean showAd = false;

        // An ad is due only if interstitials are enabled, the session is at least
        // interstitialDelayMinutes old, and either no ad has shown yet or
        // interstitialIntervalSeconds have passed since the last one. For example, with a 3-minute
        // delay and a 120 s interval, at minute 5 with the last ad 90 s ago, no ad is due.
        if(AdConfig.getInstance().interstitialEnabled) {
            long sinceSessionStart = TimeUnit.MILLISECONDS.toMinutes(
                    Math.abs(TimeUtils.now().getTime() - AppSession.getInstance().getSessionStartTime()));
            if (sinceSessionStart >= AdConfig.getInstance().interstitialDelayMinutes) {
                if (InterstitialTracker.lastShownAt > 0L) {
                    long sinceLastAd = TimeUnit.MILLISECONDS.toSeconds(
                            Math.abs(TimeUtils.now().getTime() - InterstitialTracker.lastShownAt));
                    if (sinceLastAd >= AdConfig.getInstance().interstitialIntervalSeconds) {
                        showAd = true;
                    }
                } else {
                    showAd = true;
                }
            }
        }

        // With an ad due and loaded, the searching panel is shown first and the send is parked in
        // pendingAdAction instead of running. Otherwise the search is sent at once, including when
        // an ad is due but none has loaded.
        if(showAd && interstitialAd != null) {

            runOnUiThread(new SearchingStateTask(this));

            pendingAdAction = searchCallback;

            interstitialAd.show(this);
        } else {
            searchCallback.run();
        }
    }

    public static String getLogTag() {
        return TAG;
    }

    /**
     * A static wrapper for code that holds only the activity. The searching task is posted to the
     * UI thread.
     */
    public static void showSearchingState(CameraActivity activity) {
        activity.runOnUiThread(new SearchingStateTask(activity));
    }

    /**
     * Changes the button directly, so it must run on the UI thread. Setting matchButtonIdle to
     * true makes any countdown tick still queued leave the button alone.
     */
    public final void resetMatchButton() {
        matchButton.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.gradient_button));
        matchButton.setText(getString(R.string.camera_match_button));
        matchButton.setEnabled(true);
        matchButtonIdle = true;
    }

    public final void sendChatMessage(ChatMessageEvent event) {
        // Text is sent only during a loading or loaded match. engine.sendMessage runs on
        // RtcEngine.EXECUTOR, not on the calling thread.
        if(currentMatch == null) {
            return;
        }

        if(AppSession.getInstance().matchState != MatchState.MATCH_LOADING &&
                AppSession.getInstance().matchState != MatchState.MATCH_LOADED) {
            return;
        }

        RtcEngine engine = EngineProvider.getInstance().engine;
        String message = event.message;
        RtcEngine.EXECUTOR.execute(() -> engine.sendMessage(message));
    }

    public static void hideBannerAd(CameraActivity activity) {
        // Also destroys the ad view, and it is called through hideLastMatch on every return to
        // idle.
        activity.bannerAdView.setVisibility(View.GONE);
        activity.bannerAdView.destroy();
    }

    public static void refreshUnreadBadge(CameraActivity activity) {
        activity.updateUnreadBadge();
    }

    public static void refreshFriendBadge(CameraActivity activity) {
        activity.updateFriendBadge();
    }

    public static void beginSearch(CameraActivity activity) {
        activity.startSearch();
    }

    public static void requestInterstitialAd(CameraActivity activity) {
        activity.loadInterstitialAd();
    }

    public static void disposeSubscription(CameraActivity activity) {
        Disposable current = activity.disposable;
        // Only a live subscription is disposed, and a null or already disposed one is left as it
        // is.
        if(current != null && !current.isDisposed()) {
            activity.disposable.dispose();
        }
    }

    public final void uploadMatchSnapshot(String uid, Bitmap bitmap) {
        // A null frame sends nothing.
        if(bitmap == null) {
            return;
        }

        // JPEG compression at quality 30 runs on the calling thread, and only the request is built
        // on the UI thread before OkHttp sends it in the background.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
        byte[] image = stream.toByteArray();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HttpUrl endpoint = ApiRequests.url("/match/stats");

                MultipartBody.Builder multipartBody = new MultipartBody.Builder();
                multipartBody.setType(MultipartBody.FORM);
                // The file name is "image", the current millisecond time and ".jpg", so two
                // uploads seldom share a name. The match uid goes in match_id.
                multipartBody.addFormDataPart(
                        "image",
                        "image" + System.currentTimeMillis() + ".jpg",
                        RequestBody.create(
                                MediaType.parse("image/jpeg"),
                                image
                        )
                );
                multipartBody.addFormDataPart("match_id", uid);
                MultipartBody messageBody = multipartBody.build();

                Request.Builder requestBuilder = ApiClient.getInstance().newRequestBuilder(true);
                requestBuilder.url(endpoint);
                requestBuilder.post(messageBody);
                Request request = requestBuilder.build();

                Call call = ApiClient.getInstance().httpClient.newCall(request);
                // The response is closed unread and any failure is ignored, so a lost snapshot
                // never affects the match.
                call.enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        response.close();
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                    }
                });
            }
        });
    }

    public static void reportMatch(CameraActivity activity, String uid, String reason) {
        // If the JSON payload cannot be built, the method returns and no request is made.
        JSONObject payload = null;

        try {
            payload = new JSONObject();
            payload.put("matchUId", uid);
            payload.put("reason", reason);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The uid and reason are posted as a JSON body. The result goes to ReportCallback, which
        // OkHttp calls on its own background thread.
        Request request = ApiRequests.post(
                true,
                ApiRequests.url("/match/report"),
                RequestBody.create(ApiClient.getJsonMediaType(), payload.toString())
        );

        Call call = ApiClient.getInstance().httpClient.newCall(request);
        call.enqueue(new ReportCallback(activity));
    }

    /**
     * Builds and shows views directly, so it must be called on the UI thread. The preference
     * snapshot below is taken again each time the dialog opens.
     */
    public static void showMatchFilterDialog(CameraActivity activity) {
        // Save current selection
        MatchPreferences.getInstance().savedRegionPreference = MatchPreferences.getInstance().getRegionPreference();
        MatchPreferences.getInstance().savedGenderPreference = MatchPreferences.getInstance().getGenderPreference();

        g_2.a builder = new g_2.a(activity);
        builder.c(R.layout.dialog_match_filter, false);
        builder.K = true;
        builder.L = true;
        g_2 dialog = new g_2(builder);

        Button buttonCancel = dialog.findViewById(R.id.buttonRegionFilterCancel);
        Button buttonOK = dialog.findViewById(R.id.buttonRegionFilterOK);
        ListView listView = dialog.findViewById(R.id.listView);

        ConstraintLayout regionConstraintLayout = dialog.findViewById(R.id.constraintLayoutRegionButton);
        ImageView regionImageView = dialog.findViewById(R.id.imageViewRegion);
        TextView regionTextView = dialog.findViewById(R.id.textViewRegion);

        ConstraintLayout genderConstraintLayout = dialog.findViewById(R.id.constraintLayoutGenderButton);
        ImageView genderImageView = dialog.findViewById(R.id.imageViewGender);
        TextView genderTextView = dialog.findViewById(R.id.textViewGender);

        // Each section listener receives its own button views first, then the other section's
        // views, then the activity again and the shared list view.
        regionConstraintLayout.setOnClickListener(
                new RegionFilterClickListener(
                        activity,
                        regionConstraintLayout,
                        regionImageView,
                        regionTextView,
                        genderConstraintLayout,
                        genderImageView,
                        genderTextView,
                        activity,
                        listView
                )
        );

        genderConstraintLayout.setOnClickListener(
                new GenderFilterClickListener(
                        activity,
                        genderConstraintLayout,
                        genderImageView,
                        genderTextView,
                        regionConstraintLayout,
                        regionImageView,
                        regionTextView,
                        activity,
                        listView
                )
        );

        // Cancel and OK each receive the dialog as well as the activity.
        buttonCancel.setOnClickListener(
                new FilterCancelClickListener(
                        activity,
                        dialog
                )
        );

        buttonOK.setOnClickListener(
                new FilterOkClickListener(
                        activity,
                        dialog
                )
        );

        // A new filter adapter replaces any earlier one each time the dialog opens, and it is set
        // on the dialog's list without dividers.
        activity.filterAdapter = new MatchFilterAdapter(
                activity, activity);
        listView.setAdapter(activity.filterAdapter);

        listView.setDivider(null);

        try {
            if (!activity.isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void requestInAppReview(CameraActivity activity) {
        Context applicationContext = activity.getApplicationContext();
        // The activity is used only when no application context is returned.
        Context context = applicationContext == null ? activity : applicationContext;

        final ReviewManager manager = ReviewManagerFactory.create(context);
        // Without the store app the request fails, so the listeners below see the failure instead
        // of a review. All three run on the main thread.
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // Completion, success and failure listeners are all added to the same request task, and
        // each receives the activity.
        request.addOnCompleteListener(new ReviewCompleteListener(activity, manager));
        request.addOnSuccessListener(new ReviewSuccessListener(activity));
        request.addOnFailureListener(new ReviewFailureListener(activity));
    }
}
