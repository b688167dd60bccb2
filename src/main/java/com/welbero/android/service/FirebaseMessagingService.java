/*
 * Turns incoming push data messages into system notifications and picks the layout from the data's
 * "type" value. onMessageReceived reads every value from the message's data map and, for the types
 * that show one, loads a round avatar. Before building, it calls ensureChannel so the channel
 * exists on Android O and later, then posts through NotificationManagerCompat. The three chat and
 * friend types are skipped when AppSession's currentChatUid matches the sender's user_uid, and the
 * video call type is skipped unless this process is judged to be in the background. Notification
 * ids are fixed per type, except that chat messages use the numeric chat_id.
 */
package com.welbero.android.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.welbero.android.R;
import com.welbero.android.activity.MainActivity;

import com.welbero.android.util.AppUtils;
import com.welbero.android.session.AppSession;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Shares its simple name with the Firebase base class it extends, so the superclass has to be
 * written with its full package name.
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Public no-argument constructor, which Android needs in order to instantiate the service.
     */
    public FirebaseMessagingService() {
    }

    /**
     * On API 26 and later a notification posted to a channel that does not exist is not shown, so
     * every case calls this before notify; below API 26 it does nothing and the builders' channel
     * ids are ignored. Calling it again for an existing id is allowed, but the system keeps an
     * existing channel's importance, so passing a different importance later has no effect for
     * that id.
     */
    public final void ensureChannel(String channelId, int importance) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Both channel ids get the same fixed name and description, so the two channels carry
            // the same label in system settings.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Poqe Notification", importance);
            notificationChannel.setDescription("Poqe notification channel");

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Firebase calls this for each incoming message on a background thread; nothing is posted when
     * the data has no type or the type matches none of the five cases.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.w("FirebaseMessagingService", "Message received!");

        // A switch on a null String throws NullPointerException, so messages without "type" must
        // be dropped here, before the switch.
        if (message.getData().get("type") == null) {
            return;
        }

        // Declared before the switch because all cases share one scope; each case assigns these
        // before using them.
        Bitmap bitmap = null;
        NotificationCompat.Builder notificationBuilder = null;

        // There is no default branch, so an unknown type posts nothing.
        switch (message.getData().get("type")) {
            case "INCOMING_CHAT_MESSAGE":
                // Skips the notification when currentChatUid equals the sender's user_uid; a null
                // currentChatUid never suppresses it.
                if (AppSession.getInstance().currentChatUid != null && AppSession.getInstance().currentChatUid.equals(message.getData().get("user_uid"))) {
                    return;
                }

                // Every type but the call uses request code 0 and MainActivity; FLAG_ONE_SHOT lets the
                // pending intent fire only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),PendingIntent.FLAG_ONE_SHOT);

                // A non-empty picture URL is downloaded; a missing or empty one falls back to the
                // bundled blank profile picture.
                if (message.getData().get("user_profile_picture_url") != null && message.getData().get("user_profile_picture_url").length() != 0) {
                    bitmap = AppUtils.downloadBitmap(message.getData().get("user_profile_picture_url"));
                } else {
                    bitmap = BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.blank_profile_picture);
                }

                // The picture can still be null here, since decodeResource returns null when it
                // cannot decode, so getCircleBitmap is only given a real bitmap.
                if (bitmap != null) {
                    bitmap = AppUtils.getCircleBitmap(bitmap);
                }

                // The channel must be created before notify below, or on API 26 and later the
                // notification would not be shown.
                this.ensureChannel("POQE_MESSAGING", NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

                notificationBuilder = new NotificationCompat.Builder(this, "POQE_MESSAGING");
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                notificationBuilder.setLargeIcon(bitmap);
                // The title comes from user_veiled_name and the text from message; the
                // BigTextStyle shows the whole message when the notification is expanded.
                notificationBuilder.setContentTitle(message.getData().get("user_veiled_name"));
                notificationBuilder.setContentText(message.getData().get("message"));
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(message.getData().get("message"));
                notificationBuilder.setStyle(bigTextStyle);
                // default priority
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                // Both friend-request cases use this group key as well, so all three types are
                // bundled together.
                notificationBuilder.setGroup("NOTIFICATION_GROUP_KEY_CHAT_MESSAGES");
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setContentIntent(pendingIntent);

                if (bitmap != null) {
                    notificationBuilder.setLargeIcon(bitmap);
                }

                // A grouped notification collapses under a summary flagged with setGroupSummary;
                // this one copies the latest message's title, text and avatar.
                NotificationCompat.Builder summaryNotification = new NotificationCompat.Builder(this, "POQE_MESSAGING");
                summaryNotification.setSmallIcon(R.mipmap.ic_launcher);
                summaryNotification.setLargeIcon(bitmap);
                summaryNotification.setContentTitle(message.getData().get("user_veiled_name"));
                summaryNotification.setContentText(message.getData().get("message"));
                NotificationCompat.BigTextStyle summaryStyle = new NotificationCompat.BigTextStyle();
                summaryStyle.bigText(message.getData().get("message"));
                summaryNotification.setStyle(summaryStyle);
                summaryNotification.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                summaryNotification.setGroup("NOTIFICATION_GROUP_KEY_CHAT_MESSAGES");
                // group summary
                summaryNotification.setGroupSummary(true);
                summaryNotification.setAutoCancel(true);
                summaryNotification.setContentIntent(pendingIntent);
                // Only the summary carries DEFAULT_SOUND; the per-chat notification sets no
                // defaults of its own.
                summaryNotification.setDefaults(Notification.DEFAULT_SOUND);

                // Each chat gets its own id from chat_id, so a new message in the same chat
                // replaces the earlier one while different chats stack. The argument is evaluated
                // before the call, so if chat_id is missing or not a decimal int (for example
                // "abc"), parseInt throws NumberFormatException and neither notification is
                // posted; "42" posts under id 42.
                notificationManager.notify(Integer.parseInt(message.getData().get("chat_id")), notificationBuilder.build());
                // Both friend-request cases also post under id 123, so whichever of these is
                // posted last replaces the others in the tray.
                notificationManager.notify(123, summaryNotification.build());

                break;
            case "FRIEND_REQUEST_ACCEPTED":
                // Same suppression check as for chat messages, applied to the sender's user_uid.
                if (AppSession.getInstance().currentChatUid != null && AppSession.getInstance().currentChatUid.equals(message.getData().get("user_uid"))) {
                    return;
                }

                pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),PendingIntent.FLAG_ONE_SHOT);

                if (message.getData().get("user_profile_picture_url") != null && message.getData().get("user_profile_picture_url").length() != 0) {
                    bitmap = AppUtils.downloadBitmap(message.getData().get("user_profile_picture_url"));
                } else {
                    bitmap = BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.blank_profile_picture);
                }

                if (bitmap != null) {
                    bitmap = AppUtils.getCircleBitmap(bitmap);
                }

                this.ensureChannel("POQE_MESSAGING", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager = NotificationManagerCompat.from(this);

                notificationBuilder = new NotificationCompat.Builder(this, "POQE_MESSAGING");
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                notificationBuilder.setLargeIcon(bitmap);
                // Title and body are taken as-is from the notification_title and notification_body
                // keys, with no local formatting.
                notificationBuilder.setContentTitle(message.getData().get("notification_title"));
                notificationBuilder.setContentText(message.getData().get("notification_body"));
                bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(message.getData().get("notification_body"));
                notificationBuilder.setStyle(bigTextStyle);
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                notificationBuilder.setGroup("NOTIFICATION_GROUP_KEY_CHAT_MESSAGES");
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setContentIntent(pendingIntent);

                if (bitmap != null) {
                    notificationBuilder.setLargeIcon(bitmap);
                }

                // Uses the chat group key but posts no summary of its own, under the fixed id 123
                // it shares with the chat summary.
                notificationManager.notify(123, notificationBuilder.build());

                break;
            case "INCOMING_FRIEND_REQUEST":
                // Same suppression check as the other chat-related types.
                if (AppSession.getInstance().currentChatUid != null && AppSession.getInstance().currentChatUid.equals(message.getData().get("user_uid"))) {
                    return;
                }

                pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),PendingIntent.FLAG_ONE_SHOT);

                if (message.getData().get("user_profile_picture_url") != null && message.getData().get("user_profile_picture_url").length() != 0) {
                    bitmap = AppUtils.downloadBitmap(message.getData().get("user_profile_picture_url"));
                } else {
                    bitmap = BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.blank_profile_picture);
                }

                if (bitmap != null) {
                    bitmap = AppUtils.getCircleBitmap(bitmap);
                }

                this.ensureChannel("POQE_MESSAGING", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager = NotificationManagerCompat.from(this);

                notificationBuilder = new NotificationCompat.Builder(this, "POQE_MESSAGING");
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                notificationBuilder.setLargeIcon(bitmap);
                // Same layout as the friend-request-accepted case; only the incoming title and
                // body differ.
                notificationBuilder.setContentTitle(message.getData().get("notification_title"));
                notificationBuilder.setContentText(message.getData().get("notification_body"));
                bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(message.getData().get("notification_body"));
                notificationBuilder.setStyle(bigTextStyle);
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                notificationBuilder.setGroup("NOTIFICATION_GROUP_KEY_CHAT_MESSAGES");
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setContentIntent(pendingIntent);

                if (bitmap != null) {
                    notificationBuilder.setLargeIcon(bitmap);
                }

                notificationManager.notify(123, notificationBuilder.build());

                break;
            // Unlike the other cases, there is no currentChatUid check here; the notification
            // depends on whether the app is in the background.
            case "INCOMING_VIDEO_CALL":
                final Context context = getBaseContext();
                String processName = context.getApplicationInfo().processName;
                ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
                Boolean isInBackground = false;
                Log.w("AppUtils", "Checking if process: " + processName + " is Foreground or Background");
                boolean isProcessNotFoundInForeground = true;
                // Stops at the first process with IMPORTANCE_FOREGROUND. If its name equals this
                // app's process name, ignoring case, the app is foreground; any other name means
                // background. Example: in a list [process X foreground, this app foreground], X is
                // met first, so the result is background.
                for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : activityManager.getRunningAppProcesses()) {
                    if (runningAppProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        continue;
                    }

                    isProcessNotFoundInForeground = false;
                    if (processName.equalsIgnoreCase(runningAppProcessInfo.processName)) {
                        Log.w("AppUtils", "Process is Foreground");
                        isInBackground = false;
                    } else {
                        Log.w("AppUtils", "Process is Background");
                        isInBackground = true;
                    }
                    break;
                }
                // An empty list, or one where no process is in the foreground, also counts as
                // background.
                if (isProcessNotFoundInForeground) {
                    Log.w("AppUtils", "there is no process on foreground so setting " + processName + " as background");
                    isInBackground = true;
                }
                // no call notification while this process is in the foreground
                if (!isInBackground) {
                    return;
                }

                // Avatar loading and rounding follow the same rules as the chat cases.
                if (message.getData().get("user_profile_picture_url") != null && message.getData().get("user_profile_picture_url").length() != 0) {
                    bitmap = AppUtils.downloadBitmap(message.getData().get("user_profile_picture_url"));
                } else {
                    bitmap = BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.blank_profile_picture);
                }

                if (bitmap != null) {
                    bitmap = AppUtils.getCircleBitmap(bitmap);
                }

                // parseBoolean gives true only for "true", in any case; a missing or other value
                // gives false.
                final boolean isUserVerified = Boolean.parseBoolean(message.getData().get("user_verified"));

                // A separate high-importance channel lets the call notification interrupt more
                // strongly than the shared default-importance channel.
                this.ensureChannel("POQE_CALL_MESSAGING", NotificationManager.IMPORTANCE_HIGH);
                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);

                // Copies the caller's fields from the data into extras for MainActivity to read,
                // with action fixed to "NONE".
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("type", "INCOMING_VIDEO_CALL");
                intent.putExtra("video_call_uid", message.getData().get("video_call_uid"));
                intent.putExtra("user_uid", message.getData().get("user_uid"));
                intent.putExtra("user_veiled_name", message.getData().get("user_veiled_name"));
                // user_verified goes in as a boolean extra, while every other extra here is a
                // String.
                intent.putExtra("user_verified", isUserVerified);
                intent.putExtra("user_country_code", message.getData().get("user_country_code"));
                intent.putExtra("user_language", message.getData().get("user_language"));
                intent.putExtra("user_profile_picture_url", message.getData().get("user_profile_picture_url"));
                intent.putExtra("action", "NONE");

                // Own request code, extras updated: code 0 would return an earlier intent without them.
                pendingIntent = PendingIntent.getActivity(this, 124, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                // No group key is set, so the call stays apart from the chat and friend group.
                notificationBuilder = new NotificationCompat.Builder(this, "POQE_CALL_MESSAGING");
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                notificationBuilder.setContentTitle(message.getData().get("user_veiled_name"));
                notificationBuilder.setContentText(getString(R.string.call_info_incoming_call));
                bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(getString(R.string.call_info_incoming_call));
                notificationBuilder.setStyle(bigTextStyle);
                // high priority
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                // CATEGORY_CALL marks this as a call for the system's ranking and interruption
                // rules.
                notificationBuilder.setCategory(Notification.CATEGORY_CALL);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setContentIntent(pendingIntent);

                if (bitmap != null) {
                    notificationBuilder.setLargeIcon(bitmap);
                }

                // The id equals the pending intent's request code; a second incoming call replaces
                // the first notification.
                int videoCallNotificationId = 124;
                notificationManagerCompat.notify(videoCallNotificationId, notificationBuilder.build());

                break;
            case "MARKETING":
                // Marketing messages skip the suppression check, the avatar and the group, and
                // show only the incoming title and body.
                pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),PendingIntent.FLAG_ONE_SHOT);

                this.ensureChannel("POQE_MESSAGING", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager = NotificationManagerCompat.from(this);

                notificationBuilder = new NotificationCompat.Builder(this, "POQE_MESSAGING");
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                notificationBuilder.setContentTitle(message.getData().get("notification_title"));
                notificationBuilder.setContentText(message.getData().get("notification_body"));
                bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(message.getData().get("notification_body"));
                notificationBuilder.setStyle(bigTextStyle);
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setContentIntent(pendingIntent);

                // The fixed id 125 means each new marketing message replaces the previous one.
                notificationManager.notify(125, notificationBuilder.build());

                break;
        }
    }
}
