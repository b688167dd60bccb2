package com.welbero.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.welbero.android.activity.MainActivity;
import com.welbero.android.session.AppSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceTest {

    private final FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
    private final ShadowNotificationManager shown = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));

    private void receive(String... keyValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) message.addData(keyValues[i], keyValues[i + 1]);
        service.onMessageReceived(message.build());
    }

    private String title(int id) {
        return shown.getNotification(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private void appImportance(int importance) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(service.getApplicationInfo().processName, 1, new String[0]);
        info.importance = importance;
        shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void eachTypeShowsItsNotification() {
        AppSession.getInstance().currentChatUid = "u1";
        receive("type", "INCOMING_CHAT_MESSAGE", "user_uid", "u1", "user_veiled_name", "Bo", "message", "hi", "chat_id", "7");
        assertEquals(0, shown.size());
        receive("type", "INCOMING_CHAT_MESSAGE", "user_uid", "u2", "user_veiled_name", "Cy", "message", "hello", "chat_id", "7");
        assertEquals("POQE_MESSAGING", shown.getNotification(7).getChannelId());
        assertTrue((shown.getNotification(123).flags & Notification.FLAG_GROUP_SUMMARY) != 0);

        receive("type", "FRIEND_REQUEST_ACCEPTED", "user_uid", "u1", "notification_title", "Bo", "notification_body", "b");
        assertEquals("Cy", title(123));
        receive("type", "INCOMING_FRIEND_REQUEST", "user_uid", "u3", "notification_title", "Dee", "notification_body", "b");
        assertEquals("Dee", title(123));
        receive("type", "MARKETING", "notification_title", "News", "notification_body", "more");
        assertEquals("News", title(125));

        String[] call = {"type", "INCOMING_VIDEO_CALL", "user_uid", "u4", "video_call_uid", "vc9", "user_veiled_name", "Eve", "user_verified", "true"};
        appImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        receive(call);
        assertNull(shown.getNotification(124));
        appImportance(RunningAppProcessInfo.IMPORTANCE_CACHED);
        receive(call);
        Notification ring = shown.getNotification(124);
        assertEquals("POQE_CALL_MESSAGING", ring.getChannelId());
        Intent tap = shadowOf(ring.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("vc9", tap.getStringExtra("video_call_uid"));
        assertTrue(tap.getBooleanExtra("user_verified", false));
    }
}
