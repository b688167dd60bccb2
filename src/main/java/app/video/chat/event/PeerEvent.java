package app.video.chat.event;

/** A signalling message (SDP or ICE candidate, as JSON text) relayed from the match peer. */
public class PeerEvent {
    public final String payload;

    public PeerEvent(String payload) {
        this.payload = payload;
    }
}
