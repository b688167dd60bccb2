// Stand-in for Android WebRTC's VideoCapturer (initialize takes no SurfaceTextureHelper: frames are not GL textures here).
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    void initialize(Context context, CapturerObserver observer);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
