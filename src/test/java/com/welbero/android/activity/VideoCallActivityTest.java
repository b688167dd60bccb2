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

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.core.event.CallRejectedEvent;
import app.chat.core.model.CallUser;
import app.video.chat.model.MatchState;
import app.video.chat.model.WebSocketStatus;
import server.StubServer;

/** The app (alice, through AuthManager) and friends on their own sockets, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallActivityTest {
    private final OkHttpClient http = new OkHttpClient();
    private final StubServer server = new StubServer();
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private JSONObject alice;
    private Peer bob;

    @Before
    public void setUp() throws Exception {
        server.start(0);
        ApiConfig.setBaseUrl(server.baseUrl());
        ApiConfig.setSocketUrl(server.socketUrl());
        alice = signUp("alice");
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
        server.stop();
    }

    @Test
    public void declinedCallEndsTheCallerAndPostsTheRejection() throws Exception {
        VideoCallActivity activity = call();
        assertEquals("bobby", activity.veiledNameTextView.getText().toString());
        String id = bob.next(TYPE_INCOMING_VIDEO_CALL).getString(VIDEO_CALL_UID);
        await(() -> activity.callStatusTextView.getText().toString().equals("Ringing…"));

        bob.send(OP_CALL_REJECT, VIDEO_CALL_UID, id);
        await(activity::isFinishing);
        assertEquals(MatchState.READY, AppSession.getInstance().matchState);
        assertTrue(events.stream().anyMatch(e -> e instanceof CallRejectedEvent
                && ((CallRejectedEvent) e).chatUid.equals(bob.uid)));
    }

    @Test
    public void secondIncomingCallWhileRingingIsRefused() throws Exception {
        Peer carol = new Peer(signUp("carol"));
        bob.send(OP_CALL_REQUEST, UID, alice.getString("uid"));
        VideoCallActivity activity = open("INCOMING_VIDEO_CALL", nextCall());
        assertEquals(View.VISIBLE, activity.acceptButton.getVisibility());
        assertEquals(MatchState.VIDEO_INCOMING_CALL, AppSession.getInstance().matchState);

        carol.send(OP_CALL_REQUEST, UID, alice.getString("uid"));
        assertEquals(alice.getString("uid"), carol.next(TYPE_VIDEO_CALL_REJECTED).getString(UID));
        assertFalse(activity.isFinishing());

        activity.declineButton.performClick();
        assertEquals(alice.getString("uid"), bob.next(TYPE_VIDEO_CALL_REJECTED).getString(UID));
        assertEquals(MatchState.READY, AppSession.getInstance().matchState);
    }

    private VideoCallActivity call() throws Exception {
        return open("OUTGOING_VIDEO_CALL", new VideoCallData(0, false, 0, "", true, null, false, false, 0, false, false,
                new CallUser(bob.uid, "bobby", true, "", "XX", "", "", "")));
    }

    private VideoCallData nextCall() throws InterruptedException {
        for (Object e; (e = events.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (e instanceof VideoCallData) return (VideoCallData) e;
        }
        throw new AssertionError("no call");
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

    /** Signs up and befriends alice (when she exists): {token, uid}. */
    private JSONObject signUp(String name) throws Exception {
        JSONObject body = new JSONObject().put("token", name).put("veiled_name", name).put("gender", "male");
        JSONObject me = new JSONObject(post("/auth/login-google", null, body.toString())).getJSONObject("data");
        me.put("uid", me.getJSONObject("user").getString("uid"));
        if (alice != null) {
            post("/friends/" + alice.getString("uid"), me.getString("token"), "{}");
            post("/friends/" + me.getString("uid"), alice.getString("token"), "{}");
        }
        return me;
    }

    private String post(String path, String token, String body) throws Exception {
        Request.Builder request = new Request.Builder().url(server.baseUrl() + path);
        if (token != null) request.header(HEADER_AUTHORIZATION, BEARER + token);
        RequestBody json = RequestBody.create(body, MediaType.get("application/json"));
        return http.newCall((token == null ? request.post(json) : request.put(json)).build()).execute().body().string();
    }

    /** Another user's socket. */
    private final class Peer extends WebSocketListener {
        final String uid;
        final WebSocket socket;
        final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

        Peer(JSONObject me) throws Exception {
            uid = me.getString("uid");
            socket = http.newWebSocket(new Request.Builder().url(server.socketUrl())
                    .header(HEADER_AUTHORIZATION, BEARER + me.getString("token")).build(), this);
            Thread.sleep(300);
        }

        void send(int op, String key, String value) throws Exception {
            socket.send(new JSONObject().put(KEY_OP_CODE, op).put(KEY_DATA, new JSONObject().put(key, value)).toString());
        }

        JSONObject next(String type) throws Exception {
            for (JSONObject m; (m = received.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (m.getString(KEY_TYPE).equals(type)) return m.getJSONObject(KEY_DATA);
            }
            throw new AssertionError("no " + type);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                received.add(new JSONObject(text));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }
}
