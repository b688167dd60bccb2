package com.welbero.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welbero.android.api.ApiConfig;
import com.welbero.android.base.App;
import com.welbero.android.event.DiamondsUpdatedEvent;
import com.welbero.android.session.AppSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.chat.core.event.ChatEndedEvent;
import app.chat.core.event.MessageReceivedEvent;
import app.chat.core.model.Chat;
import app.video.chat.event.WebSocketStatusEvent;
import app.video.chat.model.WebSocketStatus;
import io.reactivex.disposables.Disposable;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {

    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private Disposable subscription;

    @Before
    public void setUp() throws IOException {
        server.start();
        ApiConfig.setSocketUrl(server.url(SocketProtocol.SOCKET_PATH).toString());
        AppSession.getInstance().authToken = "token-1";
        subscription = App.getInstance().getEventBus().subject.subscribe(events::add, Throwable::printStackTrace);
    }

    @After
    public void tearDown() throws IOException {
        subscription.dispose();
        AuthManager.getInstance().logout();
        server.shutdown();
    }

    private <T> T next(Class<T> type) throws InterruptedException {
        Object event = events.poll(5, TimeUnit.SECONDS);
        assertTrue("expected " + type.getSimpleName() + " but got " + event, type.isInstance(event));
        return type.cast(event);
    }

    @Test
    public void serverMessagesBecomeBusEventsAndSendReachesServer() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send("{\"type\":\"CHAT_MESSAGE\",\"data\":{\"uid\":\"u8\",\"user_veiled_name\":\"eve\",\"id\":1,"
                        + "\"message_type\":1,\"media_type\":0,\"message\":\"hi\",\"created_at\":\"2026-12-16T10:00:00Z\"}}");
                webSocket.send("{\"type\":\"CHAT_ENDED\",\"data\":{\"uid\":\"u7\"}}");
                webSocket.send("{\"type\":\"DIAMONDS_UPDATED\",\"data\":{\"diamonds\":42}}");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, null);
            }
        }));

        AppSession.getInstance().chats.add(new Chat("u7", "dan", false, null, null, null, 0));
        AuthManager.getInstance().connect();

        assertEquals(WebSocketStatus.CONNECTED, next(WebSocketStatusEvent.class).status);
        assertEquals("Bearer token-1", server.takeRequest().getHeader(SocketProtocol.HEADER_AUTHORIZATION));
        assertEquals("u8", next(MessageReceivedEvent.class).chatUid);
        assertEquals("u7", next(ChatEndedEvent.class).chatUid);
        next(DiamondsUpdatedEvent.class);
        assertEquals(42, AppSession.getInstance().diamonds);
        // The sender's chat came to the list with one unread message; the ended chat left it.
        assertEquals(1, AppSession.getInstance().chats.size());
        assertEquals("eve", AppSession.getInstance().chats.get(0).veiledName);
        assertEquals(1, AppSession.getInstance().chats.get(0).unreadCount);

        AuthManager.getInstance().send(new JSONObject().put("op_code", SocketProtocol.OP_TYPING));
        for (int i = 0; i < 50 && received.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("{\"op_code\":2014}", received.get(0));
    }

    @Test
    public void aSocketThatTheServerClosesOpensAgainAfterAPause() throws Exception {
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.close(1001, "restart");
            }
        }));
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, null);
            }
        }));

        AuthManager.getInstance().connect();

        assertEquals(WebSocketStatus.CONNECTED, next(WebSocketStatusEvent.class).status);
        assertEquals(WebSocketStatus.DISCONNECTED, next(WebSocketStatusEvent.class).status);
        assertEquals(WebSocketStatus.CONNECTED, next(WebSocketStatusEvent.class).status);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void refusedTokenReportsAuthErrorAndSendThrows() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(SocketProtocol.HTTP_UNAUTHORIZED));

        AuthManager.getInstance().connect();

        assertEquals(WebSocketStatus.ERROR_AUTH, next(WebSocketStatusEvent.class).status);
        assertEquals(WebSocketStatus.ERROR_AUTH, AuthManager.getInstance().getStatus());
        try {
            AuthManager.getInstance().send(new JSONObject());
            fail("send without a socket must throw");
        } catch (IOException expected) {
        }
        // A refusal is not tried again.
        assertNull(events.poll(AuthManager.RECONNECT_DELAY_MS + 1000, TimeUnit.MILLISECONDS));
    }
}
