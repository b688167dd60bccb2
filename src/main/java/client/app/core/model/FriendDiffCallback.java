/*
 * Tells DiffUtil how two Friend lists relate, so the adapter redraws only the rows that really
 * changed.
 */
package client.app.core.model;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

// FriendDiffCallback - Rows match on uid; a changed status or profile field redraws the row.
public class FriendDiffCallback extends DiffUtil.Callback {
    private final List<Friend> oldItems;
    private final List<Friend> newItems;

    public FriendDiffCallback(List<Friend> oldItems, List<Friend> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        // Identity is the uid alone, so a friend whose status changes is one row updated in place,
        // not a removal plus an insertion.
        return oldItems.get(oldPosition).uid.equals(newItems.get(newPosition).uid);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        Friend a = oldItems.get(oldPosition);
        Friend b = newItems.get(newPosition);
        // DiffUtil calls this only for pairs that passed areItemsTheSame; Objects.equals lets a
        // null name, picture or country compare equal to null.
        return a.status == b.status && a.verified == b.verified && Objects.equals(a.veiledName, b.veiledName)
                && Objects.equals(a.profilePictureUrl, b.profilePictureUrl) && Objects.equals(a.countryIsoCode, b.countryIsoCode);
    }
}
