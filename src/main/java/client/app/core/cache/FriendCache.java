package client.app.core.cache;

import com.welbero.android.session.AppSession;

import java.util.List;

import app.chat.core.model.Chat;

/**
 * Keeps the session's chat list in step with what happens between the user and a friend.
 */
public final class FriendCache {

    private FriendCache() {
    }

    /**
     * A message went to or came from the user uid: that chat moves to the top of the chat list,
     * created if new, with one more unread message when it came in.
     */
    public static synchronized void updateChat(String uid, String veiledName, boolean verified, String countryCode,
                                               String profilePictureUrl, String lastMessage, boolean incoming) {
        List<Chat> chats = AppSession.getInstance().chats;
        Chat old = null;
        for (int i = 0; i < chats.size(); i++) {
            if (chats.get(i).uid.equals(uid)) {
                old = chats.remove(i);
                break;
            }
        }
        int unread = old == null ? 0 : old.unreadCount;
        chats.add(0, new Chat(uid, veiledName, verified, profilePictureUrl, countryCode,
                old == null ? "" : old.countryName, incoming ? unread + 1 : unread));
    }

    /** The friendship with uid ended: its chat leaves the list. */
    public static synchronized void remove(String uid) {
        List<Chat> chats = AppSession.getInstance().chats;
        for (int i = 0; i < chats.size(); i++) {
            if (chats.get(i).uid.equals(uid)) {
                chats.remove(i);
                break;
            }
        }
    }
}
