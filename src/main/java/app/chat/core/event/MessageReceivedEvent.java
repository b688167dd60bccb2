package app.chat.core.event;

import com.welbero.android.auth.SocketProtocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat message that the socket delivered; chatUid is the sender's uid.
 */
public class MessageReceivedEvent {

    public final String chatUid;
    public final int messageId;
    public final int messageType;
    public final int mediaType;
    public final String mediaContentType;
    public final String mediaUrl;
    public final String message;
    public final String translatedMessage;
    public final String createdAt;

    /** From the socket message's data: the chat uid and the fields of a REST message entry. */
    public MessageReceivedEvent(JSONObject data) throws JSONException {
        chatUid = data.getString(SocketProtocol.UID);
        messageId = data.getInt(SocketProtocol.ID);
        messageType = data.getInt(SocketProtocol.MESSAGE_TYPE);
        mediaType = data.getInt(SocketProtocol.MEDIA_TYPE);
        mediaContentType = stringOrNull(data, SocketProtocol.MEDIA_CONTENT_TYPE);
        mediaUrl = stringOrNull(data, SocketProtocol.MEDIA_URL);
        message = data.getString(SocketProtocol.MESSAGE);
        translatedMessage = stringOrNull(data, SocketProtocol.TRANSLATED_MESSAGE);
        createdAt = data.getString(SocketProtocol.CREATED_AT);
    }

    private static String stringOrNull(JSONObject data, String key) throws JSONException {
        return data.isNull(key) ? null : data.getString(key);
    }
}
