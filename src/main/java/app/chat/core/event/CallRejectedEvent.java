package app.chat.core.event;

/**
 * The user chatUid rejected our video call (or could not take it).
 */
public class CallRejectedEvent {

    public final String chatUid;

    public CallRejectedEvent(String chatUid) {
        this.chatUid = chatUid;
    }
}
