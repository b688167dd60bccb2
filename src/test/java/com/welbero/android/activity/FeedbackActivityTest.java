/*
 * Exercises the feedback screen, opened with a USER_RESTRICTION type, against an in-process server
 * whose collected feedback posts are read by reflection. Each test types a message and presses
 * send. It then checks what reached the server, the confirmation dialog, the send button and
 * progress states, or the error toast shown when the server has been stopped.
 */
package com.welbero.android.activity;

import static com.welbero.android.activity.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.welbero.android.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    private ServerSession session;
    private FeedbackActivity activity;

    @Before
    public void setUp() throws Exception {
        session = new ServerSession();
        Intent intent = new Intent().putExtra("feedbackType", "USER_RESTRICTION");
        activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        session.stop();
    }

    /**
     * Reads the server's private feedback list, in arrival order, so tests can assert the exact
     * JSON fields the screen posted.
     */
    @SuppressWarnings("unchecked")
    private List<JSONObject> received() throws Exception {
        Field feedback = session.server.getClass().getDeclaredField("feedback");
        feedback.setAccessible(true);
        return (List<JSONObject>) feedback.get(session.server);
    }

    private void send(String text) {
        activity.messageInput.setText(text);
        activity.sendButton.performClick();
    }

    @Test
    public void messageIsPostedWithDeviceDetailsAndType() throws Exception {
        send("The match button froze");
        // The dialog is awaited before the server's list is read, so index 0 below is this
        // message.
        await(() -> ShadowDialog.getLatestDialog() != null);

        JSONObject posted = received().get(0);
        assertEquals("The match button froze", posted.getString("message"));
        assertEquals("USER_RESTRICTION", posted.getString("feedback_type"));
        assertEquals("android", posted.getString("platform"));
        // The model field is the manufacturer and model joined by one space, e.g. manufacturer
        // "Acme" and model "X1" give "Acme X1".
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, posted.getString("platform_model"));
        assertEquals(Build.VERSION.RELEASE, posted.getString("platform_version"));
    }

    @Test
    public void emptyMessageSendsNothing() throws Exception {
        send("");
        // Nothing can be awaited here, so a fixed pause gives any request sent by mistake time to
        // arrive before the list is checked for emptiness.
        Thread.sleep(300);

        assertEquals(View.VISIBLE, activity.sendButton.getVisibility());
        assertTrue(received().isEmpty());
    }

    @Test
    public void failedSendBringsTheButtonBack() throws Exception {
        // Only the server is stopped, so the request fails and the screen's error path runs.
        session.server.stop();
        send("Anyone there?");
        await(() -> activity.sendButton.getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(activity.getString(R.string.feedback_send_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmationOkClosesTheScreen() throws Exception {
        send("Thanks");
        await(() -> ShadowDialog.getLatestDialog() != null);

        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        // Pressing OK in the confirmation dialog finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
