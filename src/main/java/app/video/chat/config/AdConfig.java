/*
 * One shared set of server-provided ad, media and statistics switches, starting from built-in
 * defaults.
 */
package app.video.chat.config;

import org.json.JSONObject;

/** The ad, media and stats settings of /app/config; the defaults hold until update is given the reply's data. */
public class AdConfig {
    private static final AdConfig INSTANCE = new AdConfig();

    public boolean frameListenerEnabled = false;
    public int engineMode = 0;
    public boolean matchStatsEnabled = false;
    public boolean interstitialEnabled = false;
    public int interstitialDelayMinutes = 5;
    public int interstitialIntervalSeconds = 300;

    public static AdConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Each key falls back to the field's current value, so a partial config changes only the keys
     * it contains. Given {"engine_mode":1}, engineMode becomes 1 and interstitialDelayMinutes
     * stays 5.
     */
    public void update(JSONObject config) {
        frameListenerEnabled = config.optBoolean("frame_listener_enabled", frameListenerEnabled);
        engineMode = config.optInt("engine_mode", engineMode);
        matchStatsEnabled = config.optBoolean("match_stats_enabled", matchStatsEnabled);
        interstitialEnabled = config.optBoolean("interstitial_enabled", interstitialEnabled);
        interstitialDelayMinutes = config.optInt("interstitial_delay_minutes", interstitialDelayMinutes);
        interstitialIntervalSeconds = config.optInt("interstitial_interval_seconds", interstitialIntervalSeconds);
    }
}
