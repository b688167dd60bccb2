/*
 * Exercises CameraActivity under Robolectric with no live backend. start points ApiConfig at a
 * local address, seeds AppSession with a user, two chats and no friend requests, then builds the
 * activity. Tests feed events into dispatchEvent or the activity's handlers and run the main
 * looper with idle. They then read views, dialogs, started intents and the shared MatchState.
 * AppSession and MatchPreferences are singletons, so each test first sets the state it relies on.
 */
package app.video.chat.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.welbero.android.R;
import com.welbero.android.activity.CameraActivity;
import com.welbero.android.api.ApiConfig;
import com.welbero.android.event.VideoCallData;
import com.welbero.android.session.AppSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Date;

import app.chat.core.event.ChatEndedEvent;
import app.chat.core.model.Chat;
import app.video.chat.event.ChatMessageReceivedEvent;
import app.video.chat.event.MatchErrorEvent;
import app.video.chat.event.MatchEvent;
import app.video.chat.event.WebSocketStatusEvent;
import app.video.chat.model.MatchState;
import app.video.chat.model.WebSocketStatus;
import app.video.chat.session.MatchPreferences;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private CameraActivity activity;

    @Before
    public void start() {
        ApiConfig.setBaseUrl("http://127.0.0.1:9");
        ApiConfig.setSocketUrl("ws://127.0.0.1:9/ws");
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("test").build());
        }
        AppSession.getInstance().currentUser = new JSONObject();
        // These two chats make the unread badge visible at start, and friendRequestCount 0 keeps
        // the friend badge hidden, as menuTilesOpenScreensAndBadgesFollowCounts checks.
        AppSession.getInstance().chats = Arrays.asList(new Chat("a", "a", false, "", "", "", 2), new Chat("b", "b", false, "", "", "", 3));
        AppSession.getInstance().friendRequestCount = 0;
        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        // Twenty idle passes let tasks that other threads post in between still run before the
        // test reads the UI.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Dialog dispatch(Object event) {
        activity.dispatchEvent(event);
        idle();
        // Returns the latest dialog shown by anyone, which can be an older one if this event
        // opened none.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void menuTilesOpenScreensAndBadgesFollowCounts() {
        activity.friendsMenuLayout.performClick();
        assertEquals("com.welbero.android.activity.FriendsActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.unreadBadgeImageView.getVisibility());
        assertEquals(View.GONE, activity.friendBadgeImageView.getVisibility());
        AppSession.getInstance().friendRequestCount = 1;
        // ChatEndedEvent makes the activity read these counts again: empty chats hide the unread
        // badge, and one friend request shows the friend badge.
        AppSession.getInstance().chats = Arrays.asList();
        dispatch(new ChatEndedEvent("a"));
        assertEquals(View.GONE, activity.unreadBadgeImageView.getVisibility());
        assertEquals(View.VISIBLE, activity.friendBadgeImageView.getVisibility());
    }

    @Test
    public void filterCancelRestoresPreferences() {
        CameraActivity.showMatchFilterDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.constraintLayoutGenderButton).performClick();
        ListView list = dialog.findViewById(R.id.listView);
        // Row 1 of the gender list is MALE; the choice lands in MatchPreferences at once, before
        // any confirm.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("MALE", MatchPreferences.getInstance().getGenderPreference());
        // Cancel must put back the gender held when the dialog opened, here ANY.
        dialog.findViewById(R.id.buttonRegionFilterCancel).performClick();
        assertEquals("ANY", MatchPreferences.getInstance().getGenderPreference());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void matchErrorsAndSocketStatesShowTheirDialogs() throws Exception {
        // titles[code - 1] gives the expected title for each code, e.g. code 5 reads titles[4],
        // the not-found title; code 4 is left out of the loop, so titles[3] is never read.
        int[] titles = {R.string.match_error_region_preferences_title, R.string.match_error_gender_preferences_title,
                R.string.match_error_system_title, 0, R.string.match_error_not_found_title, R.string.match_error_network_title};
        for (int code : new int[]{1, 2, 3, 5, 6}) {
            // Each error must drop a search back to READY, so SEARCHING is set again before every
            // event.
            AppSession.getInstance().matchState = MatchState.SEARCHING;
            // 6 here stands for the socket dropping while searching.
            Dialog dialog = dispatch(code < 6 ? new MatchErrorEvent(code, null) : new WebSocketStatusEvent(WebSocketStatus.DISCONNECTED));
            assertEquals(activity.getString(titles[code - 1]), ((TextView) dialog.findViewById(R.id.labelTitle)).getText().toString());
            // These dialogs offer only OK.
            assertEquals(View.GONE, dialog.findViewById(R.id.buttonCancel).getVisibility());
            assertEquals(MatchState.READY, AppSession.getInstance().matchState);
            dialog.findViewById(R.id.buttonOK).performClick();
            assertFalse(dialog.isShowing());
        }
        Dialog dialog = dispatch(new MatchErrorEvent(4, null));
        Button buy = dialog.findViewById(R.id.buttonOK);
        // The buy button must be at least as wide as its text, so the label is not cut.
        assertTrue(buy.getWidth() >= buy.getPaint().measureText(buy.getText().toString()));
        buy.performClick();
        assertEquals("com.welbero.android.activity.ShopActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Code 6 with data carries a restriction: the reason NUDITY must show as "Nudity", and
        // Cancel opens feedback of type USER_RESTRICTION.
        dialog = dispatch(new MatchErrorEvent(6, new JSONObject().put("reason", "NUDITY").put("end_date", "2030-01-02T03:04:05Z")));
        assertEquals("Nudity", ((TextView) dialog.findViewById(R.id.labelMessage2)).getText().toString());
        dialog.findViewById(R.id.buttonCancel).performClick();
        assertEquals("USER_RESTRICTION", shadowOf(activity).getNextStartedActivity().getStringExtra("feedbackType"));
        // An auth failure on the socket shows a session-expired dialog and also ends the search
        // state.
        dialog = dispatch(new WebSocketStatusEvent(WebSocketStatus.ERROR_AUTH));
        assertEquals("Session expired", ((TextView) dialog.findViewById(R.id.labelTitle)).getText().toString());
        assertEquals(MatchState.READY, AppSession.getInstance().matchState);
    }

    @Test
    public void incomingCallWaitsForTheMatchToEnd() throws Exception {
        VideoCallData call = new VideoCallData(0, false, 0, "call", false, null, false, false, 0, false, false, null);
        AppSession.getInstance().matchState = MatchState.MATCH_LOADED;
        activity.currentMatch = new MatchEvent(new JSONObject().put("uid", "peer").put("connection_info", new JSONObject()));
        // While a match is loaded the incoming call is held and no screen starts.
        dispatch(call);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Leaving the match releases the held call, and the call screen receives the very same
        // VideoCallData object.
        activity.onNextPressed();
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("INCOMING_VIDEO_CALL", intent.getStringExtra("type"));
        assertSame(call, intent.getSerializableExtra("videoCallData"));
    }

    @Test
    public void chatMessageQueuedAsTheMatchEndsIsDropped() throws Exception {
        AppSession.getInstance().matchState = MatchState.MATCH_LOADED;
        activity.currentMatch = new MatchEvent(new JSONObject().put("uid", "peer").put("connection_info", new JSONObject()));
        // The message arrives on a separate thread, as from the socket, while the match is still
        // live.
        Thread socket = new Thread(() -> activity.onChatMessageReceived(new ChatMessageReceivedEvent("peer", "1", "bye", new Date())));
        socket.start();
        socket.join();
        // The match ends before the main looper runs the work that the message posted, so that
        // work must check the match again when it runs and drop the message.
        activity.currentMatch = null;
        idle();
        assertTrue(activity.chatMessageAdapter.messages.isEmpty());
    }

    @Test
    public void cooldownBackPressReviewAndBanner() throws InterruptedException {
        activity.cooldownEnabled = true;
        activity.cooldownSeconds = 5;
        AppSession.getInstance().matchState = MatchState.READY;
        // With cooldown on, pressing next from READY starts a 5 second countdown on the match
        // button.
        activity.onNextPressed();
        // Waits up to 40 rounds of 50 ms for the countdown text to appear.
        for (int i = 0; i < 40 && !activity.matchButton.getText().toString().contains("("); i++) {
            idle();
            Thread.sleep(50);
        }
        assertFalse(activity.matchButton.isEnabled());
        assertEquals("Start (5)", activity.matchButton.getText().toString());
        assertEquals(View.GONE, activity.bannerAdView.getVisibility());
        // Back during the cooldown must not close the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.hasPendingRequest = true;
        // The review flow clears hasPendingRequest when it completes; up to 50 idle passes wait
        // for that.
        CameraActivity.requestInAppReview(activity);
        for (int i = 0; i < 50 && activity.hasPendingRequest; i++) {
            idle();
        }
        assertFalse(activity.hasPendingRequest);
    }
}
