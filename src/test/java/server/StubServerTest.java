package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welbero.android.auth.SocketProtocol;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StubServerTest {
    private final OkHttpClient client = new OkHttpClient();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        server.searchTimeoutMs = 300;
        server.start(0);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private JSONObject call(String token, String method, String path, RequestBody body) throws Exception {
        Request.Builder b = new Request.Builder().url(server.baseUrl() + path).method(method, body);
        if (token != null) b.header("Authorization", "Bearer " + token);
        try (Response r = client.newCall(b.build()).execute()) {
            return new JSONObject(r.body().string());
        }
    }

    private static RequestBody json(JSONObject o) {
        return RequestBody.create(o.toString(), MediaType.get("application/json"));
    }

    /** Signs up a user through the Google login and returns {token, uid}. */
    private String[] signUp(String name, String gender, String country) throws Exception {
        JSONObject body = new JSONObject().put("token", "google-" + name).put("veiled_name", name).put("gender", gender)
                .put("locale_info", new JSONObject().put("language_code", "en").put("country_code", country));
        JSONObject data = call(null, "POST", "/auth/login-google", json(body)).getJSONObject("data");
        JSONObject user = data.getJSONObject("user");
        return new String[]{data.getString("token"), user.getString("uid")};
    }

    private final class Socket extends WebSocketListener {
        final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();
        final BlockingQueue<Integer> failures = new LinkedBlockingQueue<>();
        final CountDownLatch opened = new CountDownLatch(1);
        final WebSocket ws;

        Socket(String token) {
            Request.Builder b = new Request.Builder().url(server.socketUrl());
            if (token != null) b.header(SocketProtocol.HEADER_AUTHORIZATION, SocketProtocol.BEARER + token);
            ws = client.newWebSocket(b.build(), this);
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            opened.countDown();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                inbox.add(new JSONObject(text));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            failures.add(response == null ? -1 : response.code());
        }

        void send(int op, JSONObject data) throws Exception {
            ws.send(new JSONObject().put(SocketProtocol.KEY_OP_CODE, op).put(SocketProtocol.KEY_DATA, data).toString());
        }

        JSONObject next(String type) throws Exception {
            JSONObject m = inbox.poll(5, TimeUnit.SECONDS);
            assertEquals(type, m == null ? null : m.getString(SocketProtocol.KEY_TYPE));
            return m.getJSONObject(SocketProtocol.KEY_DATA);
        }
    }

    private static JSONObject search(String region, String gender) throws Exception {
        return new JSONObject().put(SocketProtocol.REGION_PREFERENCE, region).put(SocketProtocol.GENDER_PREFERENCE, gender);
    }

    @Test
    public void twoSearchersAreMatchedRelaySignalsAndLeave() throws Exception {
        String[] a = signUp("alice", "female", "DE"), b = signUp("bob", "male", "FR");
        Socket sa = new Socket(a[0]), sb = new Socket(b[0]);
        sa.send(SocketProtocol.OP_SEARCH, search("GLOBAL", "ANY"));
        sb.send(SocketProtocol.OP_SEARCH, search("DE", "FEMALE"));
        // bob pays for his gender preference
        assertEquals(server.startDiamonds - server.genderPreferenceCost, sb.next(SocketProtocol.TYPE_DIAMONDS_UPDATED).getInt("diamonds"));
        JSONObject ma = sa.next(SocketProtocol.TYPE_MATCH_FOUND), mb = sb.next(SocketProtocol.TYPE_MATCH_FOUND);
        assertEquals(b[1], ma.getString(SocketProtocol.UID));
        assertEquals(a[1], mb.getString(SocketProtocol.UID));
        assertNotEquals(ma.getBoolean(SocketProtocol.INITIATOR), mb.getBoolean(SocketProtocol.INITIATOR));

        sa.send(SocketProtocol.OP_SIGNAL, new JSONObject().put("uid", b[1]).put("payload", "{\"sdp\":\"offer\"}"));
        JSONObject signal = sb.next(SocketProtocol.TYPE_PEER_SIGNAL);
        assertEquals(a[1], signal.getString("uid"));
        assertEquals("{\"sdp\":\"offer\"}", signal.getString("payload"));

        sb.send(SocketProtocol.OP_LEAVE, new JSONObject().put("uid", a[1]));
        assertEquals(b[1], sa.next(SocketProtocol.TYPE_PEER_DISCONNECTED).getString("uid"));
        // after the leave, signals are no longer relayed
        sb.send(SocketProtocol.OP_SIGNAL, new JSONObject().put("uid", a[1]).put("payload", "late"));
        assertNull(sa.inbox.poll(300, TimeUnit.MILLISECONDS));
        // the matched user is now a suggestion
        JSONObject suggestion = call(a[0], "GET", "/friend-suggestions", null).getJSONArray("data").getJSONObject(0);
        assertEquals("bob", suggestion.getString("veiled_name"));
    }

    @Test
    public void searchErrorsComeFromTheServersState() throws Exception {
        String[] a = signUp("carol", "female", "DE"), b = signUp("dave", "male", "FR");
        server.genderPreferenceCost = 1000;
        Socket sa = new Socket(a[0]), sb = new Socket(b[0]);
        sa.send(SocketProtocol.OP_SEARCH, search("GLOBAL", "MALE"));
        assertEquals(SocketProtocol.MATCH_ERROR_INSUFFICIENT_DIAMONDS, sa.next(SocketProtocol.TYPE_MATCH_ERROR).getInt("code"));
        sa.send(SocketProtocol.OP_SEARCH, search("Moon", "ANY"));
        assertEquals(SocketProtocol.MATCH_ERROR_REGION, sa.next(SocketProtocol.TYPE_MATCH_ERROR).getInt("code"));
        // both want French users, but carol is German: nobody fits, both time out
        sa.send(SocketProtocol.OP_SEARCH, search("FR", "ANY"));
        sb.send(SocketProtocol.OP_SEARCH, search("FR", "ANY"));
        assertEquals(SocketProtocol.MATCH_ERROR_NOT_FOUND, sa.next(SocketProtocol.TYPE_MATCH_ERROR).getInt("code"));
        assertEquals(SocketProtocol.MATCH_ERROR_NOT_FOUND, sb.next(SocketProtocol.TYPE_MATCH_ERROR).getInt("code"));
        // a second socket of the same user and a socket without a session are refused
        assertEquals(SocketProtocol.HTTP_ALREADY_CONNECTED, (int) new Socket(a[0]).failures.poll(5, TimeUnit.SECONDS));
        assertEquals(SocketProtocol.HTTP_UNAUTHORIZED, (int) new Socket(null).failures.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void loginFriendsAndChats() throws Exception {
        JSONObject unknown = call(null, "POST", "/auth/login-google", json(new JSONObject().put("token", "google-erin")));
        assertFalse(unknown.getBoolean("status"));
        String[] e = signUp("erin", "female", "US"), f = signUp("frank", "male", "US");
        JSONObject again = call(null, "POST", "/auth/login-google", json(new JSONObject().put("token", "google-erin")));
        assertEquals(e[1], again.getJSONObject("data").getJSONObject("user").getString("uid"));
        assertFalse(call(null, "POST", "/auth/veiled-name", json(new JSONObject().put("veiled_name", "FRANK"))).getBoolean("status"));
        assertEquals(401, client.newCall(new Request.Builder().url(server.baseUrl() + "/user").build()).execute().code());

        Socket sf = new Socket(f[0]);
        sf.opened.await(5, TimeUnit.SECONDS); // the friend request below is sent only to a socket the server knows
        RequestBody empty = RequestBody.create("", MediaType.get("application/json"));
        assertFalse(call(e[0], "POST", "/chats/" + f[1] + "/text", json(new JSONObject().put("message", "hi"))).getBoolean("status"));
        assertTrue(call(e[0], "PUT", "/friends/" + f[1], empty).getBoolean("status"));
        assertEquals(e[1], sf.next(SocketProtocol.TYPE_FRIEND_REQUEST_RECEIVED).getString("uid"));
        assertEquals(1, call(f[0], "GET", "/user", null).getJSONObject("data").getInt("friend_request_count"));
        assertEquals("FRIEND", call(f[0], "PUT", "/friends/" + e[1], empty).getJSONObject("data").getString("friend_status"));

        for (String text : new String[]{"one", "two", "three"}) {
            call(e[0], "POST", "/chats/" + f[1] + "/text", json(new JSONObject().put("message", text)));
            assertEquals(text, sf.next(SocketProtocol.TYPE_CHAT_MESSAGE).getString("message"));
        }
        assertEquals(3, call(f[0], "GET", "/chats", null).getJSONArray("data").getJSONObject(0).getInt("unread_count"));
        JSONObject page = call(f[0], "GET", "/chats/" + e[1] + "/messages?chatMessageId=0&limit=2", null);
        assertEquals("three", page.getJSONArray("data").getJSONObject(0).getString("message"));
        assertEquals(1, page.getJSONArray("data").getJSONObject(0).getInt("message_type"));
        int older = page.getJSONArray("data").getJSONObject(1).getInt("id");
        page = call(f[0], "GET", "/chats/" + e[1] + "/messages?chatMessageId=" + older + "&limit=2", null);
        assertEquals(1, page.getJSONArray("data").length());
        call(f[0], "POST", "/chats/" + e[1] + "/read-messages", json(new JSONObject()));
        assertEquals(0, call(f[0], "GET", "/chats", null).getJSONArray("data").getJSONObject(0).getInt("unread_count"));

        // an uploaded picture is served back at its URL
        RequestBody picture = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("profile_picture", "me.png", RequestBody.create(new byte[]{1, 2, 3}, MediaType.get("image/png"))).build();
        String url = call(e[0], "POST", "/user/profile-picture", picture).getJSONObject("data").getString("profile_picture_url");
        try (Response r = client.newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(3, r.body().bytes().length);
        }

        assertTrue(call(e[0], "DELETE", "/friends/" + f[1], empty).getBoolean("status"));
        assertEquals(e[1], sf.next(SocketProtocol.TYPE_CHAT_ENDED).getString("uid"));
        assertEquals(0, call(f[0], "GET", "/chats", null).getJSONArray("data").length());
    }
}
