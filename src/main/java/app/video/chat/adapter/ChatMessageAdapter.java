/*
 * Feeds a ListView with the match chat lines in messages. getView reuses row views and aligns each
 * line by its incoming flag. clear empties both lists and redraws.
 */
package app.video.chat.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welbero.android.R;

import java.util.ArrayList;
import java.util.List;

import app.video.chat.model.ChatMessage;

/** The match chat: the peer's lines on the left, ours on the right. Lines that arrive while the match loads wait in pendingMessages. */
public class ChatMessageAdapter extends BaseAdapter {
    public final List<ChatMessage> messages = new ArrayList<>();
    public final List<ChatMessage> pendingMessages = new ArrayList<>();
    private final Context context;

    public ChatMessageAdapter(Context context) {
        this.context = context;
    }

    public void clear() {
        messages.clear();
        pendingMessages.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay stable across inserts.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflates a row only when ListView has no recycled view to reuse.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_match_message, parent, false);
        }
        ChatMessage message = getItem(position);
        TextView text = view.findViewById(R.id.textViewMatchMessage);
        text.setText(message.text);
        // incoming is unboxed here and on the next line, so a message must not carry a null flag.
        text.setSelected(message.incoming);
        ((android.widget.LinearLayout) view).setGravity(message.incoming ? Gravity.START : Gravity.END);
        return view;
    }
}
