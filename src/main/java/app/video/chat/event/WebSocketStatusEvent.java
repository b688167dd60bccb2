package app.video.chat.event;

import app.video.chat.model.WebSocketStatus;

/**
 * Posted when AuthManager's socket changes status.
 */
public class WebSocketStatusEvent {

    public final WebSocketStatus status;

    public WebSocketStatusEvent(WebSocketStatus status) {
        this.status = status;
    }
}
