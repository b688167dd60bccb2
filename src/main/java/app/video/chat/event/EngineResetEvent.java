/*
 * Posted by RtcEngine.createFactory once the factory and local tracks exist.
 */
package app.video.chat.event;

public class EngineResetEvent {
}
