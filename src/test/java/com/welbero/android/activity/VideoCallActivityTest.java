/*
 * Tests video calls end to end on a StubServer. Alice is the app's signed-in user, and each friend
 * is a Peer on his own raw socket. setUp signs alice up, connects her socket, sets up Firebase
 * once per process and opens the camera screen. It then waits for the call engine and the READY
 * state. The tests start, accept, decline and hang up calls from the friends list, a chat and the
 * camera screen. Peers answer through socket op codes and, when accepted, a real WebRTC peer
 * connection whose offer and candidates arrive as signals. tearDown logs out, drops the engine and
 * stops the server.
 */
package com.welbero.android.activity;

import static com.welbero.android.auth.SocketProtocol.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.firebase.*;
import com.welbero.android.R;
import com.welbero.android.api.ApiConfig;
import com.welbero.android.auth.AuthManager;
import com.welbero.android.session.AppSession;

import java.util.ArrayList;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import okhttp3.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.webrtc.*;

import app.chat.core.model.Chat;
import app.video.chat.engine.EngineProvider;
import app.video.chat.model.*;
import server.StubServer;

/** The app (alice, her camera screen under the others) and her friends on their own sockets, on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A client separate from the app's, used for sign-ups and the peers' sockets.
     */
    private final OkHttpClient http = new OkHttpClient();
    private final StubServer server = new StubServer();
    private JSONObject alice;
    private String aliceUid;
    private Peer bob;
    private CameraActivity camera;

    @Before
    public void setUp() throws Exception {
        server.start(0);
        ApiConfig.setBaseUrl(server.baseUrl());
        ApiConfig.setSocketUrl(server.socketUrl());
        // Alice is signed up while the alice field is still null, so signUp befriends no one; bob
        // is signed up afterwards and befriended with her.
        alice = signUp("alice");
        aliceUid = alice.getString("uid");
        bob = new Peer(signUp("bobby"));
        AppSession.getInstance().authToken = alice.getString("token");
        AppSession.getInstance().currentUser = alice;
        AppSession.getInstance().matchState = MatchState.READY;
        AuthManager.getInstance().connect();
        await(() -> AuthManager.getInstance().getStatus() == WebSocketStatus.CONNECTED);
        // FirebaseApp.initializeApp throws if the default app already exists, and it persists
        // across tests in one process.
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("test").build());
        }
        camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The camera screen must have initialized the engine and left the state at READY before
        // any call starts.
        await(() -> EngineProvider.getInstance().engine.initialized && AppSession.getInstance().matchState == MatchState.READY);
    }

    @After
    public void tearDown() throws Exception {
        AuthManager.getInstance().logout();
        // Clears the engine held by the EngineProvider singleton so it is not carried into the
        // next test.
        EngineProvider.getInstance().engine = null;
        server.stop();
    }

    @Test
    public void acceptedCallFromFriendsConnectsBothAndHangUpEndsIt() throws Exception {
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        await(() -> friends.recyclerView.findViewHolderForAdapterPosition(0) != null);
        // The first friend row opens a dialog whose call button starts VideoCallActivity, which is
        // then built from that intent.
        friends.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.callImageButton).performClick();
        VideoCallActivity activity = Robolectric.buildActivity(VideoCallActivity.class, shadowOf(friends).getNextStartedActivity()).setup().get();
        assertEquals(MatchState.VIDEO_OUTGOING_CALL, AppSession.getInstance().matchState);
        // Bob's socket gets the incoming call carrying alice's uid and the call's id.
        JSONObject incoming = bob.next(TYPE_INCOMING_VIDEO_CALL);
        assertEquals(aliceUid, incoming.getString(USER_UID));

        // Accepting makes bob create his peer connection and answer alice's offer, and connected
        // turns true once ICE connects.
        bob.send(OP_CALL_ACCEPT, VIDEO_CALL_UID, incoming.getString(VIDEO_CALL_UID));
        await(() -> bob.connected && activity.callerLayout.getVisibility() == View.GONE);
        // The state stays VIDEO_OUTGOING_CALL while the call runs and returns to READY only on
        // hang-up.
        assertEquals(MatchState.VIDEO_OUTGOING_CALL, AppSession.getInstance().matchState);

        activity.hangUpButton.performClick();
        assertEquals(aliceUid, bob.next(TYPE_VIDEO_CALL_ENDED).getString(UID));
        assertTrue(activity.isFinishing());
        assertEquals(MatchState.READY, AppSession.getInstance().matchState);
    }

    @Test
    public void declinedCallEndsTheCallerAndTheChatShowsTheRejection() throws Exception {
        // The chat screen is opened on bob's uid and name, with the verified flag set.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("chat", new Chat(bob.uid, "bobby", true, "", "XX", "", 0))).setup();
        chat.get().videoCallButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        ActivityController<VideoCallActivity> call = Robolectric.buildActivity(VideoCallActivity.class, shadowOf(chat.get()).getNextStartedActivity());
        // The chat is paused before the call screen is set up, and resumed after the call ends,
        // which is when its rejection toast must show.
        chat.pause();
        VideoCallActivity activity = call.setup().get();
        assertEquals("bobby", activity.veiledNameTextView.getText().toString());
        assertEquals(View.VISIBLE, activity.verifiedImageView.getVisibility());
        String id = bob.next(TYPE_INCOMING_VIDEO_CALL).getString(VIDEO_CALL_UID);
        // The caller shows "Ringing…" while the call waits for bob.
        await(() -> activity.callStatusTextView.getText().toString().equals("Ringing…"));

        bob.send(OP_CALL_REJECT, VIDEO_CALL_UID, id);
        await(activity::isFinishing);
        assertEquals(MatchState.READY, AppSession.getInstance().matchState);
        call.pause();
        chat.resume();
        call.stop().destroy();
        assertEquals("The call was rejected.", ShadowToast.getTextOfLatestToast());
    }

    /** The camera screen opens the incoming call, then ignores the call's own progress; a second caller is refused. */
    @Test
    public void otherCallsAreIgnoredWhileOneRingsOrRuns() throws Exception {
        Peer carol = new Peer(signUp("carol"));
        bob.send(OP_CALL_REQUEST, UID, aliceUid);
        // Bob's request makes the camera screen start the incoming call screen.
        await(() -> shadowOf(camera).peekNextStartedActivity() != null);
        VideoCallActivity activity = Robolectric.buildActivity(VideoCallActivity.class, shadowOf(camera).getNextStartedActivity()).setup().get();
        assertEquals(MatchState.VIDEO_INCOMING_CALL, AppSession.getInstance().matchState);

        carol.send(OP_CALL_REQUEST, UID, aliceUid);
        // Carol calls while bob's call is ringing and is refused at once with alice's uid.
        assertEquals(aliceUid, carol.next(TYPE_VIDEO_CALL_REJECTED).getString(UID));
        activity.acceptButton.performClick();
        String id = bob.next(TYPE_VIDEO_CALL_ACCEPTED).getString(VIDEO_CALL_UID);
        await(() -> activity.hangUpButton.getVisibility() == View.VISIBLE);
        bob.send(OP_CALL_HANGUP, VIDEO_CALL_UID, id);
        await(activity::isFinishing);
        assertEquals(MatchState.READY, AppSession.getInstance().matchState);
        // The camera screen started no second call screen while the call rang or ran.
        assertNull(shadowOf(camera).getNextStartedActivity());
    }

    /**
     * Polls for up to 300 rounds of looper idling and 50 ms sleep, about fifteen seconds, before
     * failing.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static JSONObject json(Object... fields) {
        try {
            JSONObject object = new JSONObject();
            // Fields come as key, value pairs; a non-String key or an odd count ends in an
            // AssertionError.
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
        // The uid is copied from data.user to the top level, where tests read it.
        me.put("uid", me.getJSONObject("user").getString("uid"));
        if (alice != null) {
            // Each side PUTs the other's uid to /friends, so the friendship is made from both
            // ends.
            request("/friends/" + aliceUid, me.getString("token"), json());
            request("/friends/" + me.getString("uid"), alice.getString("token"), json());
        }
        return me;
    }

    /** POST without a token, PUT with one. */
    private String request(String path, String token, JSONObject body) throws Exception {
        Request.Builder request = new Request.Builder().url(server.baseUrl() + path);
        RequestBody json = RequestBody.create(body.toString(), MediaType.get("application/json"));
        // With a token the request is a PUT carrying the Bearer header; without one it becomes a
        // POST.
        if (token != null) request.header(HEADER_AUTHORIZATION, BEARER + token).put(json);
        return http.newCall((token == null ? request.post(json) : request).build()).execute().body().string();
    }

    /** A friend's socket, and the answering side of a call with alice. */
    private final class Peer extends WebSocketListener implements PeerConnection.Observer, SdpObserver {
        final String uid;
        final WebSocket socket;
        /**
         * Filled on OkHttp's socket thread and drained by next on the test thread.
         */
        final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        PeerConnection connection;
        /**
         * Written by WebRTC's callback thread and read by the test's await.
         */
        volatile boolean connected;

        Peer(JSONObject me) throws Exception {
            uid = me.getString("uid");
            socket = http.newWebSocket(new Request.Builder().url(server.socketUrl())
                    .header(HEADER_AUTHORIZATION, BEARER + me.getString("token")).build(), this);
            // Gives the socket time to open before the test sends through it, since nothing waits
            // for onOpen.
            Thread.sleep(300);
        }

        void send(int op, Object... data) {
            // Every frame is an envelope of op code and data, with the data built from the same
            // key, value pairs.
            socket.send(json(KEY_OP_CODE, op, KEY_DATA, json(data)).toString());
        }

        /**
         * Skips messages of other types until one matches, waiting up to five seconds for each,
         * and fails with "no" and the type if none comes.
         */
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
                    // The peer connection is created only when the call is accepted and uses no
                    // ICE servers.
                    connection = PeerConnectionFactory.builder().createPeerConnectionFactory().createPeerConnection(new ArrayList<>(), this);
                } else if (message.getString(KEY_TYPE).equals(TYPE_PEER_SIGNAL)) {
                    JSONObject signal = new JSONObject(data.getString(PAYLOAD));
                    // A signal that is not a candidate is taken as alice's offer.
                    if (signal.getString("type").equals("candidate")) {
                        connection.addIceCandidate(new IceCandidate("0", 0, signal.getString("candidate")));
                    } else {
                        // Setting the offer as the remote description and asking for an answer
                        // leads to onCreateSuccess, which sends the answer back to alice.
                        connection.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.OFFER, signal.getString("sdp")));
                        connection.createAnswer(this, new MediaConstraints());
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        @Override public void onIceCandidate(IceCandidate candidate) {
            // Each local candidate is sent to alice as a JSON string payload inside a signal.
            send(OP_SIGNAL, UID, aliceUid, PAYLOAD, json("type", "candidate", "sdpMid", "0", "sdpMLineIndex", 0, "candidate", candidate.sdp).toString());
        }
        @Override public void onCreateSuccess(SessionDescription description) {
            connection.setLocalDescription(this, description);
            send(OP_SIGNAL, UID, aliceUid, PAYLOAD, json("type", "answer", "sdp", description.description).toString());
        }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            // True only while ICE is CONNECTED; any later change sets it back to false.
            connected = state == PeerConnection.IceConnectionState.CONNECTED;
        }
        @Override public void onAddStream(MediaStream stream) { }
        @Override public void onDataChannel(DataChannel channel) { }
        @Override public void onSetSuccess() { }
        @Override public void onCreateFailure(String error) { }
        @Override public void onSetFailure(String error) { }
    }
}
