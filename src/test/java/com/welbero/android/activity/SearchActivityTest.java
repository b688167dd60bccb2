/*
 * Drives SearchActivity through one long scenario on a FriendsServer with three users. The
 * signed-in user gets two suggestions seeded into the server's recent matches. The test then
 * recovers from a gateway error, sends and accepts friend requests, dismisses a suggestion,
 * removes a search hit and checks the not-found state. The server is created inside the test, so
 * tearDown stops the one held in session.
 */
package com.welbero.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.welbero.android.R;
import com.welbero.android.api.ApiConfig;
import com.welbero.android.session.AppSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Set;

import client.app.core.model.Friend.FriendStatus;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private FriendsServer session;

    @After
    public void tearDown() throws Exception {
        session.server.stop();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void suggestionsRequestAcceptRemoveAndSearch() throws Exception {
        session = new FriendsServer();
        // Each array holds a token first and a uid second, as ServerSession's Bearer header and
        // chat paths use them.
        String[] me = session.signUp("sam"), stranger = session.signUp("stranger"), asker = session.signUp("asker");
        // The asker has already asked "me", so pressing add on the asker's row makes them friends
        // at once.
        session.request(asker, me);
        // The server's recent-match set for "me" is filled directly, which is where the two
        // suggestions come from.
        Set<String> matched = (Set<String>) session.user(me, "recentMatches");
        matched.add(stranger[1]);
        matched.add(asker[1]);
        FriendsServer.signIn(me);
        // One pending request, which accepting the asker must bring down to 0.
        AppSession.getInstance().friendRequestCount = 1;
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        FriendsServer.await(() -> activity.searchAdapter.getItemCount() == 2);

        // an error page for an answer gives the row its status back
        MockWebServer gateway = new MockWebServer();
        // For one call the base URL points at a server answering 502 with an HTML page; the row
        // must return to FRIEND_AVAILABLE before the real server is restored.
        gateway.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad gateway</html>"));
        gateway.start();
        ApiConfig.setBaseUrl("http://" + gateway.getHostName() + ":" + gateway.getPort());
        FriendsServer.click(activity.searchRecyclerView, 0, R.id.rowAddButton);
        FriendsServer.await(() -> activity.searchAdapter.items.get(0).status == FriendStatus.FRIEND_AVAILABLE);
        gateway.shutdown();
        ApiConfig.setBaseUrl(session.server.baseUrl());

        // request and accept
        FriendsServer.click(activity.searchRecyclerView, 0, R.id.rowAddButton);
        // The row shows LOADING at once, before any answer arrives.
        assertEquals(FriendStatus.LOADING, activity.searchAdapter.items.get(0).status);
        // Row 0 is the stranger, whose request is only sent, and row 1 the asker, who becomes a
        // friend.
        FriendsServer.click(activity.searchRecyclerView, 1, R.id.rowAddButton);
        FriendsServer.await(() -> activity.searchAdapter.items.get(0).status == FriendStatus.FRIEND_REQUEST_SENT
                && activity.searchAdapter.items.get(1).status == FriendStatus.FRIEND);
        assertEquals(0, AppSession.getInstance().friendRequestCount);

        // a removed suggestion goes from the list and from the server's suggestions
        FriendsServer.click(activity.searchRecyclerView, 0, R.id.rowDeleteButton);
        // The row leaves the list at once, while the server records the dismissal in the
        // background.
        assertEquals(1, activity.searchAdapter.getItemCount());
        FriendsServer.await(() -> ((Set<?>) session.user(me, "dismissed")).contains(stranger[1]));

        // typing searches; removing a hit goes to the friend endpoint
        activity.searchEditText.setText("ask");
        // A second of looper time lets any delayed search task run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A hit that is not a suggestion is a search result, and deleting it ends the friendship
        // with the asker.
        FriendsServer.await(() -> !activity.searchAdapter.items.isEmpty() && !activity.searchAdapter.items.get(0).suggested);
        FriendsServer.click(activity.searchRecyclerView, 0, R.id.rowDeleteButton);
        FriendsServer.await(() -> ((Set<?>) session.user(me, "friends")).isEmpty());

        // no hit: the not-found message with the text as typed
        activity.searchEditText.setText("<b>zz");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FriendsServer.await(() -> activity.searchNotFoundText.getText().toString().contains("<b>zz"));
        assertEquals(View.VISIBLE, activity.searchNotFoundLayout.getVisibility());
        assertEquals(View.GONE, activity.suggestionsNotFoundLayout.getVisibility());
    }
}
