package app.chat.core.event;

/**
 * The chat with chatUid ended (the friendship was removed).
 */
public class ChatEndedEvent {

    public final String chatUid;

    public ChatEndedEvent(String chatUid) {
        this.chatUid = chatUid;
    }
}
