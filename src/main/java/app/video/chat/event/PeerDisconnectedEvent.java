/*
 * An empty event class: it carries no fields, so its type alone is the signal.
 */
package app.video.chat.event;

public class PeerDisconnectedEvent {
}
