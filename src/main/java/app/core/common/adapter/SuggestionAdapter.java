/*
 * Shows search-list entries in friend rows reused from FriendsAdapter. Click listeners are
 * attached once per holder in onCreateViewHolder, and onBindViewHolder only copies name, verified
 * flag and status into the row. updateItems swaps in a new list together with a precomputed
 * SuggestionsUpdate diff, so only changed rows are redrawn.
 */
package app.core.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.welbero.android.R;

import java.util.ArrayList;
import java.util.List;

import app.core.common.model.FriendSuggestion;
import app.core.common.model.SuggestionsUpdate;
import client.app.core.adapter.FriendsAdapter.RowHolder;

// SuggestionAdapter - Rows of the search list: suggestions or search hits, drawn like friend rows.
public class SuggestionAdapter extends RecyclerView.Adapter<RowHolder> {
    /**
     * Replaced as a whole by updateItems rather than edited in place.
     */
    public List<FriendSuggestion> items = new ArrayList<>();
    private final Context context;
    private final SuggestionListener listener;

    public SuggestionAdapter(Context context, SuggestionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The SuggestionsUpdate must hold the current items as its old list and newItems as its new
     * one; otherwise the dispatched moves and changes will not match what the rows show.
     */
    public void updateItems(List<FriendSuggestion> newItems, SuggestionsUpdate update) {
        // The diff is computed before items is swapped, from the two lists held by the callback.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(update);
        items = newItems;
        // Dispatching after the swap lets the rebound rows read from the new list.
        result.dispatchUpdatesTo(this);
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(R.layout.row_friend, parent, false));
        // Each button reports the holder's current position at tap time, so rows that moved
        // through a diff still act on the right entry.
        holder.addButton.setOnClickListener(v -> listener.onFriendRequest(holder.getAdapterPosition()));
        holder.deleteButton.setOnClickListener(v -> listener.onRemove(holder.getAdapterPosition()));
        // A tap on the row outside the two buttons counts as ignore.
        holder.itemView.setOnClickListener(v -> listener.onIgnore(holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        FriendSuggestion suggestion = items.get(position);
        holder.bind(suggestion.veiledName, suggestion.verified, suggestion.status);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
