package app.chat.core.model;

/**
 * One message of a chat. messageType 0 is sent from here, 1 received; mediaType 0 is text, 1 a
 * photo at mediaUrl. id is -1 for a message shown before the server has numbered it.
 */
public class ChatMessage {

    public final int id;
    public final int messageType;
    public final int mediaType;
    public final String mediaContentType;
    public final String mediaUrl;
    public final String message;
    public final String translatedMessage;
    public final String createdAt;

    public ChatMessage(int id, int messageType, int mediaType, String mediaContentType, String mediaUrl,
                       String message, String translatedMessage, String createdAt) {
        this.id = id;
        this.messageType = messageType;
        this.mediaType = mediaType;
        this.mediaContentType = mediaContentType;
        this.mediaUrl = mediaUrl;
        this.message = message;
        this.translatedMessage = translatedMessage;
        this.createdAt = createdAt;
    }
}
