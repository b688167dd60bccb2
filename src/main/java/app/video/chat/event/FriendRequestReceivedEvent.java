/*
 * Carries a single uid; nothing else travels with this event.
 */
package app.video.chat.event;

public class FriendRequestReceivedEvent {
    public final String uid;

    public FriendRequestReceivedEvent(String uid) {
        this.uid = uid;
    }
}
