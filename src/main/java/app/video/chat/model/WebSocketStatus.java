package app.video.chat.model;

/** State of AuthManager's socket. */
public enum WebSocketStatus {
    DISCONNECTED, CONNECTED, ERROR_AUTH, ERROR_ALREADY_CONNECTED
}
