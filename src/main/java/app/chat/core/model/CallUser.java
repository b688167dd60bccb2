/*
 * Immutable description of the other participant of a video call: identity, language, country and
 * two picture URLs, all set once in the constructor. Being Serializable lets the whole object
 * travel through a Bundle or Intent extra.
 */
package app.chat.core.model;

import java.io.Serializable;

/**
 * The other user of a video call.
 */
public class CallUser implements Serializable {

    public final String uid;
    public final String veiledName;
    public final boolean verified;
    public final String language;
    public final String countryCode;
    public final String countryName;
    public final String profilePictureUrl;
    public final String fullProfilePictureUrl;

    public CallUser(String uid, String veiledName, boolean verified, String language, String countryCode,
                    String countryName, String profilePictureUrl, String fullProfilePictureUrl) {
        this.uid = uid;
        this.veiledName = veiledName;
        this.verified = verified;
        this.language = language;
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.profilePictureUrl = profilePictureUrl;
        this.fullProfilePictureUrl = fullProfilePictureUrl;
    }
}
