package app.video.chat.model;

/** Friendship with the match peer. */
public enum FriendStatus {
    NONE, FRIEND_REQUEST_SENT, FRIEND_REQUEST_RECEIVED, FRIEND
}
