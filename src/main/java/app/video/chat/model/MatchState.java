package app.video.chat.model;

/**
 * The match and call state of the session (AppSession.matchState).
 */
public enum MatchState {
    NOT_READY,
    READY,
    SEARCHING,
    MATCH_LOADING,
    MATCH_LOADED,
    VIDEO_OUTGOING_CALL,
    VIDEO_INCOMING_CALL
}
