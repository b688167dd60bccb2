/*
 * Carries no data; its type alone is what subscribers react to.
 */
package app.video.chat.event;

public class EngineRefreshEvent {
}
