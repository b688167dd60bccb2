package app.video.chat.event;

import app.video.chat.model.WebSocketStatus;

public class WebSocketStatusEvent {
    public final WebSocketStatus status;

    public WebSocketStatusEvent(WebSocketStatus status) {
        this.status = status;
    }
}
