package com.welbero.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welbero.android.R;
import com.welbero.android.auth.AuthManager;
import com.welbero.android.auth.SocketProtocol;
import com.welbero.android.base.App;
import com.welbero.android.event.VideoCallData;
import com.welbero.android.session.AppSession;

import org.json.JSONObject;

import app.chat.core.event.CallRejectedEvent;
import app.video.chat.model.MatchState;
import d.b.k.h_2;
import de.hdodenhof.circleimageview.CircleImageView;

/**
 * A video call with a friend. Started with the extras "type" ("OUTGOING_VIDEO_CALL" or
 * "INCOMING_VIDEO_CALL"), "action" and "videoCallData" (the call, with the other side in its user).
 * The caller sends the request and rings; the callee accepts or declines. While the screen is up,
 * AppSession.matchState is VIDEO_OUTGOING_CALL or VIDEO_INCOMING_CALL, so the other screens drop
 * further calls; the state from before the call is put back when it ends.
 */
public class VideoCallActivity extends h_2 {

    public VideoCallData videoCallData;
    public boolean outgoing;
    public MatchState previousState;
    public h.a.b.a disposable;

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

        callerLayout = findViewById(R.id.callerLayout);
        profilePictureImageView = findViewById(R.id.profilePictureImageView);
        veiledNameTextView = findViewById(R.id.veiledNameTextView);
        verifiedImageView = findViewById(R.id.verifiedImageView);
        callStatusTextView = findViewById(R.id.callStatusTextView);
        acceptButton = findViewById(R.id.acceptButton);
        declineButton = findViewById(R.id.declineButton);
        hangUpButton = findViewById(R.id.hangUpButton);

        outgoing = "OUTGOING_VIDEO_CALL".equals(getIntent().getStringExtra("type"));
        videoCallData = (VideoCallData) getIntent().getSerializableExtra("videoCallData");

        veiledNameTextView.setText(videoCallData.user.veiledName);
        verifiedImageView.setVisibility(videoCallData.user.verified ? View.VISIBLE : View.GONE);
        if (videoCallData.user.profilePictureUrl != null && !videoCallData.user.profilePictureUrl.isEmpty()) {
            Picasso.get().load(videoCallData.user.profilePictureUrl).into(profilePictureImageView);
        }

        previousState = AppSession.getInstance().matchState;
        AppSession.getInstance().matchState = outgoing ? MatchState.VIDEO_OUTGOING_CALL : MatchState.VIDEO_INCOMING_CALL;
        disposable = App.getInstance().getEventBus().subject.c(this::onCallEvent, Throwable::printStackTrace);

        acceptButton.setOnClickListener(v -> accept());
        declineButton.setOnClickListener(v -> endCall(SocketProtocol.OP_CALL_REJECT));
        hangUpButton.setOnClickListener(v -> endCall(SocketProtocol.OP_CALL_HANGUP));

        if (outgoing) {
            callStatusTextView.setText(R.string.video_call_calling);
            acceptButton.setVisibility(View.GONE);
            declineButton.setVisibility(View.GONE);
            // A request that cannot be sent ends like a rejected one.
            if (!send(SocketProtocol.OP_CALL_REQUEST, SocketProtocol.UID, videoCallData.user.uid)) {
                App.getInstance().getEventBus().post(new CallRejectedEvent(videoCallData.user.uid));
            }
        } else {
            callStatusTextView.setText(R.string.video_call_incoming);
            hangUpButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Leaving the screen any other way (back) ends the call too.
        if (!disposable.isDisposed()) {
            endCall(outgoing || videoCallData.accepted ? SocketProtocol.OP_CALL_HANGUP : SocketProtocol.OP_CALL_REJECT);
        }
        super.onDestroy();
    }

    /**
     * Bus events, on the socket's thread. VideoCallData here is the progress of a call (AuthManager):
     * ringing, accepted or ended; CallRejectedEvent names the callee who declined.
     */
    public void onCallEvent(Object event) {
        if (event instanceof VideoCallData) {
            onCallProgress((VideoCallData) event);
        } else if (event instanceof CallRejectedEvent && outgoing
                && ((CallRejectedEvent) event).chatUid.equals(videoCallData.user.uid)) {
            runOnUiThread(this::finishCall);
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
            videoCallData.ended = true;
            runOnUiThread(this::finishCall);
        } else if (progress.accepted && !videoCallData.accepted) {
            videoCallData.accepted = true;
            videoCallData.matchId = progress.matchId;
            videoCallData.initiator = progress.initiator;
            videoCallData.iceServers = progress.iceServers;
            videoCallData.videoEnabled = progress.videoEnabled;
            videoCallData.audioEnabled = progress.audioEnabled;
            videoCallData.videoBitrate = progress.videoBitrate;
            runOnUiThread(() -> {
                callStatusTextView.setText(R.string.video_call_connecting);
                acceptButton.setVisibility(View.GONE);
                declineButton.setVisibility(View.GONE);
                hangUpButton.setVisibility(View.VISIBLE);
            });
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
    public final void finishCall() {
        if (disposable.isDisposed()) {
            return;
        }
        disposable.dispose();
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
