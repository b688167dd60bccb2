// Stand-in for Android WebRTC's PeerConnectionFactory.
package org.webrtc;

import java.io.IOException;
import java.util.List;

public class PeerConnectionFactory {
    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.tracks.add(track);
        return track;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    /**
     * Label ignored; WebRTC makes it the stream id.
     */
    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream();
    }

    /** Null when the connection cannot be made, as in WebRTC. */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        // ICE servers are ignored here; WebRTC gathers STUN and TURN candidates from them.
        try {
            return new PeerConnection(observer);
        } catch (IOException e) {
            return null;
        }
    }
}
