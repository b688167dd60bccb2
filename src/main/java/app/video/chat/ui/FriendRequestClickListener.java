/*
 * Drives the friend button during a match: it moves the match's friend status one step forward
 * locally, redraws the button through MatchConnectedTask, and then sends an HTTP PUT with an empty
 * JSON body to the peer's friend profile URL.
 */
package app.video.chat.ui;

import com.welbero.android.api.ApiClient;
import com.welbero.android.api.ApiConfig;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.video.chat.event.MatchEvent;
import app.video.chat.model.FriendStatus;
import com.welbero.android.activity.CameraActivity;

public class FriendRequestClickListener implements android.view.View.OnClickListener {
    private final CameraActivity activity;

    public FriendRequestClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    /** Sends a friend request to the peer, or accepts the peer's; the button then shows the new status. */
    @Override
    public void onClick(android.view.View view) {
        MatchEvent match = activity.currentMatch;
        // Only NONE and FRIEND_REQUEST_RECEIVED can advance; with no match, a request already
        // sent, or an existing friendship, the tap is ignored.
        if (match == null || (match.friendStatus != FriendStatus.NONE && match.friendStatus != FriendStatus.FRIEND_REQUEST_RECEIVED)) {
            return;
        }
        // NONE becomes FRIEND_REQUEST_SENT and FRIEND_REQUEST_RECEIVED becomes FRIEND; the same
        // PUT serves both cases.
        match.friendStatus = match.friendStatus == FriendStatus.NONE ? FriendStatus.FRIEND_REQUEST_SENT : FriendStatus.FRIEND;
        // The button is redrawn before the request is sent, and either new status disables it, so
        // a second tap cannot repeat the PUT.
        MatchConnectedTask.showFriendStatus(activity, match.friendStatus);
        // The call is enqueued, so onClick returns at once and OkHttp runs the callbacks off the
        // main thread.
        ApiClient.getInstance().httpClient.newCall(ApiClient.getInstance().newRequestBuilder(true)
                .url(ApiConfig.friendProfileUrl(match.uid))
                .put(RequestBody.create(ApiClient.getJsonMediaType(), "{}")).build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // The response is only closed to release the connection; its status code is not
                // read.
                response.close();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }
        });
    }
}
