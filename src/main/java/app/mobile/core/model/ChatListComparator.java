/*
 * Tells DiffUtil how two chat lists differ. Rows match by uid, and a matched row counts as changed
 * when its name, verified flag, picture URL, country code, country name or unread count differs.
 */
package app.mobile.core.model;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

import app.chat.core.model.Chat;

/**
 * The differences between two chat lists: one chat per uid, changed when any shown field or the
 * unread count differs.
 */
public class ChatListComparator extends DiffUtil.Callback {

    private final List<Chat> oldChats;
    private final List<Chat> newChats;

    public ChatListComparator(List<Chat> oldChats, List<Chat> newChats) {
        this.oldChats = oldChats;
        this.newChats = newChats;
    }

    @Override
    public int getOldListSize() {
        return oldChats.size();
    }

    @Override
    public int getNewListSize() {
        return newChats.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // DiffUtil asks areContentsTheSame only for pairs this method calls the same.
        return oldChats.get(oldItemPosition).uid.equals(newChats.get(newItemPosition).uid);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Chat a = oldChats.get(oldItemPosition);
        Chat b = newChats.get(newItemPosition);
        // Objects.equals treats two nulls as equal, so a chat whose country name is null in both
        // lists is unchanged.
        return Objects.equals(a.veiledName, b.veiledName) && a.verified == b.verified
                && Objects.equals(a.profilePictureUrl, b.profilePictureUrl)
                && Objects.equals(a.countryCode, b.countryCode)
                && Objects.equals(a.countryName, b.countryName) && a.unreadCount == b.unreadCount;
    }
}
