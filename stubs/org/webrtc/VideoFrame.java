// Stand-in for Android WebRTC's VideoFrame: an I420 buffer with its rotation and time.
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoFrame {
    public interface I420Buffer {
        int getWidth();
        int getHeight();
        ByteBuffer getDataY();
        ByteBuffer getDataU();
        ByteBuffer getDataV();
        int getStrideY();
        int getStrideU();
        int getStrideV();
    }

    private final I420Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    public VideoFrame(I420Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    /**
     * Always I420 here; WebRTC's Buffer may need toI420() first.
     */
    public I420Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }
}
