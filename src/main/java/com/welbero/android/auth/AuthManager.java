/*
 * Keeps a single WebSocket to the server for the session, opened through ApiClient's authenticated
 * builder. Each text frame goes through onServerMessage, which may update AppSession or
 * FriendCache before posting an event on the app bus. Status changes are posted as
 * WebSocketStatusEvent. The socket field, guarded by the instance lock, names the one current
 * socket, so callbacks from any older socket are ignored. A socket that closes or fails as a plain
 * disconnect while a token is set is reopened after RECONNECT_DELAY_MS, unless disconnect or a
 * token change comes first.
 */
package com.welbero.android.auth;

import com.welbero.android.api.ApiClient;
import com.welbero.android.api.ApiConfig;
import com.welbero.android.base.App;
import com.welbero.android.event.DiamondsUpdatedEvent;
import com.welbero.android.event.VideoCallData;
import com.welbero.android.session.AppSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import app.chat.core.event.CallRejectedEvent;
import app.chat.core.event.ChatEndedEvent;
import app.chat.core.event.MessageReceivedEvent;
import app.chat.core.model.CallUser;
import app.video.chat.event.FriendAcceptedEvent;
import app.video.chat.event.FriendRequestReceivedEvent;
import app.video.chat.event.MatchErrorEvent;
import app.video.chat.event.MatchEvent;
import app.video.chat.event.PeerDisconnectedEvent;
import app.video.chat.event.PeerEvent;
import app.video.chat.event.WebSocketStatusEvent;
import app.video.chat.model.WebSocketStatus;
import client.app.core.cache.FriendCache;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The session's socket to the server (SocketProtocol). Each status change and each server message
 * is posted on the app's event bus, from the socket's thread.
 */
public class AuthManager {

    /**
     * Created lazily on the first getInstance call. Every caller shares it.
     */
    private static AuthManager instance;

    /** The pause before a socket that dropped on its own is opened again. */
    static final long RECONNECT_DELAY_MS = 2000;

    /**
     * A daemon timer, so its thread never keeps the process alive on its own.
     */
    private final Timer reconnectTimer = new Timer("socket-reconnect", true);
    /**
     * Written only under the instance lock, but read without it by send. Non-null means a socket
     * is opening or open.
     */
    private volatile WebSocket socket;
    /** The socket that dropped without the app asking, until it is opened again or the app disconnects. */
    private WebSocket dropped;
    /**
     * Read from any thread by getStatus and send. It becomes CONNECTED only in Listener.onOpen.
     */
    private volatile WebSocketStatus status = WebSocketStatus.DISCONNECTED;

    public static synchronized AuthManager getInstance() {
        if (instance == null) {
            instance = new AuthManager();
        }
        return instance;
    }

    public WebSocketStatus getStatus() {
        return status;
    }

    /** Opens the socket with the session token, unless one is open or opening. */
    public synchronized void connect() {
        // A second connect while the first socket is still opening does nothing, so there is never
        // more than one live socket.
        if (socket != null) {
            return;
        }
        // newWebSocket returns at once. The status stays as it was until onOpen confirms that this
        // socket is still the current one.
        socket = ApiClient.getInstance().httpClient.newWebSocket(
                ApiClient.getInstance().newRequestBuilder(true).url(ApiConfig.getSocketUrl()).build(), new Listener());
    }

    public synchronized void disconnect() {
        // Clearing dropped cancels any pending reconnect, since the timer task reopens the socket
        // only if dropped still holds the socket it was scheduled for.
        dropped = null;
        if (socket != null) {
            // The field is cleared right after the close, so the close callbacks that follow fail
            // the webSocket != socket check. They then neither post a status nor schedule a
            // reconnect, which is why the status is set here instead.
            socket.close(1000, null);
            socket = null;
            setStatus(WebSocketStatus.DISCONNECTED);
        }
    }

    /** Sends {"op_code", "data"}; throws when there is no open socket to take it. */
    public void send(JSONObject message) throws IOException {
        // Reads the volatile field once, so the null check and the send use the same socket.
        WebSocket current = socket;
        // Throws when there is no socket, when it is not open yet, or when OkHttp's send returns
        // false because the socket is closing or its queue is full.
        if (current == null || status != WebSocketStatus.CONNECTED || !current.send(message.toString())) {
            throw new IOException("Socket not connected: " + status);
        }
    }

    /** Ends the session: closes the socket and clears the session state. */
    public void logout() {
        // Disconnecting first clears dropped, so a reconnect task already waiting cannot reopen
        // the socket after the session is cleared.
        disconnect();
        AppSession.getInstance().clear();
    }

    private void setStatus(WebSocketStatus newStatus) {
        // The field is written before the event is posted, so a subscriber that calls getStatus
        // sees the new value.
        status = newStatus;
        post(new WebSocketStatusEvent(newStatus));
    }

    private static void post(Object event) {
        App.getInstance().getEventBus().post(event);
    }

    /** Turns one server message into the session change and the bus event it stands for. */
    void onServerMessage(String type, JSONObject data) throws JSONException {
        // type comes from the message's KEY_TYPE field, and unknown types are ignored. A required
        // field read with getString that is missing throws a JSONException, which onMessage
        // prints, dropping the message.
        switch (type) {
            case SocketProtocol.TYPE_CHAT_MESSAGE:
                // The sender's chat moves to the top of the session's list, one more unread unless it is open.
                MessageReceivedEvent received = new MessageReceivedEvent(data);
                // optString and optBoolean give "" and false for absent sender fields, so a
                // message without them still updates the chat.
                FriendCache.updateChat(received.chatUid, data.optString(SocketProtocol.USER_VEILED_NAME),
                        data.optBoolean(SocketProtocol.USER_VERIFIED), data.optString(SocketProtocol.USER_COUNTRY_CODE),
                        data.optString(SocketProtocol.USER_PROFILE_PICTURE_URL), received.message,
                        !received.chatUid.equals(AppSession.getInstance().currentChatUid));
                post(received);
                break;
            case SocketProtocol.TYPE_CHAT_ENDED:
                // The cache entry is removed before the event goes out, so subscribers already see
                // the chat gone.
                FriendCache.remove(data.getString(SocketProtocol.UID));
                post(new ChatEndedEvent(data.getString(SocketProtocol.UID)));
                break;
            case SocketProtocol.TYPE_VIDEO_CALL_REJECTED:
                post(new CallRejectedEvent(data.getString(SocketProtocol.UID)));
                break;
            case SocketProtocol.TYPE_INCOMING_VIDEO_CALL:
                String picture = data.optString(SocketProtocol.USER_PROFILE_PICTURE_URL);
                // The caller's uid and veiled name are required, while the other fields fall back
                // to defaults. The same picture URL fills both of the last two fields.
                CallUser caller = new CallUser(data.getString(SocketProtocol.USER_UID),
                        data.getString(SocketProtocol.USER_VEILED_NAME), data.optBoolean(SocketProtocol.USER_VERIFIED),
                        data.optString(SocketProtocol.USER_LANGUAGE), data.optString(SocketProtocol.USER_COUNTRY_CODE),
                        "", picture, picture);
                // Posted as not accepted and not ended, with the call's uid and the caller as its
                // user. These are the same fields ShowMenuRunnable builds from a call
                // notification.
                post(new VideoCallData(0, false, 0, data.getString(SocketProtocol.VIDEO_CALL_UID), false, null,
                        false, false, 0, false, false, caller));
                break;
            case SocketProtocol.TYPE_VIDEO_CALL_RINGING:
            case SocketProtocol.TYPE_VIDEO_CALL_ACCEPTED:
            case SocketProtocol.TYPE_VIDEO_CALL_ENDED:
                // The call screen's progress: the call's uid, the peer, and once accepted the connection fields.
                JSONObject info = data.optJSONObject(SocketProtocol.CONNECTION_INFO);
                JSONArray iceServers = data.optJSONArray(SocketProtocol.ICE_SERVERS);
                // matchId is 0 until CONNECTION_INFO is present, and accepted and ended follow the
                // message type. When INITIATOR is absent, initiator defaults to true only for
                // ringing, so a plain ringing message yields initiator true, which lets the
                // calling screen take on the new call uid. ICE servers travel on as JSON text, or
                // as null.
                post(new VideoCallData(info == null ? 0 : info.getLong(SocketProtocol.MATCH_ID),
                        type.equals(SocketProtocol.TYPE_VIDEO_CALL_ACCEPTED), 0, data.getString(SocketProtocol.VIDEO_CALL_UID),
                        data.optBoolean(SocketProtocol.INITIATOR, type.equals(SocketProtocol.TYPE_VIDEO_CALL_RINGING)),
                        iceServers == null ? null : iceServers.toString(), data.optBoolean(SocketProtocol.VIDEO_ENABLED),
                        data.optBoolean(SocketProtocol.AUDIO_ENABLED), data.optInt(SocketProtocol.VIDEO_BITRATE), false,
                        type.equals(SocketProtocol.TYPE_VIDEO_CALL_ENDED),
                        new CallUser(data.getString(SocketProtocol.UID), "", false, "", "", "", "", "")));
                break;
            case SocketProtocol.TYPE_DIAMONDS_UPDATED:
                // The session count is stored before the event, so subscribers read the new value
                // from AppSession.
                AppSession.getInstance().diamonds = data.getInt(SocketProtocol.DIAMONDS);
                post(new DiamondsUpdatedEvent());
                break;
            case SocketProtocol.TYPE_FRIEND_REQUEST_RECEIVED:
                // Each message adds one, so a repeated message is counted twice.
                AppSession.getInstance().friendRequestCount++;
                post(new FriendRequestReceivedEvent(data.getString(SocketProtocol.UID)));
                break;
            case SocketProtocol.TYPE_FRIEND_REQUEST_ACCEPTED:
                post(new FriendAcceptedEvent(data.getString(SocketProtocol.UID)));
                break;
            case SocketProtocol.TYPE_MATCH_FOUND:
                post(new MatchEvent(data));
                break;
            case SocketProtocol.TYPE_MATCH_ERROR:
                // CODE is required, and the extra data may be null.
                post(new MatchErrorEvent(data.getInt(SocketProtocol.CODE), data.optJSONObject(SocketProtocol.DATA)));
                break;
            case SocketProtocol.TYPE_PEER_SIGNAL:
                post(new PeerEvent(data.getString(SocketProtocol.PAYLOAD)));
                break;
            case SocketProtocol.TYPE_PEER_DISCONNECTED:
                post(new PeerDisconnectedEvent());
                break;
            default:
                break;
        }
    }

    private final class Listener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (AuthManager.this) {
                // A late open from a socket that disconnect or a drop has already replaced is
                // ignored, so it never reports CONNECTED.
                if (webSocket != socket) {
                    return;
                }
            }
            // Posted outside the lock, so bus subscribers run without holding it.
            setStatus(WebSocketStatus.CONNECTED);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                // Expects {type, data}. A missing data object becomes an empty one, so the
                // handlers' opt calls still return defaults. Malformed JSON, or a missing type, is
                // printed and the message is dropped.
                JSONObject message = new JSONObject(text);
                JSONObject data = message.optJSONObject(SocketProtocol.KEY_DATA);
                onServerMessage(message.getString(SocketProtocol.KEY_TYPE), data == null ? new JSONObject() : data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close with the same code to finish the closing handshake, and
            // onClosed follows.
            webSocket.close(code, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            dropped(webSocket, WebSocketStatus.DISCONNECTED);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // response is null when the failure was not an HTTP reply, such as a network error.
            // Code 0 then maps to DISCONNECTED, which is retried. The two refusal codes map to
            // error statuses that are not retried.
            int code = response == null ? 0 : response.code();
            dropped(webSocket, code == SocketProtocol.HTTP_UNAUTHORIZED ? WebSocketStatus.ERROR_AUTH
                    : code == SocketProtocol.HTTP_ALREADY_CONNECTED ? WebSocketStatus.ERROR_ALREADY_CONNECTED
                    : WebSocketStatus.DISCONNECTED);
        }

        private void dropped(WebSocket webSocket, WebSocketStatus newStatus) {
            synchronized (AuthManager.this) {
                // Only the current socket counts. After disconnect the field is null, so that
                // socket's own callbacks end here.
                if (webSocket != socket) {
                    return;
                }
                // Clearing socket lets connect open a new one, while dropped records which socket
                // the reconnect task belongs to.
                socket = null;
                dropped = webSocket;
            }
            setStatus(newStatus);
            String token = AppSession.getInstance().authToken;
            // ERROR_AUTH and ERROR_ALREADY_CONNECTED are left as they are until something calls
            // connect again.
            if (newStatus == WebSocketStatus.DISCONNECTED && token != null) {
                // Not a refusal: the same session opens the socket again after a pause.
                reconnectTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (AuthManager.this) {
                            // The token is captured when the socket drops. For example, if socket
                            // A drops and a logout runs a second later, disconnect sets dropped to
                            // null, so two seconds after the drop the task finds dropped != A and
                            // does nothing. A changed or null token also fails the equals check.
                            if (dropped == webSocket && token.equals(AppSession.getInstance().authToken)) {
                                dropped = null;
                                // connect takes the same lock, which this thread already holds. It
                                // still returns early if another connect opened a socket during
                                // the pause.
                                connect();
                            }
                        }
                    }
                }, RECONNECT_DELAY_MS);
            }
        }
    }
}
