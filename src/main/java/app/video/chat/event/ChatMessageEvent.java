package app.video.chat.event;

/** Outgoing match chat text, sent to the peer over the data channel. */
public class ChatMessageEvent {
    public final String message;

    public ChatMessageEvent(String message) {
        this.message = message;
    }
}
