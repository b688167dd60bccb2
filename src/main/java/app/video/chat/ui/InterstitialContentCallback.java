/*
 * Follows the lifecycle of a full-screen interstitial ad on the camera screen. It works with the
 * activity's interstitialAd and pendingAdAction fields and with the shared last-shown time in
 * InterstitialTracker.
 */
package app.video.chat.ui;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.welbero.android.activity.CameraActivity;

import app.video.chat.ads.InterstitialTracker;
import app.video.chat.util.TimeUtils;

/** The shown interstitial: its time is kept, and once it is gone the held search runs and the next ad loads. */
public class InterstitialContentCallback extends FullScreenContentCallback {
    private final CameraActivity activity;

    public InterstitialContentCallback(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdShowedFullScreenContent() {
        // The show time is stored in milliseconds, and the activity's ad reference is dropped
        // because an interstitial can be shown only once.
        InterstitialTracker.lastShownAt = TimeUtils.now().getTime();
        activity.interstitialAd = null;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // The held action runs first, then a fresh ad is requested for the next time.
        runPendingSearch();
        CameraActivity.requestInterstitialAd(activity);
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError error) {
        // After a failed show, no new ad is requested here, but the held search still runs so the
        // user is not left waiting.
        activity.interstitialAd = null;
        runPendingSearch();
    }

    /**
     * The field is cleared before the action runs, so a second callback, or the action itself,
     * cannot run it twice.
     */
    private void runPendingSearch() {
        Runnable action = activity.pendingAdAction;
        activity.pendingAdAction = null;
        if (action != null) {
            action.run();
        }
    }
}
