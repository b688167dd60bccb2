package app.video.chat.event;

/** A reaction to the match chat message at index, sent to the peer uid. */
public class ChatReactionEvent {
    public final String uid;
    public final String reaction;
    public final int index;

    public ChatReactionEvent(String uid, String reaction, int index) {
        this.uid = uid;
        this.reaction = reaction;
        this.index = index;
    }
}
