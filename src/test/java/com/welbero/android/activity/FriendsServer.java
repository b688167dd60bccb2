/*
 * Starts a server in-process on a free port and points the app's API at it. It offers helpers that
 * sign users up, send friend requests and make raw JSON calls with OkHttp. Users are passed around
 * as two-item arrays of token and uid, and signIn puts one into the shared AppSession. The static
 * click and await helpers let tests press row views and run the main looper until a condition
 * holds.
 */
package com.welbero.android.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welbero.android.api.ApiConfig;
import com.welbero.android.session.AppSession;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import server.StubServer;

/** stubs/server in-process for the friends, search and shop screen tests, with users signed up on it. */
class FriendsServer {
    final StubServer server = new StubServer();
    final OkHttpClient client = new OkHttpClient();

    FriendsServer() throws Exception {
        // Port 0 lets the system pick a free port; setBaseUrl must follow start, because baseUrl
        // reports the port that was actually taken.
        server.start(0);
        ApiConfig.setBaseUrl(server.baseUrl());
    }

    /** Signs name up and returns {token, uid}. */
    String[] signUp(String name) throws Exception {
        // The name serves as both the Google token and the veiled name, so each distinct name
        // gives a distinct user.
        JSONObject body = new JSONObject().put("token", name).put("veiled_name", name).put("gender", "MALE");
        JSONObject data = call(null, "POST", "/auth/login-google", body).getJSONObject("data");
        return new String[]{data.getString("token"), data.getJSONObject("user").getString("uid")};
    }

    /** Makes user the app's signed-in user. */
    static void signIn(String[] user) throws Exception {
        // Clearing first drops an earlier user's state from the singleton session, which outlives
        // single tests.
        AppSession.getInstance().clear();
        AppSession.getInstance().authToken = user[0];
        AppSession.getInstance().currentUser = new JSONObject().put("uid", user[1]);
    }

    void request(String[] from, String[] to) throws Exception {
        call(from[0], "PUT", "/friends/" + to[1] + "/request", new JSONObject());
    }

    void befriend(String[] a, String[] b) throws Exception {
        // One request from each side makes the pair friends; a single request leaves the receiver
        // with an incoming request, as the friends test shows.
        request(a, b);
        request(b, a);
    }

    JSONObject call(String token, String method, String path, JSONObject body) throws Exception {
        // A null body sends no request body, as the GET and delete calls need.
        RequestBody content = body == null ? null : RequestBody.create(body.toString(), MediaType.get("application/json"));
        Request.Builder request = new Request.Builder().url(server.baseUrl() + path).method(method, content);
        // With a null token the call is made without an Authorization header, as sign-up needs.
        if (token != null) request.header("Authorization", "Bearer " + token);
        // The response is closed by try-with-resources; a reply body that is not a JSON object
        // makes the JSONObject constructor throw.
        try (Response response = client.newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** A field of the server's user record (the server keeps no REST path for it). */
    Object user(String[] user, String name) {
        try {
            Field users = StubServer.class.getDeclaredField("users");
            users.setAccessible(true);
            // Users are keyed by uid; for an unknown uid the map gives null and the next line
            // throws.
            Object record = ((Map<?, ?>) users.get(server)).get(user[1]);
            Field field = record.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(record);
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown as assertion errors, so they fail the test.
            throw new AssertionError(e);
        }
    }

    /** Clicks the view id (the row itself for 0) of the list's row. */
    static void click(RecyclerView list, int row, int id) {
        View view = list.findViewHolderForAdapterPosition(row).itemView;
        (id == 0 ? view : view.findViewById(id)).performClick();
    }

    /** Runs the main looper until done holds (5 s at most). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of a 20 ms sleep give the 5 s limit; each round idles the main looper, so
        // callbacks posted from background work get to run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }
}
