/*
 * DiffUtil callback over two fixed lists, used by SuggestionAdapter.updateItems. areItemsTheSame
 * pairs rows by uid, so a user at a new index counts as a move, not a remove plus an insert.
 * areContentsTheSame then decides whether a paired row is rebound.
 */
package app.core.common.model;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

// SuggestionsUpdate - Rows match on uid; a changed status or user field redraws the row.
public class SuggestionsUpdate extends DiffUtil.Callback {
    private final List<FriendSuggestion> oldItems;
    private final List<FriendSuggestion> newItems;

    public SuggestionsUpdate(List<FriendSuggestion> oldItems, List<FriendSuggestion> newItems) {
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
        // uid must be non-null in the old list, since equals is called on it.
        return oldItems.get(oldPosition).uid.equals(newItems.get(newPosition).uid);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        FriendSuggestion a = oldItems.get(oldPosition);
        FriendSuggestion b = newItems.get(newPosition);
        // status is compared by identity, which works for enum constants. A change in type alone
        // does not redraw the row.
        return a.status == b.status && a.verified == b.verified && a.suggested == b.suggested
                && Objects.equals(a.veiledName, b.veiledName) && Objects.equals(a.pictureUrl, b.pictureUrl);
    }
}
