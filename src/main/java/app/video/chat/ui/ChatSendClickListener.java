/*
 * Takes the typed chat text on a send tap, appends it to the visible message list as the local
 * user's line, and posts it on the app event bus for delivery to the peer.
 */
package app.video.chat.ui;

import com.welbero.android.base.App;

import java.util.UUID;

import app.video.chat.event.ChatMessageEvent;
import app.video.chat.model.ChatMessage;
import app.video.chat.util.TimeUtils;
import com.welbero.android.activity.CameraActivity;

public class ChatSendClickListener implements android.view.View.OnClickListener {
    private final CameraActivity activity;

    public ChatSendClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    /** Shows the text as our own line and sends it to the peer. */
    @Override
    public void onClick(android.view.View view) {
        String text = activity.messageEditText.getText().toString().trim();
        // Whitespace-only input, or a tap with no current match, leaves both the text field and
        // the list untouched.
        if (text.isEmpty() || activity.currentMatch == null) {
            return;
        }
        activity.messageEditText.setText("");
        // Each line gets a random UUID as its id, and the timestamp is taken at the moment of
        // sending.
        activity.chatMessageAdapter.messages.add(new ChatMessage(UUID.randomUUID().toString(), text, Boolean.FALSE, TimeUtils.now()));
        activity.chatMessageAdapter.notifyDataSetChanged();
        // Only the trimmed text travels in the event; the id and time stay with the local adapter
        // entry.
        App.getInstance().getEventBus().post(new ChatMessageEvent(text));
    }
}
