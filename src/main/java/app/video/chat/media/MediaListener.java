package app.video.chat.media;

import org.webrtc.VideoFrame;

/** Told of each frame the camera captures. */
public interface MediaListener {
    void onFrameCaptured(VideoFrame frame);
}
