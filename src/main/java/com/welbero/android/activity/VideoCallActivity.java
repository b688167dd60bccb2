package com.welbero.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.welbero.android.R;
import com.welbero.android.auth.AuthManager;
import com.welbero.android.auth.SocketProtocol;
import com.welbero.android.base.App;
import com.welbero.android.event.VideoCallData;
import com.welbero.android.session.AppSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

import app.chat.core.event.CallRejectedEvent;
import app.video.chat.config.AdConfig;
import app.video.chat.engine.EngineProvider;
import app.video.chat.event.IceConnectionChangeEvent;
import app.video.chat.event.MatchEvent;
import app.video.chat.event.PeerEvent;
import app.video.chat.model.MatchState;
import app.video.chat.rtc.EglContextHolder;
import app.video.chat.rtc.RtcEngine;
import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.disposables.Disposable;

/**
 * A video call with a friend. Started with the extras "type" ("OUTGOING_VIDEO_CALL" or
 * "INCOMING_VIDEO_CALL"), "action" and "videoCallData" (the call, with the other side in its user).
 * The caller sends the request and rings; the callee accepts or declines. Once accepted, both sides
 * connect through the shared RtcEngine (the caller makes the offer) and show the other's video.
 * While the screen is up, AppSession.matchState is VIDEO_OUTGOING_CALL or VIDEO_INCOMING_CALL, so
 * the other screens drop further calls; the state from before the call is put back when it ends.
 */
public class VideoCallActivity extends AppCompatActivity {

    public VideoCallData videoCallData;
    public boolean outgoing;
    public MatchState previousState;
    public Disposable disposable;

    public SurfaceViewRenderer fullVideoRenderer;
    public SurfaceViewRenderer smallVideoRenderer;
    public View callerLayout;
    public CircleImageView profilePictureImageView;
    public TextView veiledNameTextView;
    public ImageView verifiedImageView;
    public TextView callStatusTextView;
    public Button acceptButton;
    public Button declineButton;
    public Button hangUpButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call);

        fullVideoRenderer = findViewById(R.id.fullVideoView);
        smallVideoRenderer = findViewById(R.id.smallVideoView);
        callerLayout = findViewById(R.id.callerLayout);
        profilePictureImageView = findViewById(R.id.profilePictureImageView);
        veiledNameTextView = findViewById(R.id.veiledNameTextView);
        verifiedImageView = findViewById(R.id.verifiedImageView);
        callStatusTextView = findViewById(R.id.callStatusTextView);
        acceptButton = findViewById(R.id.acceptButton);
        declineButton = findViewById(R.id.declineButton);
        hangUpButton = findViewById(R.id.hangUpButton);

        fullVideoRenderer.init(EglContextHolder.getEglContext(), null);
        smallVideoRenderer.init(EglContextHolder.getEglContext(), null);
        // The camera screen builds the shared engine; a call screen shown before it builds it the same way.
        if (EngineProvider.getInstance().engine == null) {
            RtcEngine engine = new RtcEngine(getApplicationContext(), frame -> { }, AdConfig.getInstance().engineMode);
            EngineProvider.getInstance().engine = engine;
            engine.createCapturer();
            RtcEngine.EXECUTOR.execute(engine::createFactory);
        }

        outgoing = "OUTGOING_VIDEO_CALL".equals(getIntent().getStringExtra("type"));
        videoCallData = (VideoCallData) getIntent().getSerializableExtra("videoCallData");

        veiledNameTextView.setText(videoCallData.user.veiledName);
        verifiedImageView.setVisibility(videoCallData.user.verified ? View.VISIBLE : View.GONE);
        if (videoCallData.user.profilePictureUrl != null && !videoCallData.user.profilePictureUrl.isEmpty()) {
            Picasso.get().load(videoCallData.user.profilePictureUrl).into(profilePictureImageView);
        }

        previousState = AppSession.getInstance().matchState;
        AppSession.getInstance().matchState = outgoing ? MatchState.VIDEO_OUTGOING_CALL : MatchState.VIDEO_INCOMING_CALL;
        disposable = App.getInstance().getEventBus().subject.subscribe(this::onCallEvent, Throwable::printStackTrace);

        acceptButton.setOnClickListener(v -> accept());
        declineButton.setOnClickListener(v -> endCall(SocketProtocol.OP_CALL_REJECT));
        hangUpButton.setOnClickListener(v -> endCall(SocketProtocol.OP_CALL_HANGUP));

        if (outgoing) {
            callStatusTextView.setText(R.string.video_call_calling);
            acceptButton.setVisibility(View.GONE);
            declineButton.setVisibility(View.GONE);
            // A request that cannot be sent ends like a rejected one.
            if (!send(SocketProtocol.OP_CALL_REQUEST, SocketProtocol.UID, videoCallData.user.uid)) {
                videoCallData.rejected = true;
                finishCall();
            }
        } else {
            callStatusTextView.setText(R.string.video_call_incoming);
            hangUpButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera screen stopped the capture when it paused; own video first, the other's once connected.
        RtcEngine engine = EngineProvider.getInstance().engine;
        engine.setRenderers(fullVideoRenderer, smallVideoRenderer);
        engine.resumeCapture();
        if (videoCallData.accepted) {
            engine.showRemoteVideo();
        } else {
            engine.showLocalVideo();
        }
    }

    @Override
    public void onDestroy() {
        // Leaving the screen any other way (back) ends the call too.
        if (!disposable.isDisposed()) {
            endCall(outgoing || videoCallData.accepted ? SocketProtocol.OP_CALL_HANGUP : SocketProtocol.OP_CALL_REJECT);
        }
        // The screen below (the chat) has resumed and listens again by now: it shows the rejection.
        if (videoCallData.rejected) {
            App.getInstance().getEventBus().post(new CallRejectedEvent(videoCallData.user.uid));
        }
        super.onDestroy();
    }

    /**
     * Bus events, on the socket's thread. VideoCallData here is the progress of a call (AuthManager):
     * ringing, accepted or ended; CallRejectedEvent names the callee who declined, and is posted again
     * when the screen is gone.
     */
    public void onCallEvent(Object event) {
        if (event instanceof VideoCallData) {
            onCallProgress((VideoCallData) event);
        } else if (event instanceof CallRejectedEvent && outgoing
                && ((CallRejectedEvent) event).chatUid.equals(videoCallData.user.uid)) {
            runOnUiThread(() -> {
                videoCallData.rejected = true;
                finishCall();
            });
        } else if (event instanceof PeerEvent) {
            String payload = ((PeerEvent) event).payload;
            RtcEngine.EXECUTOR.execute(() -> EngineProvider.getInstance().engine.handleSignal(payload));
        } else if (event instanceof IceConnectionChangeEvent
                && ((IceConnectionChangeEvent) event).state == PeerConnection.IceConnectionState.CONNECTED) {
            runOnUiThread(() -> {
                callerLayout.setVisibility(View.GONE);
                smallVideoRenderer.setVisibility(View.VISIBLE);
            });
        }
    }

    public final synchronized void onCallProgress(VideoCallData progress) {
        if (!progress.videoCallUid.equals(videoCallData.videoCallUid)) {
            // Another call, unless it is the ringing that names the call this screen requested.
            if (!outgoing || !videoCallData.videoCallUid.isEmpty() || !progress.initiator
                    || !progress.user.uid.equals(videoCallData.user.uid)) {
                return;
            }
            videoCallData.videoCallUid = progress.videoCallUid;
            runOnUiThread(() -> callStatusTextView.setText(R.string.video_call_ringing));
        }
        if (progress.ended) {
            runOnUiThread(this::finishCall);
        } else if (progress.accepted && !videoCallData.accepted && !disposable.isDisposed()) {
            videoCallData.accepted = true;
            videoCallData.matchId = progress.matchId;
            videoCallData.initiator = progress.initiator;
            videoCallData.iceServers = progress.iceServers;
            videoCallData.videoEnabled = progress.videoEnabled;
            videoCallData.audioEnabled = progress.audioEnabled;
            videoCallData.videoBitrate = progress.videoBitrate;
            connectMedia();
            runOnUiThread(() -> {
                callStatusTextView.setText(R.string.video_call_connecting);
                acceptButton.setVisibility(View.GONE);
                declineButton.setVisibility(View.GONE);
                hangUpButton.setVisibility(View.VISIBLE);
            });
        }
    }

    /** On the socket's thread, so the connection exists before the peer's first signal is handled. */
    public final void connectMedia() {
        RtcEngine engine = EngineProvider.getInstance().engine;
        try {
            engine.prepareMatch(new JSONObject().put(SocketProtocol.UID, videoCallData.user.uid));
            JSONArray iceServers = new JSONArray(videoCallData.iceServers == null ? "[]" : videoCallData.iceServers);
            if (engine.createPeerConnection(new MatchEvent(new JSONObject().put(SocketProtocol.ICE_SERVERS, iceServers)).iceServers,
                    videoCallData.videoEnabled, videoCallData.videoBitrate, videoCallData.audioEnabled)) {
                engine.showRemoteVideo();
                if (videoCallData.initiator) {
                    engine.createOffer();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void accept() {
        acceptButton.setEnabled(false);
        if (!send(SocketProtocol.OP_CALL_ACCEPT, SocketProtocol.VIDEO_CALL_UID, videoCallData.videoCallUid)) {
            finishCall();
        }
    }

    /** Declines (OP_CALL_REJECT) or hangs up (OP_CALL_HANGUP); the other side is told by the server. */
    public final synchronized void endCall(int opCode) {
        send(opCode, SocketProtocol.VIDEO_CALL_UID, videoCallData.videoCallUid);
        finishCall();
    }

    /** Once per screen: stops listening, puts the match state back and closes. */
    public final synchronized void finishCall() {
        if (disposable.isDisposed()) {
            return;
        }
        disposable.dispose();
        if (videoCallData.accepted) {
            EngineProvider.getInstance().engine.endCall();
        }
        AppSession.getInstance().matchState = previousState;
        finish();
    }

    public final boolean send(int opCode, String key, String value) {
        try {
            AuthManager.getInstance().send(new JSONObject().put(SocketProtocol.KEY_OP_CODE, opCode)
                    .put(SocketProtocol.KEY_DATA, new JSONObject().put(key, value)));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
