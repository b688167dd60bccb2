package client.app.core.model;

/**
 * A user in the friends and suggestion lists, with where the friendship stands.
 */
public class Friend {

    public enum FriendStatus {
        /** A request for this row is on its way (client only). */
        LOADING,
        FRIEND_AVAILABLE,
        FRIEND_REQUEST_SENT,
        INCOMING_FRIEND_REQUEST,
        FRIEND,
        FRIEND_NOT_AVAILABLE
    }

    public final String uid;
    public final String veiledName;
    public final boolean verified;
    public final String profilePictureUrl;
    /** "XX" when the country is unknown. */
    public final String countryIsoCode;
    public FriendStatus status;

    public Friend(String uid, String veiledName, boolean verified, String profilePictureUrl, String countryIsoCode,
                  FriendStatus status) {
        this.uid = uid;
        this.veiledName = veiledName;
        this.verified = verified;
        this.profilePictureUrl = profilePictureUrl;
        this.countryIsoCode = countryIsoCode;
        this.status = status;
    }

    /** The server's friend_status value; an unknown value throws IllegalArgumentException. */
    public static FriendStatus parseStatus(String value) {
        return FriendStatus.valueOf(value);
    }
}
