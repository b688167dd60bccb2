/*
 * A field-free event; its type alone is the whole message.
 */
package app.video.chat.event;

public class ChatStartedEvent {
}
