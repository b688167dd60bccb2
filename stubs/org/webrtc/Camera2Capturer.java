// Stand-in for Android WebRTC's Camera2Capturer: no device here, so it yields synthetic solid I420 frames (front and back cameras in two colours).
package org.webrtc;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Camera2Capturer implements CameraVideoCapturer {
    private volatile boolean front;
    private CapturerObserver observer;
    private ScheduledExecutorService timer;

    /**
     * Any name but "back" means the front camera here; WebRTC opens the device so named.
     */
    public Camera2Capturer(Context context, String cameraName) {
        front = !"back".equals(cameraName);
    }

    @Override
    public void initialize(Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (timer != null) {
            return;
        }
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(() -> observer.onFrameCaptured(new VideoFrame(frame(width, height),
                0, System.nanoTime())), 0, 1000 / framerate, TimeUnit.MILLISECONDS);
    }

    private JavaI420Buffer frame(int width, int height) {
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        fill(buffer.getDataY(), front ? 150 : 170);
        fill(buffer.getDataU(), front ? 44 : 60);
        fill(buffer.getDataV(), front ? 21 : 190);
        return buffer;
    }

    private static void fill(ByteBuffer plane, int value) {
        while (plane.hasRemaining()) {
            plane.put((byte) value);
        }
    }

    @Override
    public void stopCapture() throws InterruptedException {
        ScheduledExecutorService current;
        synchronized (this) {
            current = timer;
            timer = null;
        }
        if (current != null) {
            current.shutdown();
            current.awaitTermination(1, TimeUnit.SECONDS);
        }
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Calls the handler at once and never with an error, unlike WebRTC, which reports from its
     * camera thread.
     */
    @Override
    public void switchCamera(CameraSwitchHandler handler) {
        front = !front;
        if (handler != null) {
            handler.onCameraSwitchDone(front);
        }
    }
}
