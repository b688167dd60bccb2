package app.video.chat.model;

/**
 * The state of AuthManager's socket.
 */
public enum WebSocketStatus {
    DISCONNECTED,
    CONNECTED,
    /** The server refused the session token. */
    ERROR_AUTH,
    /** The server refused a second socket for the same user. */
    ERROR_ALREADY_CONNECTED
}
