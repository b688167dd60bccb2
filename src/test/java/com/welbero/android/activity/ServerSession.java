/*
 * Gives chat screen tests a FriendsServer already set up for them. The constructor points the
 * socket at the server, makes sure a Picasso singleton exists, signs up two users, befriends them
 * and signs the first in. Tests then post chat text as either user, build incoming-message events
 * or open a separate socket to collect what a user receives. stop disconnects the app's socket
 * before stopping the server.
 */
package com.welbero.android.activity;

import com.squareup.picasso.Picasso;
import com.welbero.android.api.ApiConfig;
import com.welbero.android.auth.AuthManager;
import com.welbero.android.base.App;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

import app.chat.core.event.MessageReceivedEvent;

/** FriendsServer with two friends signed up on it and the socket pointed at it; "me" is the app's signed-in user. */
final class ServerSession extends FriendsServer {
    final String[] me;
    final String[] friend;

    ServerSession() throws Exception {
        ApiConfig.setSocketUrl(server.socketUrl());
        // Picasso.setSingletonInstance throws IllegalStateException once a singleton exists, which
        // it does after an earlier test in the same process.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(App.getInstance()).build());
        } catch (IllegalStateException setByAnEarlierTest) { }
        me = signUp("reader");
        friend = signUp("writer");
        befriend(me, friend);
        signIn(me);
    }

    void send(String[] from, String[] to, String text) throws Exception {
        // Index 0 is the token the call is made with, and index 1 the receiver's uid in the path.
        call(from[0], "POST", "/chats/" + to[1] + "/text", new JSONObject().put("message", text));
    }

    /** A chat message event from uid, as the socket posts it. */
    static MessageReceivedEvent messageFrom(String uid) throws Exception {
        // Builds the event from a fixed JSON object, so only the sender uid differs between calls.
        return new MessageReceivedEvent(new JSONObject().put("uid", uid).put("id", 999).put("message_type", 1)
                .put("media_type", 0).put("message", "psst").put("created_at", ""));
    }

    /** The messages that user's own socket receives from now on. */
    List<String> listen(String[] user) throws InterruptedException {
        // OkHttp adds messages on its own thread while the test reads them, hence a thread-safe
        // list.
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
        // Waits up to five seconds for the socket to open; the list is returned either way and
        // fills as messages arrive.
        open.await(5, TimeUnit.SECONDS);
        return messages;
    }

    void stop() throws Exception {
        // The app's socket is closed before the server goes down.
        AuthManager.getInstance().disconnect();
        server.stop();
    }
}
