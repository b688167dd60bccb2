/*
 * Tests the friends screen under Robolectric against a FriendsServer, with a user named "holly"
 * signed in. Users are signed up and linked by friend requests straight through the server. The
 * screen is then refreshed, and its adapter items, row buttons and profile dialog are driven.
 * Results are checked on screen and, for deletion, through the server's own friends list. A third
 * test posts call data on the app event bus and checks that the match state decides whether the
 * call screen opens. setUp waits for the first load to end, so each test starts from a settled
 * list.
 */
package com.welbero.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blongho.country_data.World;
import com.welbero.android.R;
import com.welbero.android.base.App;
import com.welbero.android.event.VideoCallData;
import com.welbero.android.session.AppSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import app.chat.core.model.Chat;
import app.video.chat.model.MatchState;
import client.app.core.model.Friend.FriendStatus;

@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest {
    private FriendsServer session;
    private String[] me;
    private FriendsActivity activity;

    @Before
    public void setUp() throws Exception {
        session = new FriendsServer();
        me = session.signUp("holly");
        FriendsServer.signIn(me);
        // Country data is set up from the app before the screen is built.
        World.init(App.getInstance());
        activity = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        // Waiting for the first load to end keeps it from overlapping the test's own refresh.
        FriendsServer.await(() -> !activity.swipeRefreshLayout.isRefreshing());
    }

    @After
    public void tearDown() throws Exception {
        session.server.stop();
    }

    private String statuses() {
        StringBuilder s = new StringBuilder();
        // Each item becomes name=status, joined by spaces, so one string comparison checks both
        // order and status.
        for (client.app.core.model.Friend f : activity.friendsAdapter.items) s.append(f.veiledName).append('=').append(f.status).append(' ');
        return s.toString().trim();
    }

    @Test
    public void listsStatusesRefreshesAcceptsAndDeletes() throws Exception {
        assertEquals(View.VISIBLE, activity.emptyStateLayout.getVisibility());
        String[] asker = session.signUp("asker"), pal = session.signUp("pal"), gone = session.signUp("gone");
        session.request(asker, me);
        session.request(gone, me);
        session.befriend(me, pal);
        // The count matches the two incoming requests, from asker and gone; the accept step below
        // must lower it to 1.
        AppSession.getInstance().friendRequestCount = 2;
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefreshLayout)).onRefresh();
        FriendsServer.await(() -> activity.friendsAdapter.getItemCount() == 3);
        assertEquals(View.GONE, activity.emptyStateLayout.getVisibility());
        // Both incoming requests come before the friend in the expected list, and row indexes
        // below depend on this order.
        assertEquals("asker=INCOMING_FRIEND_REQUEST gone=INCOMING_FRIEND_REQUEST pal=FRIEND", statuses());

        // accept: loading at once, then friend, one request fewer
        FriendsServer.click(activity.recyclerView, 0, R.id.rowAddButton);
        // Before the server answers, the accepted row already shows LOADING.
        assertEquals(FriendStatus.LOADING, activity.friendsAdapter.items.get(0).status);
        FriendsServer.await(() -> activity.friendsAdapter.items.get(0).status == FriendStatus.FRIEND);
        assertEquals(1, AppSession.getInstance().friendRequestCount);

        // the server refuses: the old status comes back
        session.call(gone[0], "DELETE", "/user/delete-account", null);
        FriendsServer.click(activity.recyclerView, 1, R.id.rowAddButton);
        assertEquals(FriendStatus.LOADING, activity.friendsAdapter.items.get(1).status);
        FriendsServer.await(() -> activity.friendsAdapter.items.get(1).status == FriendStatus.INCOMING_FRIEND_REQUEST);

        // delete goes at once
        FriendsServer.click(activity.recyclerView, 2, R.id.rowDeleteButton);
        assertEquals("asker=FRIEND gone=INCOMING_FRIEND_REQUEST", statuses());
    }

    @Test
    public void profileDialogCallsMessagesAndDeletes() throws Exception {
        String[] pal = session.signUp("pal");
        session.befriend(me, pal);
        // Reloads through the static method instead of the swipe listener.
        FriendsActivity.reloadFriends(activity, 0);
        FriendsServer.await(() -> activity.friendsAdapter.getItemCount() == 1);
        // Id 0 clicks the row itself, which opens the profile dialog.
        FriendsServer.click(activity.recyclerView, 0, 0);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("pal", ((TextView) dialog.findViewById(R.id.veiledNameTextView)).getText().toString());

        dialog.findViewById(R.id.callImageButton).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("OUTGOING_VIDEO_CALL", call.getStringExtra("type"));
        assertEquals(pal[1], ((VideoCallData) call.getSerializableExtra("videoCallData")).user.uid);

        dialog.findViewById(R.id.messageImageButton).performClick();
        assertEquals(pal[1], ((Chat) shadowOf(activity).getNextStartedActivity().getSerializableExtra("chat")).uid);

        dialog.findViewById(R.id.deleteImageButton).performClick();
        // Delete asks for confirmation in a second dialog, and its OK button removes the friend.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        FriendsServer.await(() -> activity.friendsAdapter.getItemCount() == 0);
        // The server's own friend list for holly is checked too, so the removal reached the server
        // and not only the screen.
        assertEquals(0, session.call(me[0], "GET", "/friends", null).getJSONArray("data").length());
    }

    @Test
    public void incomingCallOpensTheCallScreenUnlessOneRings() {
        // The whole object is later compared with the one carried by the intent, so all fields
        // must survive serialization.
        VideoCallData data = new VideoCallData(0, false, 0, "c1", false, null, false, false, 0, false, false, null);
        // While another call is ringing, the posted call must not open a second call screen.
        AppSession.getInstance().matchState = MatchState.VIDEO_INCOMING_CALL;
        App.getInstance().getEventBus().post(data);
        // Idling the main looper lets the bus event be handled before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With the state READY, the same data opens the call screen as an incoming call.
        AppSession.getInstance().matchState = MatchState.READY;
        App.getInstance().getEventBus().post(data);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("INCOMING_VIDEO_CALL", intent.getStringExtra("type"));
        assertEquals(data, intent.getSerializableExtra("videoCallData"));
    }
}
