package app.video.chat.model;

import java.util.Date;

/** One line of the match chat; incoming is true for the peer's messages. */
public class ChatMessage {
    public final String messageId;
    public final String text;
    public final Boolean incoming;
    public final Date date;

    public ChatMessage(String messageId, String text, Boolean incoming, Date date) {
        this.messageId = messageId;
        this.text = text;
        this.incoming = incoming;
        this.date = date;
    }
}
