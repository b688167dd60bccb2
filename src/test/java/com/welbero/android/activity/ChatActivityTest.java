/*
 * Runs ChatActivity against a ServerSession that backs two users, me and friend. setUp has friend
 * send 55 messages, adds the chat to AppSession and opens the activity on it. Tests drive the
 * input, the buttons and the activity results. They then check the adapter, toasts, dialogs and
 * what reaches the friend's socket, polling with ServerSession.await. Sending and typing notices
 * need the socket, so those tests call connect first, and tearDown stops the session.
 */
package com.welbero.android.activity;

import static com.welbero.android.activity.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import com.welbero.android.R;
import com.welbero.android.auth.AuthManager;
import com.welbero.android.base.App;
import com.welbero.android.event.VideoCallData;
import com.welbero.android.session.AppSession;
import com.yalantis.ucrop.UCrop;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import app.chat.core.event.CallRejectedEvent;
import app.chat.core.model.Chat;
import app.chat.core.model.ChatMessage;
import app.chat.core.ui.ImagePreviewDialog;
import app.video.chat.model.WebSocketStatus;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private ServerSession session;
    /**
     * Index 0 identifies the user to session.call, and index 1 is the user id.
     */
    private String[] me;
    private String[] friend;
    private ChatActivity activity;

    @Before
    public void setUp() throws Exception {
        session = new ServerSession();
        me = session.me;
        friend = session.friend;
        // 55 messages exceed the first page of at least 50, which leaves older ones to load on
        // scroll.
        for (int i = 1; i <= 55; i++) session.send(friend, me, "m" + i);
        Chat chat = new Chat(friend[1], "writer", false, "", "XX", "", 55);
        AppSession.getInstance().chats.add(chat);
        activity = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chat", chat)).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        session.stop();
    }

    private void connect() throws Exception {
        AuthManager.getInstance().connect();
        // Socket traffic needs a live connection, so the test waits for CONNECTED.
        await(() -> AuthManager.getInstance().getStatus() == WebSocketStatus.CONNECTED);
    }

    private static long count(List<String> messages, String part) {
        return messages.stream().filter(m -> m.contains(part)).count();
    }

    private ChatMessage last() {
        // The newest message is the adapter's last item.
        return activity.adapter.getItem(activity.adapter.getItemCount() - 1);
    }

    @Test
    public void newestPageThenOlderOnScrollToTopWithoutDuplicatesAndRead() throws Exception {
        await(() -> activity.adapter.getItemCount() >= 50);
        assertEquals("m55", last().message);
        // Opening the chat marks it read both in AppSession and on the server, as the GET /chats
        // reply shows.
        assertEquals(0, AppSession.getInstance().chats.get(0).unreadCount);
        assertEquals(0, session.call(me[0], "GET", "/chats", null).getJSONArray("data").getJSONObject(0).getInt("unread_count"));

        activity.messagesRecycler.scrollToPosition(0);
        // Scrolling to the top loads the older page, and loadingMore false means that load has
        // finished.
        await(() -> activity.adapter.getItemCount() == 55 && !activity.loadingMore);
        // 55 distinct ids show the pages were joined without repeats.
        assertEquals(55, activity.adapter.items.stream().mapToInt(m -> m.id).distinct().count());
        assertEquals("m1", activity.adapter.getItem(0).message);
    }

    @Test
    public void typingSendingAndReceivingMessages() throws Exception {
        connect();
        await(() -> activity.adapter.getItemCount() >= 50);
        // Records what friend's socket receives from here on.
        List<String> partner = session.listen(friend);
        activity.messageInput.setText("h");
        // The first keystroke sends one TYPING notice; later edits within the interval send none.
        await(() -> count(partner, "TYPING") == 1);
        activity.messageInput.setText("he");
        // Surrounding spaces are trimmed before sending.
        activity.messageInput.setText("  hello ");
        activity.sendButton.performClick();
        assertEquals("hello", last().message);
        // Id -1 marks a sent message the server has not yet confirmed.
        assertEquals(-1, last().id);
        activity.messageInput.setText("again");
        activity.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        activity.sendButton.performClick();
        // "again" reaches the friend exactly once across the Enter key and the button click.
        await(() -> count(partner, "again") == 1);

        session.send(friend, me, "live");
        // messageType 1 marks the incoming message.
        await(() -> "live".equals(last().message) && last().messageType == 1);
        assertEquals(2, count(partner, "CHAT_MESSAGE")); // not the empty one
        assertEquals(2, count(partner, "TYPING")); // "h", and "again" after the send reset the interval
        int shown = activity.adapter.getItemCount();
        AppSession.getInstance().chats.add(new Chat("other", "other", false, "", "XX", "", 2));
        // A message in another chat raises the unread badge without adding to this list.
        App.getInstance().getEventBus().post(ServerSession.messageFrom("other"));
        await(() -> activity.unreadBadge.getVisibility() == View.VISIBLE);
        assertEquals(shown, activity.adapter.getItemCount());
    }

    @Test
    public void photoGoesThroughPermissionPickerCropAndUploadAndOpensPreview() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.sendImageButton.performClick();
        // 640 is the code the picker is started with, and the picker's result below is reported
        // under the same code.
        assertEquals(640, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        Path png = new File("src/main/res/mipmap-mdpi/blank_profile_picture.png").toPath();
        File picked = new File(activity.getFilesDir(), "picked.png");
        // The picked file is a copy of an app resource placed in the files directory.
        Files.copy(png, picked.toPath());
        activity.onActivityResult(640, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // No crop screen runs here, so the test writes the cropped output file itself before
        // reporting the crop as done.
        Files.copy(png, new File(output.getPath()).toPath());
        activity.onActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));

        // The uploaded image becomes the newest message with mediaType 1, and the loading overlay
        // clears after the upload.
        await(() -> last().mediaType == 1 && activity.loadingView.getVisibility() == View.GONE);
        activity.onMessageClick(activity.adapter.getItemCount() - 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImagePreviewDialog);
    }

    @Test
    public void refusedOrFailedSendsSaySoAndEndTheOverlay() throws Exception {
        await(() -> activity.adapter.getItemCount() >= 50);
        session.call(friend[0], "DELETE", "/friends/" + me[1], null); // the server refuses sends to the ended chat
        activity.messageInput.setText("still there?");
        activity.sendButton.performClick();
        // The refused send surfaces as the send error toast.
        await(() -> activity.getString(R.string.chat_message_send_error).equals(ShadowToast.getTextOfLatestToast()));

        File photo = new File(activity.getCacheDir(), "photo.png");
        Files.copy(new File("src/main/res/mipmap-mdpi/blank_profile_picture.png").toPath(), photo.toPath());
        Intent cropped = new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(photo));
        // The image upload to the ended chat fails, which hides the overlay and shows the upload
        // error toast.
        activity.onActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK, cropped);
        await(() -> activity.loadingView.getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.chat_image_upload_error), ShadowToast.getTextOfLatestToast());

        // With the server gone, the overlay still shows at once, then clears when the request
        // fails.
        session.server.stop();
        activity.onActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK, cropped);
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        await(() -> activity.loadingView.getVisibility() == View.GONE);
    }

    @Test
    public void callButtonAsksThenOpensCallScreenRejectionShowsAndEndedChatCloses() throws Exception {
        activity.videoCallButton.performClick();
        // The call button first asks for confirmation, and OK starts the outgoing call screen for
        // the friend.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals("OUTGOING_VIDEO_CALL", call.getStringExtra("type"));
        assertEquals(friend[1], ((VideoCallData) call.getSerializableExtra("videoCallData")).user.uid);

        // A rejection posted on the event bus shows as a toast.
        App.getInstance().getEventBus().post(new CallRejectedEvent(friend[1]));
        await(() -> activity.getString(R.string.chat_call_rejected).equals(ShadowToast.getTextOfLatestToast()));

        // The friend's removal is noticed over the socket, so the connection is made first; the
        // activity then finishes.
        connect();
        session.call(friend[0], "DELETE", "/friends/" + me[1], null);
        await(() -> activity.isFinishing());
    }
}
