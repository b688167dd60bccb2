package app.video.chat.session;

import com.welbero.android.auth.SocketProtocol;

/** Who a search looks for: a region (GLOBAL or a country code) and a gender (ANY, MALE, FEMALE). */
public class MatchPreferences {
    private static final MatchPreferences INSTANCE = new MatchPreferences();

    /** The choice before the filter dialog opened, which its cancel button restores. */
    public String savedRegionPreference;
    public String savedGenderPreference;

    private volatile String regionPreference = SocketProtocol.REGION_GLOBAL;
    private volatile String genderPreference = SocketProtocol.GENDER_ANY;

    public static MatchPreferences getInstance() {
        return INSTANCE;
    }

    public String getRegionPreference() {
        return regionPreference;
    }

    public void setRegionPreference(String region) {
        regionPreference = region;
    }

    public String getGenderPreference() {
        return genderPreference;
    }

    public void setGenderPreference(String gender) {
        genderPreference = gender;
    }
}
