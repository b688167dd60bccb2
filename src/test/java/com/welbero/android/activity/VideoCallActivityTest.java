package com.welbero.android.activity;

import static com.welbero.android.auth.SocketProtocol.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.welbero.android.api.ApiConfig;
import com.welbero.android.auth.AuthManager;
import com.welbero.android.base.App;
import com.welbero.android.event.VideoCallData;
import com.welbero.android.session.AppSession;

import java.util.ArrayList;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import okhttp3.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.*;

import app.chat.core.event.CallRejectedEvent;
import app.chat.core.model.CallUser;
import app.video.chat.engine.EngineProvider;
import app.video.chat.model.MatchState;
import app.video.chat.model.WebSocketStatus;
import server.StubServer;

/** The app (alice, through AuthManager) and her friends on their own sockets, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallActivityTest {
    private final OkHttpClient http = new OkHttpClient();
    private final StubServer server = new StubServer();
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private JSONObject alice;
    private String aliceUid;
    private Peer bob;

    @Before
    public void setUp() throws Exception {
        server.start(0);
        ApiConfig.setBaseUrl(server.baseUrl());
        ApiConfig.setSocketUrl(server.socketUrl());
        alice = signUp("alice");
        aliceUid = alice.getString("uid");
        bob = new Peer(signUp("bobby"));
        AppSession.getInstance().authToken = alice.getString("token");
        AppSession.getInstance().matchState = MatchState.READY;
        App.getInstance().getEventBus().subject.c(events::add, Throwable::printStackTrace);
        AuthManager.getInstance().connect();
        await(() -> AuthManager.getInstance().getStatus() == WebSocketStatus.CONNECTED);
    }

    @After
    public void tearDown() throws Exception {
        AuthManager.getInstance().logout();
        EngineProvider.getInstance().engine = null;
        server.stop();
    }

    @Test
    public void acceptedCallConnectsBothAndHangUpEndsIt() throws Exception {
        VideoCallActivity activity = call();
        assertEquals(MatchState.VIDEO_OUTGOING_CALL, AppSession.getInstance().matchState);
        JSONObject incoming = bob.next(TYPE_INCOMING_VIDEO_CALL);
        assertEquals(aliceUid, incoming.getString(USER_UID));
        await(() -> EngineProvider.getInstance().engine.initialized);

        bob.send(OP_CALL_ACCEPT, VIDEO_CALL_UID, incoming.getString(VIDEO_CALL_UID));
        await(() -> bob.connected && activity.callerLayout.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.hangUpButton.getVisibility());
        assertEquals(MatchState.VIDEO_OUTGOING_CALL, AppSession.getInstance().matchState);

        activity.hangUpButton.performClick();
        assertEquals(aliceUid, bob.next(TYPE_VIDEO_CALL_ENDED).getString(UID));
        assertTrue(activity.isFinishing());
        assertEquals(MatchState.READY, AppSession.getInstance().matchState);
    }

    @Test
    public void declinedCallEndsTheCallerAndPostsTheRejection() throws Exception {
        VideoCallActivity activity = call();
        assertEquals("bobby", activity.veiledNameTextView.getText().toString());
        assertEquals(View.VISIBLE, activity.verifiedImageView.getVisibility());
        String id = bob.next(TYPE_INCOMING_VIDEO_CALL).getString(VIDEO_CALL_UID);
        await(() -> activity.callStatusTextView.getText().toString().equals("Ringing…"));

        bob.send(OP_CALL_REJECT, VIDEO_CALL_UID, id);
        await(activity::isFinishing);
        assertEquals(MatchState.READY, AppSession.getInstance().matchState);
        assertTrue(events.stream().anyMatch(e -> e instanceof CallRejectedEvent && ((CallRejectedEvent) e).chatUid.equals(bob.uid)));
    }

    @Test
    public void secondIncomingCallWhileRingingIsRefused() throws Exception {
        Peer carol = new Peer(signUp("carol"));
        bob.send(OP_CALL_REQUEST, UID, aliceUid);
        Object call;
        do call = events.poll(5, TimeUnit.SECONDS); while (call != null && !(call instanceof VideoCallData));
        VideoCallActivity activity = open("INCOMING_VIDEO_CALL", (VideoCallData) call);
        assertEquals("bobby", activity.veiledNameTextView.getText().toString());
        assertEquals(MatchState.VIDEO_INCOMING_CALL, AppSession.getInstance().matchState);

        carol.send(OP_CALL_REQUEST, UID, aliceUid);
        assertEquals(aliceUid, carol.next(TYPE_VIDEO_CALL_REJECTED).getString(UID));
        assertFalse(activity.isFinishing());

        activity.declineButton.performClick();
        assertEquals(aliceUid, bob.next(TYPE_VIDEO_CALL_REJECTED).getString(UID));
        assertEquals(MatchState.READY, AppSession.getInstance().matchState);
    }

    private VideoCallActivity call() {
        return open("OUTGOING_VIDEO_CALL", new VideoCallData(0, false, 0, "", true, null, false, false, 0, false, false,
                new CallUser(bob.uid, "bobby", true, "", "XX", "", "", "")));
    }

    private VideoCallActivity open(String type, VideoCallData data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoCallActivity.class)
                .putExtra("type", type).putExtra("action", "NONE").putExtra("videoCallData", data);
        return Robolectric.buildActivity(VideoCallActivity.class, intent).setup().get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static JSONObject json(Object... fields) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < fields.length; i += 2) object.put((String) fields[i], fields[i + 1]);
            return object;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Signs up and befriends alice (when she exists): {token, uid}. */
    private JSONObject signUp(String name) throws Exception {
        JSONObject me = new JSONObject(request("/auth/login-google", null, json("token", name, "veiled_name", name, "gender", "male")))
                .getJSONObject("data");
        me.put("uid", me.getJSONObject("user").getString("uid"));
        if (alice != null) {
            request("/friends/" + aliceUid, me.getString("token"), json());
            request("/friends/" + me.getString("uid"), alice.getString("token"), json());
        }
        return me;
    }

    /** POST without a token, PUT with one. */
    private String request(String path, String token, JSONObject body) throws Exception {
        Request.Builder request = new Request.Builder().url(server.baseUrl() + path);
        RequestBody json = RequestBody.create(body.toString(), MediaType.get("application/json"));
        if (token != null) request.header(HEADER_AUTHORIZATION, BEARER + token).put(json);
        return http.newCall((token == null ? request.post(json) : request).build()).execute().body().string();
    }

    /** Another user's socket, and the answering side of a call's peer connection. */
    private final class Peer extends WebSocketListener implements PeerConnection.Observer, SdpObserver {
        final String uid;
        final WebSocket socket;
        final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        PeerConnection connection;
        String peer;
        volatile boolean connected;

        Peer(JSONObject me) throws Exception {
            uid = me.getString("uid");
            socket = http.newWebSocket(new Request.Builder().url(server.socketUrl())
                    .header(HEADER_AUTHORIZATION, BEARER + me.getString("token")).build(), this);
            Thread.sleep(300);
        }

        void send(int op, Object... data) {
            socket.send(json(KEY_OP_CODE, op, KEY_DATA, json(data)).toString());
        }

        JSONObject next(String type) throws Exception {
            for (JSONObject m; (m = received.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (m.getString(KEY_TYPE).equals(type)) return m.getJSONObject(KEY_DATA);
            }
            throw new AssertionError("no " + type);
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject message = new JSONObject(text), data = message.getJSONObject(KEY_DATA);
                received.add(message);
                if (message.getString(KEY_TYPE).equals(TYPE_VIDEO_CALL_ACCEPTED)) {
                    peer = data.getString(UID);
                    connection = PeerConnectionFactory.builder().createPeerConnectionFactory().createPeerConnection(new ArrayList<>(), this);
                } else if (message.getString(KEY_TYPE).equals(TYPE_PEER_SIGNAL)) {
                    JSONObject signal = new JSONObject(data.getString(PAYLOAD));
                    if (signal.getString("type").equals("candidate")) {
                        connection.addIceCandidate(new IceCandidate("0", 0, signal.getString("candidate")));
                    } else {
                        connection.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.OFFER, signal.getString("sdp")));
                        connection.createAnswer(this, new MediaConstraints());
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        @Override public void onIceCandidate(IceCandidate candidate) {
            send(OP_SIGNAL, UID, peer, PAYLOAD, json("type", "candidate", "sdpMid", "0", "sdpMLineIndex", 0, "candidate", candidate.sdp).toString());
        }
        @Override public void onCreateSuccess(SessionDescription description) {
            connection.setLocalDescription(this, description);
            send(OP_SIGNAL, UID, peer, PAYLOAD, json("type", "answer", "sdp", description.description).toString());
        }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            connected = state == PeerConnection.IceConnectionState.CONNECTED;
        }
        @Override public void onAddStream(MediaStream stream) { }
        @Override public void onDataChannel(DataChannel channel) { }
        @Override public void onSetSuccess() { }
        @Override public void onCreateFailure(String error) { }
        @Override public void onSetFailure(String error) { }
    }
}
