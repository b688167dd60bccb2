/*
 * Owns one PeerConnectionFactory, a camera capturer with its local tracks, and at most one peer
 * connection with its data channel. Setup runs createCapturer, then createFactory, which calls
 * createLocalTracks and posts EngineResetEvent only once the tracks exist. A match then runs
 * prepareMatch and createPeerConnection, then createOffer on the initiating side, then
 * handleSignal for each peer payload; endCall tears the connection down and returns to local
 * preview. unroute then route rebuilds which track feeds which renderer, and Link callbacks from a
 * replaced connection are ignored.
 */
package app.video.chat.rtc;

import android.content.Context;
import android.util.Log;

import com.welbero.android.auth.AuthManager;
import com.welbero.android.auth.SocketProtocol;
import com.welbero.android.base.App;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import app.video.chat.event.CameraErrorEvent;
import app.video.chat.event.ChatMessageReceivedEvent;
import app.video.chat.event.EngineResetEvent;
import app.video.chat.event.IceConnectionChangeEvent;
import app.video.chat.media.MediaListener;
import app.video.chat.rtc.capture.FrameCapturer;

/**
 * The media of a match: camera and microphone tracks, the peer connection with its offer, answer and
 * ICE candidates (sent to the peer through AuthManager, received as PeerEvent payloads), and the
 * "chat" data channel that carries match messages and reactions.
 */
public class RtcEngine {
    private static final String TAG = "RtcEngine";

    /** One thread, so signals are handled in the order they are submitted. */
    public static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * True only after the local tracks were built without error; createFactory checks it before
     * posting EngineResetEvent.
     */
    public boolean initialized = false;
    public PeerConnectionFactory peerConnectionFactory;
    public VideoCapturer videoCapturer;

    private final Context context;
    private final MediaListener listener;
    /** 1 captures at 640x480, any other mode at 320x240. */
    private final int engineMode;
    /**
     * full shows the main picture; small is used only for the local preview while remote video is
     * shown.
     */
    private SurfaceViewRenderer fullRenderer, smallRenderer;
    private VideoTrack localVideoTrack, remoteVideoTrack;
    private AudioTrack localAudioTrack;
    /**
     * When false, local video goes to full and small stays empty. When true, local video goes to
     * small and remote video to full.
     */
    private boolean remoteShown;
    private PeerConnection peerConnection;
    private DataChannel dataChannel;
    /**
     * Gates ICE candidates: until an offer or answer from the peer is applied, candidates wait in
     * pendingSignals.
     */
    private boolean remoteDescriptionSet;
    /**
     * The match peer, set by prepareMatch. Every outgoing signal is addressed to it, and reactions
     * go only to it.
     */
    private String peerUid;
    /**
     * Peer payloads held for later handleSignal calls; closeConnection empties the list.
     */
    private final List<String> pendingSignals = new ArrayList<>();

    public RtcEngine(Context context, MediaListener listener, int engineMode) {
        this.context = context;
        this.listener = listener;
        this.engineMode = engineMode;
    }

    public synchronized void setRenderers(SurfaceViewRenderer full, SurfaceViewRenderer small) {
        // The old renderers are detached first, or they would keep receiving frames after being
        // replaced.
        unroute();
        fullRenderer = full;
        smallRenderer = small;
        route();
    }

    public synchronized void createCapturer() {
        // Later calls keep the first capturer.
        if (videoCapturer == null) {
            videoCapturer = new FrameCapturer(context, listener);
        }
    }

    /** Needs the factory; createFactory calls it again once the factory is built. */
    public synchronized void createLocalTracks() {
        // Without a factory or capturer this does nothing, and once the tracks exist repeated
        // calls do nothing. Calling it again from createFactory therefore has no side effect.
        if (peerConnectionFactory == null || videoCapturer == null || localVideoTrack != null) {
            return;
        }
        try {
            // false marks the source as camera video rather than a screencast.
            VideoSource source = peerConnectionFactory.createVideoSource(false);
            // The capturer must be bound to the source before resumeCapture starts it.
            videoCapturer.initialize(context, source.getCapturerObserver());
            localVideoTrack = peerConnectionFactory.createVideoTrack("video0", source);
            localAudioTrack = peerConnectionFactory.createAudioTrack("audio0",
                    peerConnectionFactory.createAudioSource(new MediaConstraints()));
            resumeCapture();
            initialized = true;
            route();
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera failed", e);
            App.getInstance().getEventBus().post(new CameraErrorEvent());
        }
    }

    /** Once the factory and the local tracks are there, the screens are told the engine is ready (EngineResetEvent). */
    public synchronized void createFactory() {
        if (peerConnectionFactory == null) {
            // Built once and reused by every later match.
            peerConnectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        }
        createLocalTracks();
        if (initialized) {
            App.getInstance().getEventBus().post(new EngineResetEvent());
        }
    }

    public synchronized void resumeCapture() {
        if (videoCapturer != null && localVideoTrack != null) {
            // Both sizes run at 10 frames per second; nothing starts until the local track exists.
            videoCapturer.startCapture(engineMode == 1 ? 640 : 320, engineMode == 1 ? 480 : 240, 10);
        }
    }

    public synchronized void showLocalVideo() {
        unroute();
        remoteShown = false;
        route();
    }

    public synchronized void showRemoteVideo() {
        unroute();
        remoteShown = true;
        route();
    }

    private void unroute() {
        // Removes both renderers from both tracks, so route always starts from no sinks and no
        // renderer is fed twice.
        for (VideoTrack track : new VideoTrack[]{localVideoTrack, remoteVideoTrack}) {
            if (track != null) {
                track.removeSink(fullRenderer);
                track.removeSink(smallRenderer);
            }
        }
    }

    private void route() {
        // With no renderers set, nothing is shown until setRenderers routes again.
        if (fullRenderer == null) {
            return;
        }
        if (!remoteShown) {
            if (localVideoTrack != null) {
                localVideoTrack.addSink(fullRenderer);
            }
            return;
        }
        // While remote video is shown but no remote track has arrived, the full renderer stays
        // empty until onAddStream routes again.
        if (localVideoTrack != null) {
            localVideoTrack.addSink(smallRenderer);
        }
        if (remoteVideoTrack != null) {
            remoteVideoTrack.addSink(fullRenderer);
        }
    }

    /** Turns the local camera and microphone on or off. */
    public synchronized void setEnabled(boolean enabled) {
        // Both tracks are created together, so checking the video track covers the audio track
        // too.
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(enabled);
            localAudioTrack.setEnabled(enabled);
        }
    }

    /** Returns whether the microphone is now on. */
    public synchronized boolean toggleMic() {
        // True only when the track exists, the enable call reports success, and the track is now
        // on. Turning the microphone off returns false.
        return localAudioTrack != null && localAudioTrack.setEnabled(!localAudioTrack.enabled()) && localAudioTrack.enabled();
    }

    public void switchCamera() {
        // Only camera capturers can switch; the null handler means there is no completion
        // callback.
        if (videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(null);
        }
    }

    public synchronized void prepareMatch(JSONObject connectionInfo) {
        // An absent uid gives an empty string. This must run before signals flow, since sendSignal
        // and sendReaction use this uid.
        peerUid = connectionInfo.optString(SocketProtocol.UID);
    }

    /**
     * False when no connection can be made. The stand-in transport sends frames uncompressed over
     * loopback, so it has no bitrate to cap.
     */
    public synchronized boolean createPeerConnection(List<PeerConnection.IceServer> iceServers, boolean videoEnabled,
                                                     int videoBitrate, boolean audioEnabled) {
        if (peerConnectionFactory == null) {
            return false;
        }
        // Closes any earlier connection and clears its flag, channel, remote track and pending
        // payloads before the new connection exists.
        closeConnection();
        // The link gets its connection only after creation, so callbacks fired while the factory
        // builds it fail current() and are dropped.
        Link link = new Link();
        peerConnection = peerConnectionFactory.createPeerConnection(iceServers, link);
        if (peerConnection == null) {
            return false;
        }
        link.connection = peerConnection;
        MediaStream stream = peerConnectionFactory.createLocalMediaStream("stream0");
        // A track is sent only when the match allows it and the track was built. For example,
        // videoEnabled false gives an audio-only stream.
        if (videoEnabled && localVideoTrack != null) {
            stream.addTrack(localVideoTrack);
        }
        if (audioEnabled && localAudioTrack != null) {
            stream.addTrack(localAudioTrack);
        }
        peerConnection.addStream(stream);
        // The drain runs on the executor after this method returns and releases the lock;
        // drainPendingSignals then takes the lock itself.
        EXECUTOR.execute(this::drainPendingSignals);
        return true;
    }

    /** The initiating side opens the data channel and makes the offer. */
    public synchronized void createOffer() {
        if (peerConnection == null) {
            return;
        }
        // Only the offering side creates the channel; the answering side gets it through
        // onDataChannel.
        dataChannel = peerConnection.createDataChannel("chat", new DataChannel.Init());
        Link link = new Link();
        link.connection = peerConnection;
        dataChannel.registerObserver(link);
        // The offer's result arrives in onCreateSuccess, which sets it as the local description
        // and sends it to the peer.
        peerConnection.createOffer(link, new MediaConstraints());
    }

    /** A signal from the peer; it waits while there is no connection, and candidates wait for the remote description. */
    public synchronized void handleSignal(String payload) {
        if (peerConnection == null) {
            pendingSignals.add(payload);
            return;
        }
        try {
            JSONObject signal = new JSONObject(payload);
            String type = signal.getString("type");
            if (type.equals("candidate")) {
                if (!remoteDescriptionSet) {
                    pendingSignals.add(payload);
                    return;
                }
                peerConnection.addIceCandidate(new IceCandidate(signal.getString("sdpMid"),
                        signal.getInt("sdpMLineIndex"), signal.getString("candidate")));
                return;
            }
            SessionDescription description = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(type), signal.getString("sdp"));
            Link link = new Link();
            link.connection = peerConnection;
            peerConnection.setRemoteDescription(link, description);
            // Set as soon as the description is handed over, not in onSetSuccess, so later
            // candidates are applied directly.
            remoteDescriptionSet = true;
            if (description.type == SessionDescription.Type.OFFER) {
                // The answer goes through the same link, so onCreateSuccess sends it.
                peerConnection.createAnswer(link, new MediaConstraints());
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A malformed payload is logged and dropped, not retried.
            Log.w(TAG, "Bad signal " + payload, e);
        }
    }

    public synchronized void drainPendingSignals() {
        if (peerConnection == null) {
            return;
        }
        // Copy and clear first, because handleSignal may put candidates back into pendingSignals
        // and that would change the list being iterated.
        List<String> signals = new ArrayList<>(pendingSignals);
        pendingSignals.clear();
        for (String signal : signals) {
            handleSignal(signal);
        }
    }

    public void sendMessage(String text) {
        // Each message gets a fresh random UUID as its id.
        send(new String[]{"type", "message", "id", UUID.randomUUID().toString(), "text", text});
    }

    public void sendReaction(String reaction, int index, String uid) {
        // A reaction for a null uid, or for any uid other than the current peer, is dropped
        // without notice.
        if (uid != null && uid.equals(peerUid)) {
            // The index travels as a string; for example, 3 becomes "3".
            send(new String[]{"type", "reaction", "index", String.valueOf(index), "reaction", reaction});
        }
    }

    /**
     * fields alternates keys and values, so its length must be even. The channel is read under the
     * lock but used outside it.
     */
    private void send(String[] fields) {
        DataChannel channel;
        synchronized (this) {
            channel = dataChannel;
        }
        try {
            JSONObject message = new JSONObject();
            for (int i = 0; i < fields.length; i += 2) {
                message.put(fields[i], fields[i + 1]);
            }
            // false marks a text message. A missing or closed channel only logs, and the message
            // is lost.
            if (channel == null || !channel.send(new DataChannel.Buffer(
                    ByteBuffer.wrap(message.toString().getBytes(StandardCharsets.UTF_8)), false))) {
                Log.w(TAG, "Data channel not open");
            }
        } catch (JSONException e) {
            Log.w(TAG, "Bad message", e);
        }
    }

    public synchronized void closeConnection() {
        if (dataChannel != null) {
            dataChannel.close();
        }
        if (peerConnection != null) {
            peerConnection.close();
        }
        // unroute runs before remoteVideoTrack is cleared, so the remote track's sinks are removed
        // too.
        unroute();
        // With no current connection, every Link of the closed connection fails current().
        peerConnection = null;
        dataChannel = null;
        remoteVideoTrack = null;
        remoteDescriptionSet = false;
        pendingSignals.clear();
    }

    /** Back to the idle media: camera and microphone on, local video in the full renderer. */
    public synchronized void resetMedia() {
        setEnabled(true);
        showLocalVideo();
    }

    public void endCall() {
        // Each step takes the lock itself, so endCall holds none of its own.
        closeConnection();
        resetMedia();
    }

    private void sendSignal(JSONObject payload) {
        try {
            // The peer payload is sent as JSON text inside data, next to the peer uid, under the
            // signal op code.
            JSONObject data = new JSONObject();
            data.put(SocketProtocol.UID, peerUid);
            data.put(SocketProtocol.PAYLOAD, payload.toString());
            JSONObject message = new JSONObject();
            message.put(SocketProtocol.KEY_OP_CODE, SocketProtocol.OP_SIGNAL);
            message.put(SocketProtocol.KEY_DATA, data);
            // AuthManager's socket carries the signal; a failure to build or send it is only
            // logged.
            AuthManager.getInstance().send(message);
        } catch (Exception e) {
            Log.w(TAG, "Signal not sent", e);
        }
    }

    /** The callbacks of one peer connection; they are dropped once that connection is no longer current. */
    private class Link implements PeerConnection.Observer, SdpObserver, DataChannel.Observer {
        PeerConnection connection;

        private boolean current() {
            synchronized (RtcEngine.this) {
                // Compared under the engine's lock, so it sees the latest peerConnection.
                return connection != null && connection == peerConnection;
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            if (current()) {
                try {
                    // This is the same shape that handleSignal reads for the candidate type.
                    sendSignal(new JSONObject().put("type", "candidate").put("sdpMid", candidate.sdpMid)
                            .put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp));
                } catch (JSONException e) {
                    Log.w(TAG, "Bad candidate", e);
                }
            }
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            if (current()) {
                App.getInstance().getEventBus().post(new IceConnectionChangeEvent(newState));
            }
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // The check and the routing happen under one lock, so no other route call can
            // interleave. Only the first video track is shown.
            synchronized (RtcEngine.this) {
                if (current() && !stream.videoTracks.isEmpty()) {
                    unroute();
                    remoteVideoTrack = stream.videoTracks.get(0);
                    route();
                }
            }
        }

        @Override
        public void onDataChannel(DataChannel channel) {
            synchronized (RtcEngine.this) {
                if (current()) {
                    // The answering side's channel becomes the engine's and is observed by this
                    // link, so messages from stale connections are dropped.
                    dataChannel = channel;
                    channel.registerObserver(this);
                }
            }
        }

        @Override
        public void onCreateSuccess(SessionDescription description) {
            if (current()) {
                // The description is set locally before it is sent as type and sdp, matching
                // handleSignal's description branch.
                connection.setLocalDescription(this, description);
                try {
                    sendSignal(new JSONObject().put("type", description.type.canonicalForm()).put("sdp", description.description));
                } catch (JSONException e) {
                    Log.w(TAG, "Bad description", e);
                }
            }
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Log.w(TAG, "SDP creation failed: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.w(TAG, "SDP set failed: " + error);
        }

        @Override
        public void onBufferedAmountChange(long previousAmount) {
        }

        @Override
        public void onStateChange() {
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            // The buffer is read first, and its bytes are decoded as UTF-8 JSON.
            byte[] bytes = new byte[buffer.data.remaining()];
            buffer.data.get(bytes);
            String uid;
            synchronized (RtcEngine.this) {
                if (!current()) {
                    return;
                }
                // The uid is captured under the lock, so the event names the peer of this
                // connection.
                uid = peerUid;
            }
            try {
                JSONObject message = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // Any other type is taken for a reaction and only logged; a missing key throws and
                // is logged below.
                if (message.getString("type").equals("message")) {
                    App.getInstance().getEventBus().post(new ChatMessageReceivedEvent(uid,
                            message.getString("id"), message.getString("text"), new Date()));
                } else {
                    Log.i(TAG, "Reaction " + message.getString("reaction") + " to message " + message.getString("index"));
                }
            } catch (JSONException e) {
                Log.w(TAG, "Bad data channel message", e);
            }
        }
    }
}
