/*
 * Mutable entry of the search list: a user's uid, name, verified flag, picture URL and friendship
 * status, plus a type tag and a suggested flag. SuggestionsUpdate pairs entries by uid and
 * compares status, verified, suggested, veiledName and pictureUrl; type plays no part in that
 * comparison.
 */
package app.core.common.model;

import client.app.core.model.Friend.FriendStatus;

// FriendSuggestion - One entry of the search list; suggested entries came from /friend-suggestions.
public class FriendSuggestion {
    public String type;
    public boolean suggested;
    public String uid;
    public String veiledName;
    public boolean verified;
    public String pictureUrl;
    public FriendStatus status;

    public FriendSuggestion(String type, boolean suggested, String uid, String veiledName, boolean verified, String pictureUrl, FriendStatus status) {
        this.type = type;
        this.suggested = suggested;
        this.uid = uid;
        this.veiledName = veiledName;
        this.verified = verified;
        this.pictureUrl = pictureUrl;
        this.status = status;
    }
}
