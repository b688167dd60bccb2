// Stand-in for Android WebRTC's AudioTrack: no sound device here, only the enabled switch.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
