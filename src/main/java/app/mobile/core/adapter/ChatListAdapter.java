/*
 * Shows chats in a RecyclerView from a private copy of the list it is given. setChats swaps the
 * data and can redraw everything, while updateChats swaps it and lets DiffUtil update only the
 * rows a ChatListComparator reports as moved, added, removed or changed. Each row shows name,
 * verified badge, unread count and picture, and a tap reports the row's current position.
 */
package app.mobile.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.welbero.android.R;

import java.util.ArrayList;
import java.util.List;

import app.chat.core.model.Chat;
import app.mobile.core.model.ChatListComparator;

/**
 * The chat list rows. The adapter keeps its own copy of the list, so that a later change made in
 * place to the session's list is seen as a difference by updateChats.
 */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ViewHolder> {

    public interface OnChatClickListener {
        /**
         * Receives the adapter position at the moment of the tap.
         */
        void onClick(int position);
    }

    public List<Chat> chats = new ArrayList<>();
    private final Context context;
    private final OnChatClickListener listener;

    public ChatListAdapter(Context context, OnChatClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setChats(List<Chat> chats, boolean notify) {
        // With notify false, the rows on screen are not redrawn until a later notify call.
        this.chats = new ArrayList<>(chats);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public void updateChats(List<Chat> chats, ChatListComparator comparator) {
        // The comparator must hold the list now shown and the same new list. The diff is computed
        // before the swap and dispatched after it, so rows rebound during dispatch read the new
        // data.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(comparator);
        this.chats = new ArrayList<>(chats);
        result.dispatchUpdatesTo(this);
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Chat chat = chats.get(position);
        holder.name.setText(chat.veiledName);
        holder.verified.setVisibility(chat.verified ? View.VISIBLE : View.GONE);
        // A count of 0 hides the badge, but its text is still set.
        holder.unread.setVisibility(chat.unreadCount > 0 ? View.VISIBLE : View.GONE);
        holder.unread.setText(String.valueOf(chat.unreadCount));
        if (chat.profilePictureUrl != null && chat.profilePictureUrl.length() > 0) {
            Picasso.get().load(chat.profilePictureUrl).placeholder(R.mipmap.blank_profile_picture).into(holder.picture);
        } else {
            // Setting the placeholder directly also clears a picture left on a recycled row.
            holder.picture.setImageResource(R.mipmap.blank_profile_picture);
        }
        // The position is read at tap time, so moves since binding are accounted for. It is
        // NO_POSITION (-1) while the row is being removed.
        holder.itemView.setOnClickListener(v -> listener.onClick(holder.getAdapterPosition()));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView picture;
        final TextView name;
        final ImageView verified;
        final TextView unread;

        ViewHolder(View itemView) {
            super(itemView);
            picture = itemView.findViewById(R.id.chatProfilePicture);
            name = itemView.findViewById(R.id.chatName);
            verified = itemView.findViewById(R.id.chatVerified);
            unread = itemView.findViewById(R.id.chatUnread);
        }
    }
}
