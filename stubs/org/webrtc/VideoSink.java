// Stand-in for Android WebRTC's VideoSink.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
