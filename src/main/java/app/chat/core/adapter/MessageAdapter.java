/*
 * Holds a chat's messages and turns each one into a RecyclerView row. getItemViewType passes
 * messageType through to onCreateViewHolder, which picks the row layout, and onBindViewHolder
 * fills the ViewHolder's three views. add appends a message and notifies only the new position.
 * items is public, so any direct change to it needs its own notify call. Row taps reach the
 * listener with the row's position at the time of the tap.
 */
package app.chat.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.welbero.android.R;

import java.util.ArrayList;
import java.util.List;

import app.chat.core.model.ChatMessage;

/**
 * The messages of one chat, oldest first: messageType 0 (sent) and 1 (received) get their own
 * row, and mediaType 1 rows show the photo instead of the text.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {

    public interface OnMessageClickListener {
        void onClick(int position);
    }

    /**
     * Backing list in display order; the adapter positions are its indexes.
     */
    public final List<ChatMessage> items = new ArrayList<>();
    private final Context context;
    private final OnMessageClickListener listener;

    public MessageAdapter(Context context, OnMessageClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public ChatMessage getItem(int position) {
        return items.get(position);
    }

    /** Appends a message at the bottom. */
    public void add(ChatMessage message) {
        // A null is refused before the list changes, so items never holds null and binding never
        // meets one.
        if (message == null) {
            throw new IllegalArgumentException("Cannot add null item to the Recycler adapter");
        }
        items.add(message);
        // Only the new last index is announced; for example the fifth message lands at position 4,
        // and rows 0 to 3 are not rebound.
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The raw messageType becomes the view type that onCreateViewHolder receives as viewType.
        return items.get(position).messageType;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any viewType other than 0 gets the received layout, so a messageType of 2 would also
        // draw as a received row.
        int layout = viewType == 0 ? R.layout.row_message_sent : R.layout.row_message_received;
        return new ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChatMessage message = items.get(position);
        boolean photo = message.mediaType == 1;
        // Visibility is set on every bind because rows are recycled: a text row can reuse a view
        // that last showed a photo.
        holder.text.setVisibility(photo ? View.GONE : View.VISIBLE);
        holder.text.setText(message.message);
        // The translation shows only for text messages whose translatedMessage is non-empty.
        // setText still runs below, so a recycled row drops the old translation even when it is
        // hidden.
        boolean translated = !photo && message.translatedMessage != null && message.translatedMessage.length() > 0;
        holder.translated.setVisibility(translated ? View.VISIBLE : View.GONE);
        holder.translated.setText(message.translatedMessage);
        holder.photo.setVisibility(photo ? View.VISIBLE : View.GONE);
        // Picasso loads only when there is a URL; the photo view is shown for every photo message
        // either way.
        if (photo && message.mediaUrl != null) {
            Picasso.get().load(message.mediaUrl).into(holder.photo);
        }
        // The position is read when the tap happens, not captured at bind time, so a row that has
        // moved since reports where it is now.
        holder.itemView.setOnClickListener(v -> listener.onClick(holder.getAdapterPosition()));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final TextView translated;
        final ImageView photo;

        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.messageText);
            translated = itemView.findViewById(R.id.messageTranslated);
            photo = itemView.findViewById(R.id.messagePhoto);
        }
    }
}
