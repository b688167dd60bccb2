// Stand-in for Android WebRTC's JavaI420Buffer: three direct planes, chroma at half size.
package org.webrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width, height;
    private final ByteBuffer y, u, v;

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        // Three separate direct buffers; WebRTC's allocate slices all planes from one natively
        // allocated buffer.
        y = ByteBuffer.allocateDirect(width * height);
        u = ByteBuffer.allocateDirect(((width + 1) / 2) * ((height + 1) / 2));
        v = ByteBuffer.allocateDirect(u.capacity());
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public ByteBuffer getDataY() { return y.duplicate(); }
    public ByteBuffer getDataU() { return u.duplicate(); }
    public ByteBuffer getDataV() { return v.duplicate(); }
    public int getStrideY() { return width; }
    public int getStrideU() { return (width + 1) / 2; }
    public int getStrideV() { return (width + 1) / 2; }
}
