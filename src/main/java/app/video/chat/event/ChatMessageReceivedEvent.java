package app.video.chat.event;

import java.util.Date;

/** Match chat text that arrived from the peer uid over the data channel. */
public class ChatMessageReceivedEvent {
    public final String uid;
    public final String messageId;
    public final String text;
    public final Date date;

    public ChatMessageReceivedEvent(String uid, String messageId, String text, Date date) {
        this.uid = uid;
        this.messageId = messageId;
        this.text = text;
        this.date = date;
    }
}
