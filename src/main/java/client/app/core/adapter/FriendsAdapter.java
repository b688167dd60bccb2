/*
 * Shows Friend rows in a RecyclerView and reports row taps to a FriendItemListener by position.
 * The whole list is replaced through updateItems, which applies a FriendDiffCallback diff so only
 * moved or changed rows redraw. RowHolder.bind sets each row's controls from the friend's status,
 * so a status change followed by updateItems is what changes a row's buttons.
 */
package client.app.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.welbero.android.R;

import java.util.ArrayList;
import java.util.List;

import client.app.core.model.Friend;
import client.app.core.model.Friend.FriendStatus;
import client.app.core.model.FriendDiffCallback;

// FriendsAdapter - Rows of the friends list; each row's controls follow the friend status.
public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.RowHolder> {
    /**
     * Public so callers can map a listener index back to its Friend; updateItems is the path that
     * swaps it and notifies the view together.
     */
    public List<Friend> items = new ArrayList<>();
    private final Context context;
    private final FriendItemListener listener;

    public FriendsAdapter(Context context, FriendItemListener listener) {
        this.context = context;
        this.listener = listener;
    }

    // updateItems - Replace the rows and redraw only what the diff found changed.
    public void updateItems(List<Friend> newItems, FriendDiffCallback callback) {
        // The diff comes from the callback's own two lists, so the callback must be built with the
        // current items as old and newItems as new.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(callback);
        // Swapped before dispatching, so that when the RecyclerView reacts to the updates,
        // getItemCount and onBindViewHolder already see the new list.
        items = newItems;
        result.dispatchUpdatesTo(this);
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(R.layout.row_friend, parent, false));
        // Listeners are attached once per holder and read the position at tap time, so a recycled
        // holder reports the row it shows now; during a pending update that position can be
        // RecyclerView.NO_POSITION (-1).
        holder.addButton.setOnClickListener(v -> listener.onAddClick(holder.getAdapterPosition()));
        holder.deleteButton.setOnClickListener(v -> listener.onDeleteClick(holder.getAdapterPosition()));
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        Friend friend = items.get(position);
        // Only the name, the verified mark and the status reach the row; picture and country are
        // not drawn here.
        holder.bind(friend.veiledName, friend.verified, friend.status);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // RowHolder - The row shared by the friends and the search lists.
    public static class RowHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;
        public final ImageView verifiedImage;
        public final TextView statusText;
        public final Button addButton;
        public final Button deleteButton;
        public final ProgressBar progressBar;

        public RowHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.rowNameTextView);
            verifiedImage = view.findViewById(R.id.rowVerifiedImageView);
            statusText = view.findViewById(R.id.rowStatusTextView);
            addButton = view.findViewById(R.id.rowAddButton);
            deleteButton = view.findViewById(R.id.rowDeleteButton);
            progressBar = view.findViewById(R.id.rowProgressBar);
        }

        // bind - LOADING shows only the spinner; available and incoming rows can be added or
        // accepted; every other row shows its status.
        public void bind(String name, boolean verified, FriendStatus status) {
            nameText.setText(name);
            verifiedImage.setVisibility(verified ? View.VISIBLE : View.GONE);
            // Worked cases: LOADING shows the spinner only, with no buttons and an empty label;
            // INCOMING_FRIEND_REQUEST shows Accept and Decline with no label; FRIEND hides Add and
            // shows Remove and the friend label.
            boolean loading = status == FriendStatus.LOADING;
            boolean incoming = status == FriendStatus.INCOMING_FRIEND_REQUEST;
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            addButton.setVisibility(incoming || status == FriendStatus.FRIEND_AVAILABLE ? View.VISIBLE : View.GONE);
            addButton.setText(incoming ? R.string.friend_accept : R.string.friend_add);
            deleteButton.setVisibility(loading ? View.GONE : View.VISIBLE);
            deleteButton.setText(incoming ? R.string.friend_decline : R.string.friend_remove);
            // LOADING, FRIEND_AVAILABLE and INCOMING_FRIEND_REQUEST map to 0, which clears the
            // text so a recycled row never keeps an old label.
            int label = status == FriendStatus.FRIEND ? R.string.friend_status_friend
                    : status == FriendStatus.FRIEND_REQUEST_SENT ? R.string.friend_status_sent
                    : status == FriendStatus.FRIEND_NOT_AVAILABLE ? R.string.friend_status_not_available : 0;
            statusText.setText(label == 0 ? "" : itemView.getContext().getString(label));
        }
    }
}
