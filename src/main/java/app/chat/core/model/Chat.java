package app.chat.core.model;

import java.io.Serializable;

/**
 * A chat with one other user; its uid is that user's uid. Travels in the "chat" extra.
 */
public class Chat implements Serializable {

    public final String uid;
    public final String veiledName;
    public final boolean verified;
    public final String profilePictureUrl;
    public final String countryCode;
    public final String countryName;
    public final int unreadCount;

    public Chat(String uid, String veiledName, boolean verified, String profilePictureUrl, String countryCode,
                String countryName, int unreadCount) {
        this.uid = uid;
        this.veiledName = veiledName;
        this.verified = verified;
        this.profilePictureUrl = profilePictureUrl;
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.unreadCount = unreadCount;
    }
}
