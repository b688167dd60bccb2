package com.welbero.android.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.picasso.Picasso;
import com.welbero.android.api.ApiConfig;
import com.welbero.android.auth.AuthManager;
import com.welbero.android.base.App;
import com.welbero.android.session.AppSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

import app.chat.core.event.MessageReceivedEvent;
import server.StubServer;

/** stubs/server started in-process, with two friends signed up on it; "me" is the app's signed-in user. */
final class ServerSession {
    final StubServer server = new StubServer();
    private final OkHttpClient client = new OkHttpClient();
    final String[] me;
    final String[] friend;

    ServerSession() throws Exception {
        server.start(0);
        ApiConfig.setBaseUrl(server.baseUrl());
        ApiConfig.setSocketUrl(server.socketUrl());
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(App.getInstance()).build());
        } catch (IllegalStateException setByAnEarlierTest) { }
        me = signUp("reader");
        friend = signUp("writer");
        call(me[0], "PUT", "/friends/" + friend[1] + "/request", new JSONObject());
        call(friend[0], "PUT", "/friends/" + me[1] + "/request", new JSONObject());
        AppSession.getInstance().clear();
        AppSession.getInstance().authToken = me[0];
        AppSession.getInstance().currentUser = new JSONObject().put("uid", me[1]);
    }

    /** {token, uid} */
    private String[] signUp(String name) throws Exception {
        JSONObject body = new JSONObject().put("token", name).put("veiled_name", name).put("gender", "MALE");
        JSONObject data = call(null, "POST", "/auth/login-google", body).getJSONObject("data");
        return new String[]{data.getString("token"), data.getJSONObject("user").getString("uid")};
    }

    void send(String[] from, String[] to, String text) throws Exception {
        call(from[0], "POST", "/chats/" + to[1] + "/text", new JSONObject().put("message", text));
    }

    /** A chat message event from uid, as the socket posts it. */
    static MessageReceivedEvent messageFrom(String uid) throws Exception {
        return new MessageReceivedEvent(new JSONObject().put("uid", uid).put("id", 999).put("message_type", 1)
                .put("media_type", 0).put("message", "psst").put("created_at", ""));
    }

    JSONObject call(String token, String method, String path, JSONObject body) throws Exception {
        RequestBody content = body == null ? null : RequestBody.create(body.toString(), MediaType.get("application/json"));
        Request.Builder request = new Request.Builder().url(server.baseUrl() + path).method(method, content);
        if (token != null) request.header("Authorization", "Bearer " + token);
        try (Response response = client.newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** The messages that user's own socket receives from now on. */
    List<String> listen(String[] user) throws InterruptedException {
        List<String> messages = new CopyOnWriteArrayList<>();
        CountDownLatch open = new CountDownLatch(1);
        client.newWebSocket(new Request.Builder().url(server.socketUrl()).header("Authorization", "Bearer " + user[0]).build(),
                new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket socket, Response response) {
                        open.countDown();
                    }

                    @Override
                    public void onMessage(WebSocket socket, String text) {
                        messages.add(text);
                    }
                });
        open.await(5, TimeUnit.SECONDS);
        return messages;
    }

    /** Runs the main looper until done holds (5 s at most). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    void stop() throws Exception {
        AuthManager.getInstance().disconnect();
        server.stop();
    }
}
