/*
 * Carries a single uid; nothing else travels with this event.
 */
package app.video.chat.event;

public class FriendAcceptedEvent {
    public final String uid;

    public FriendAcceptedEvent(String uid) {
        this.uid = uid;
    }
}
