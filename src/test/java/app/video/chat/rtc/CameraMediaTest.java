/*
 * Drives CameraActivity end to end against a StubServer, with a second user played in-process by
 * Peer. Both users sign up over HTTP, and Peer queues a search on its own WebSocket. The app then
 * presses match and makes the WebRTC offer, and Peer answers it. Tests read the activity's views,
 * the AppSession and EngineProvider singletons, and what Peer gets over its socket, its data
 * channel and ICE state changes. matchWithPeer must run before any in-match step. stop resets the
 * server and the engine, so the next test builds its own.
 */
package app.video.chat.rtc;

import static com.welbero.android.auth.SocketProtocol.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.welbero.android.activity.CameraActivity;
import com.welbero.android.api.ApiConfig;
import com.welbero.android.auth.AuthManager;
import com.welbero.android.session.AppSession;
import com.welbero.android.webrtc.format.LibYuvBridge;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.*;

import app.video.chat.config.AdConfig;
import app.video.chat.engine.EngineProvider;
import app.video.chat.event.FriendRequestReceivedEvent;
import app.video.chat.model.FriendStatus;
import app.video.chat.model.MatchState;
import app.video.chat.rtc.capture.FrameCapturer;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CameraMediaTest {
    private final OkHttpClient http = new OkHttpClient();
    /**
     * Bodies of each /match/stats request in arrival order; matchConnectsChatsAndEnds expects two
     * by the end of a match.
     */
    private final List<String> stats = new ArrayList<>();
    private final StubServer server = new StubServer() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            if (request.getPath().equals("/match/stats")) {
                // The body is cloned so reading it here leaves the buffer whole for
                // super.dispatch; ISO-8859-1 maps each byte to one char, so raw binary bytes can
                // be searched for in the string.
                stats.add(request.getBody().clone().readString(StandardCharsets.ISO_8859_1));
            }
            return super.dispatch(request);
        }
    };

    private CameraActivity activity;
    private Peer peer;

    @After
    public void stop() throws Exception {
        server.stop();
        // EngineProvider is a process-wide singleton; clearing its engine keeps one test's
        // capturer and peer connection out of the next test.
        EngineProvider.getInstance().engine = null;
    }

    @Test
    public void libYuvConvertsI420ToAbgr() {
        // A 4x2 I420 frame: 8 luma bytes, and with chroma halved in both directions 2x1 = 2 bytes
        // each for U and V; the output takes 4 bytes per pixel, 32 in all.
        ByteBuffer y = plane(4 * 2, 81), u = plane(2, 90), v = plane(2, 240), abgr = ByteBuffer.allocateDirect(4 * 2 * 4);
        new LibYuvBridge().i420ToAbgrInternal(y, 4, u, 2, v, 2, 4, 2, abgr);
        for (int i = 0; i < 8; i++) {
            // Bytes are signed in Java, so & 0xff reads a stored 255 as 255 rather than -1; the
            // first three bytes allow a delta of 2 for rounding, the fourth must be exactly 255.
            assertEquals(255, abgr.get(i * 4) & 0xff, 2);
            assertEquals(0, abgr.get(i * 4 + 1) & 0xff, 2);
            assertEquals(0, abgr.get(i * 4 + 2) & 0xff, 2);
            assertEquals(255, abgr.get(i * 4 + 3) & 0xff);
        }
    }

    /** The app and a second user on the server: matched, connected, chatting both ways, then the app cancels. */
    @Test
    public void matchConnectsChatsAndEnds() throws Exception {
        matchWithPeer();
        // The app creates the channel as the offering side, and it reaches Peer through
        // onDataChannel on a WebRTC thread, hence the wait for it to open.
        await(() -> peer.channel != null && peer.channel.state() == DataChannel.State.OPEN);
        peer.channel.send(new DataChannel.Buffer(ByteBuffer.wrap("{\"type\":\"message\",\"id\":\"1\",\"text\":\"hi\"}"
                .getBytes(StandardCharsets.UTF_8)), false));
        // One adapter row shows the app parsed the channel's JSON message and listed it.
        await(() -> activity.chatMessageAdapter.getCount() == 1);
        activity.messageEditText.setText("hello");
        activity.matchChatSendButton.performClick();
        // poll returns null after 5 seconds, which fails here with a NullPointerException instead
        // of hanging.
        assertTrue(peer.received.poll(5, TimeUnit.SECONDS).contains("hello"));

        activity.matchCancelButton.performClick();
        // Cancel must close the WebRTC connection itself, seen from Peer's side as a DISCONNECTED
        // ICE state, not only reset the UI.
        await(() -> peer.states.contains(PeerConnection.IceConnectionState.DISCONNECTED));
        await(() -> activity.smallCameraRenderer.getVisibility() == View.GONE && activity.menuContainer.getVisibility() == View.VISIBLE);
        assertEquals(MatchState.READY, AppSession.getInstance().matchState);
        // With matchStatsEnabled set in matchWithPeer, two stats posts arrive; the second must
        // carry a JPEG part, checked by its content type and the bytes a JPEG file opens with.
        await(() -> stats.size() == 2);
        assertTrue(stats.get(1).contains("image/jpeg") && stats.get(1).contains("\u00ff\u00d8\u00ff"));
    }

    /** In a match: report, a friend request the peer accepts, the peer's request tooltip, mic, camera; next searches again. */
    @Test
    public void inMatchActionsAndNext() throws Exception {
        matchWithPeer();
        // The report button hides once the report is made.
        activity.reportButton.performClick();
        await(() -> activity.reportButton.getVisibility() == View.GONE);
        activity.friendRequestButton.performClick();
        // The request travels through the server to Peer's socket, and the app's button then stays
        // disabled.
        await(() -> peer.types.contains(TYPE_FRIEND_REQUEST_RECEIVED));
        assertFalse(activity.friendRequestButton.isEnabled());
        // Peer accepts with its own token; peer.uid is the app user's id, taken from the
        // match-found message.
        http.newCall(new Request.Builder().url(server.baseUrl() + "/friends/" + peer.uid).header(HEADER_AUTHORIZATION, BEARER + peer.token)
                .put(RequestBody.create("{}", MediaType.get("application/json"))).build()).execute().close();
        await(() -> activity.currentMatch.friendStatus == FriendStatus.FRIEND);
        // Counting the decor view's children lets the tooltip show up as one added child.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int views = decor.getChildCount();
        activity.dispatchEvent(new FriendRequestReceivedEvent(activity.currentMatch.uid));
        // idleFor advances the paused main looper's clock by 150 ms, running tasks delayed up to
        // then, so a tooltip posted with such a delay has appeared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(views + 1, decor.getChildCount());

        activity.micSwitchButton.performClick();
        assertEquals(com.welbero.android.R.drawable.ic_baseline_mic_off_24, shadowOf(activity.micSwitchButton.getDrawable()).getCreatedFromResId());
        // The engine's capturer is a FrameCapturer here, and its last frame shows which camera is
        // feeding it.
        FrameCapturer camera = (FrameCapturer) EngineProvider.getInstance().engine.videoCapturer;
        int front = camera.getLastFrame().getPixel(0, 0);
        activity.cameraSwapButton.performClick();
        // A different first pixel after the swap shows frames now come from the other camera.
        await(() -> camera.getLastFrame().getPixel(0, 0) != front);

        activity.messageEditText.setText("bye");
        activity.matchChatSendButton.performClick();
        // One row: the "bye" just sent, since this test received no messages before it.
        assertEquals(1, activity.chatMessageAdapter.getCount());

        activity.matchNextButton.performClick();
        // Next both leaves the match and starts a new search, so the state goes straight to
        // SEARCHING with no current match.
        await(() -> AppSession.getInstance().matchState == MatchState.SEARCHING && activity.currentMatch == null);
        // The server tells the old partner that the app left.
        await(() -> peer.types.contains(TYPE_PEER_DISCONNECTED));
        // The searching screen holds nothing of the last match.
        assertEquals(0, activity.chatMessageAdapter.getCount());
        for (View view : new View[]{activity.friendRequestButton, activity.smallCameraRenderer, activity.bannerAdView, activity.matchMessagesListView}) {
            assertEquals(View.GONE, view.getVisibility());
        }
    }

    /** The app (alice) and a second user (bruno) on the server, matched and connected. */
    private void matchWithPeer() throws Exception {
        // AuthManager and AppSession are singletons that outlive a test, so a previous test's
        // socket and engine are dropped first.
        AuthManager.getInstance().disconnect();
        EngineProvider.getInstance().engine = null;
        // Port 0 lets the server take any free port; baseUrl and socketUrl then report it.
        server.start(0);
        ApiConfig.setBaseUrl(server.baseUrl());
        ApiConfig.setSocketUrl(server.socketUrl());
        // initializeApp throws if the default app already exists, and the Firebase registry
        // survives between tests in the same process.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("test").build());
        }
        AppSession.getInstance().authToken = signUp("alice");
        AppSession.getInstance().currentUser = new JSONObject();
        // Turns on the /match/stats posts that the stats list records.
        AdConfig.getInstance().matchStatsEnabled = true;
        peer = new Peer(signUp("bruno"));

        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        await(() -> activity.matchButtonsLayout.getVisibility() == View.VISIBLE);
        peer.send(OP_SEARCH, new JSONObject().put(REGION_PREFERENCE, REGION_GLOBAL).put(GENDER_PREFERENCE, GENDER_ANY));
        // The peer must be queued first: the later searcher makes the offer, and the peer only answers.
        Thread.sleep(500);
        activity.matchButton.performClick();

        // MATCH_LOADED follows once the server pairs the app with Peer, the other searcher.
        await(() -> AppSession.getInstance().matchState == MatchState.MATCH_LOADED);
        await(() -> activity.matchPeerProfileLayout.getVisibility() == View.VISIBLE);
        // The profile shows the veiled name Peer gave at sign-up.
        assertEquals("bruno", activity.peerVeiledNameTextView.getText().toString());
    }

    private static ByteBuffer plane(int size, int value) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        while (buffer.hasRemaining()) {
            buffer.put((byte) value);
        }
        return buffer;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds; each round first runs main-looper tasks
        // posted by socket or WebRTC threads, which these conditions depend on.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checked once more so a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    private String signUp(String name) throws Exception {
        // Signs in through the stub server's Google login with a token built from the name, and
        // returns data.token, which then authorizes both HTTP calls and the socket.
        JSONObject body = new JSONObject().put("token", "google-" + name).put("veiled_name", name).put("gender", "male");
        String reply = http.newCall(new Request.Builder().url(server.baseUrl() + "/auth/login-google")
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build()).execute().body().string();
        return new JSONObject(reply).getJSONObject("data").getString("token");
    }

    /** The second user: its own socket, and the answering side of the peer connection. */
    private final class Peer extends WebSocketListener implements PeerConnection.Observer, SdpObserver, DataChannel.Observer {
        final WebSocket socket;
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final BlockingQueue<PeerConnection.IceConnectionState> states = new LinkedBlockingQueue<>();
        final List<String> types = new CopyOnWriteArrayList<>();
        final String token;
        volatile DataChannel channel;
        PeerConnection connection;
        String uid;

        Peer(String token) throws InterruptedException {
            this.token = token;
            // newWebSocket connects asynchronously and its callbacks run on OkHttp threads; the
            // sleep gives the handshake time before Peer sends anything.
            socket = http.newWebSocket(new Request.Builder().url(server.socketUrl())
                    .header(HEADER_AUTHORIZATION, BEARER + token).build(), this);
            Thread.sleep(500);
        }

        void send(int op, JSONObject data) throws Exception {
            socket.send(new JSONObject().put(KEY_OP_CODE, op).put(KEY_DATA, data).toString());
        }

        void signal(String... fields) {
            try {
                JSONObject payload = new JSONObject();
                // fields are key, value pairs, so their count must be even: "type", "answer",
                // "sdp", x becomes {"type":"answer","sdp":x}.
                for (int i = 0; i < fields.length; i += 2) {
                    payload.put(fields[i], fields[i + 1]);
                }
                // The payload travels as a JSON string, addressed to the uid from the match-found
                // message, so signal works only after that message.
                send(OP_SIGNAL, new JSONObject().put(UID, uid).put(PAYLOAD, payload.toString()));
            } catch (Exception e) {
                // Observer callbacks cannot throw checked exceptions, so the failure is rethrown
                // as an AssertionError.
                throw new AssertionError(e);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject message = new JSONObject(text), data = message.optJSONObject(KEY_DATA);
                // Every message type is kept, so tests can wait for notices such as a friend
                // request or the partner leaving.
                types.add(message.getString(KEY_TYPE));
                if (message.getString(KEY_TYPE).equals(TYPE_MATCH_FOUND)) {
                    uid = data.getString(UID);
                    // The connection is built with an empty ICE server list, and Peer itself
                    // observes its events.
                    connection = PeerConnectionFactory.builder().createPeerConnectionFactory().createPeerConnection(new ArrayList<>(), this);
                } else if (message.getString(KEY_TYPE).equals(TYPE_PEER_SIGNAL)) {
                    JSONObject signal = new JSONObject(data.getString(PAYLOAD));
                    if (signal.getString("type").equals("candidate")) {
                        connection.addIceCandidate(new IceCandidate("0", 0, signal.getString("candidate")));
                    } else {
                        // Any signal that is not a candidate is taken as the app's offer; an
                        // answer is created right away, and onCreateSuccess sends it back.
                        connection.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.OFFER, signal.getString("sdp")));
                        connection.createAnswer(this, new MediaConstraints());
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override public void onIceCandidate(IceCandidate candidate) {
            // The same fixed mid and index are used in onMessage when the app's candidates are
            // added.
            signal("type", "candidate", "sdpMid", "0", "sdpMLineIndex", "0", "candidate", candidate.sdp);
        }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            states.add(state);
        }
        @Override public void onAddStream(MediaStream stream) { }
        @Override public void onDataChannel(DataChannel dataChannel) {
            // The observer is registered before channel is published; channel is volatile, so the
            // test thread sees the value set here.
            dataChannel.registerObserver(this);
            channel = dataChannel;
        }
        @Override public void onCreateSuccess(SessionDescription description) {
            connection.setLocalDescription(this, description);
            signal("type", "answer", "sdp", description.description);
        }
        @Override public void onSetSuccess() { }
        @Override public void onCreateFailure(String error) { }
        @Override public void onSetFailure(String error) { }
        @Override public void onBufferedAmountChange(long amount) { }
        @Override public void onStateChange() { }
        @Override public void onMessage(DataChannel.Buffer buffer) {
            // Copies the buffer's remaining bytes and decodes them as UTF-8 for the test thread to
            // poll.
            byte[] bytes = new byte[buffer.data.remaining()];
            buffer.data.get(bytes);
            received.add(new String(bytes, StandardCharsets.UTF_8));
        }
    }
}
