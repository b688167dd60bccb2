/*
 * Drives the chat list screen under Robolectric against an in-process server session that already
 * holds one message from a friend. The test runs the swipe-to-refresh listener by reflection and
 * waits for the single chat row and its unread count. It checks that the row and both friends
 * buttons start the right screens. It then edits the shared AppSession chat list in place and
 * posts bus events to show that the screen re-reads that list. Each test gets a fresh session in
 * setUp, which tearDown stops.
 */
package com.welbero.android.activity;

import static com.welbero.android.activity.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welbero.android.R;
import com.welbero.android.base.App;
import com.welbero.android.session.AppSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import app.chat.core.event.ChatEndedEvent;
import app.chat.core.model.Chat;

@RunWith(RobolectricTestRunner.class)
public class ChatListActivityTest {
    private ServerSession session;
    private String[] friend;

    @Before
    public void setUp() throws Exception {
        session = new ServerSession();
        friend = session.friend;
        // The friend sends one message to the signed-in user, so the refresh has exactly one chat
        // with one unread message.
        session.send(friend, session.me, "hi");
    }

    @After
    public void tearDown() throws Exception {
        session.stop();
    }

    /**
     * Reads the unread badge of the first row; it needs row 0 to be laid out, since
     * findViewHolderForAdapterPosition returns null otherwise and this line then throws.
     */
    private static String unread(ChatListActivity activity) {
        View row = activity.chatRecyclerView.findViewHolderForAdapterPosition(0).itemView;
        return ((TextView) row.findViewById(R.id.chatUnread)).getText().toString();
    }

    @Test
    public void showsRefreshedChatsOpensScreensAndFollowsTheBus() throws Exception {
        ChatListActivity activity = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        // Before any refresh the adapter is empty, so the empty layout shows.
        assertEquals(View.VISIBLE, activity.emptyLayout.getVisibility());

        // The listener field is private in SwipeRefreshLayout, so reflection is used to run
        // onRefresh as a real swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefreshLayout)).onRefresh();
        // Waits for both the single row and the end of the spinner, because the empty-layout check
        // below must see the finished refresh.
        await(() -> activity.chatListAdapter.getItemCount() == 1 && !activity.swipeRefreshLayout.isRefreshing());
        assertEquals(View.GONE, activity.emptyLayout.getVisibility());
        assertEquals("1", unread(activity));

        activity.chatRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(friend[1], ((Chat) chat.getSerializableExtra("chat")).uid);
        for (View button : new View[]{activity.friendsButton1, activity.friendsButton2}) {
            button.performClick();
            assertEquals(FriendsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // The session's list changed in place, then announced on the bus
        List<Chat> chats = AppSession.getInstance().chats;
        // Entry 0 is replaced with an unread count of 3 instead of 1, so waiting for "3" shows
        // that the row was rebound from the shared list after the bus event.
        chats.set(0, new Chat(friend[1], "writer", false, "", "XX", "", 3));
        App.getInstance().getEventBus().post(ServerSession.messageFrom(friend[1]));
        await(() -> "3".equals(unread(activity)));
        chats.clear();
        // After the list is cleared, the chat-ended event must make the screen see the empty list
        // and show the empty layout again.
        App.getInstance().getEventBus().post(new ChatEndedEvent(friend[1]));
        await(() -> activity.emptyLayout.getVisibility() == View.VISIBLE);
    }
}
