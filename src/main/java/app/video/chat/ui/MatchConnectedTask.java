/*
 * Switches the camera screen from the connecting view to a live match, reading the peer's details
 * from the activity's current MatchEvent. It shares the friend button drawing with
 * FriendRequestClickListener through showFriendStatus. It also moves held chat messages into the
 * visible list and counts connected matches across all instances.
 */
package app.video.chat.ui;

import android.view.View;

import com.blongho.country_data.World;
import com.google.android.gms.ads.AdRequest;
import com.squareup.picasso.Picasso;
import com.welbero.android.R;
import com.welbero.android.activity.CameraActivity;

import app.video.chat.adapter.ChatMessageAdapter;
import app.video.chat.engine.EngineProvider;
import app.video.chat.event.MatchEvent;
import app.video.chat.model.FriendStatus;

/**
 * The match is connected: the peer's video and profile, the report and friend buttons, the chat
 * with the messages held while loading, and the banner. After matchCount connected matches in a
 * run, the in-app review is asked for once.
 */
public class MatchConnectedTask implements Runnable {
    /**
     * The count is static, so it covers every run of this task in the process rather than one
     * activity, and nothing here resets it.
     */
    private static int connectedMatches = 0;

    private final CameraActivity activity;

    public MatchConnectedTask(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MatchEvent match = activity.currentMatch;
        // The match may be gone by the time this runnable executes; in that case the screen is
        // left as it is.
        if (match == null) {
            return;
        }
        activity.matchLoadingLayout.setVisibility(View.GONE);
        activity.smallCameraRenderer.setVisibility(View.VISIBLE);
        activity.matchPeerProfileLayout.setVisibility(View.VISIBLE);
        activity.peerVeiledNameTextView.setText(match.veiledName);
        activity.peerVerifiedImageView.setVisibility(match.verified ? View.VISIBLE : View.GONE);
        // The flag is looked up by country code in the country data library, while the country
        // name is shown as sent.
        activity.peerCountryFlagImageView.setImageResource(World.getFlagOf(match.countryCode));
        activity.countryNameTextView.setText(match.countryName);
        // An empty URL uses the blank picture directly, since Picasso rejects an empty path;
        // profilePictureUrl must not be null here.
        if (match.profilePictureUrl.isEmpty()) {
            activity.peerProfileImageView.setImageResource(R.mipmap.blank_profile_picture);
        } else {
            Picasso.get().load(match.profilePictureUrl).placeholder(R.mipmap.blank_profile_picture)
                    .into(activity.peerProfileImageView);
        }
        activity.reportButton.setVisibility(View.VISIBLE);
        activity.friendRequestButton.setVisibility(View.VISIBLE);
        showFriendStatus(activity, match.friendStatus);

        ChatMessageAdapter adapter = activity.chatMessageAdapter;
        // Messages that arrived while connecting were held in pendingMessages. They are appended
        // after any lines already in the list, and the buffer is cleared so they are not added
        // twice.
        adapter.messages.addAll(adapter.pendingMessages);
        adapter.pendingMessages.clear();
        adapter.notifyDataSetChanged();
        activity.matchMessagesListView.setVisibility(View.VISIBLE);

        activity.bannerAdView.setVisibility(View.VISIBLE);
        // A new banner request is made on each connected match.
        activity.bannerAdView.loadAd(new AdRequest.Builder().build());
        EngineProvider.getInstance().engine.showRemoteVideo();

        // The pre-increment counts this match first. With matchCount 3, the third connection makes
        // the counter 3 and asks for a review. hasPendingRequest then blocks any further request,
        // and later counts pass matchCount, so the equality does not hold again.
        if (++connectedMatches == activity.matchCount && !activity.hasPendingRequest) {
            activity.hasPendingRequest = true;
            CameraActivity.requestInAppReview(activity);
        }
    }

    /** The friend button: pressable to send or accept a request, a check once friends. */
    static void showFriendStatus(CameraActivity activity, FriendStatus status) {
        // The button is enabled only in the two states FriendRequestClickListener can advance. The
        // check icon appears only for FRIEND, so a sent request shows a disabled add icon.
        activity.friendRequestButton.setEnabled(status == FriendStatus.NONE || status == FriendStatus.FRIEND_REQUEST_RECEIVED);
        activity.friendRequestButton.setImageResource(status == FriendStatus.FRIEND
                ? R.drawable.ic_baseline_person_check_alt_1_24 : R.drawable.ic_baseline_person_add_24);
    }
}
