/*
 * Posted by RtcEngine for ICE state changes of the current peer connection only.
 */
package app.video.chat.event;

import org.webrtc.PeerConnection;

public class IceConnectionChangeEvent {
    public final PeerConnection.IceConnectionState state;

    public IceConnectionChangeEvent(PeerConnection.IceConnectionState state) {
        this.state = state;
    }
}
