package app.video.chat.ads;

/** When the last interstitial was shown, in epoch ms; 0 means never in this run. */
public class InterstitialTracker {
    public static volatile long lastShownAt = 0L;
}
