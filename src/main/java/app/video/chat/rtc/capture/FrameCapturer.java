package app.video.chat.rtc.capture;

import android.content.Context;
import android.graphics.Bitmap;

import com.welbero.android.webrtc.format.LibYuvBridge;

import java.nio.ByteBuffer;

import org.webrtc.Camera2Capturer;
import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;

import app.video.chat.media.MediaListener;

/** The camera capturer that keeps its last frame, for the match snapshot, and tells the listener of each frame. */
public class FrameCapturer extends Camera2Capturer {
    private final MediaListener listener;
    private volatile VideoFrame lastFrame;

    public FrameCapturer(Context context, MediaListener listener) {
        super(context, "front");
        this.listener = listener;
    }

    @Override
    public void initialize(Context context, CapturerObserver observer) {
        super.initialize(context, frame -> {
            lastFrame = frame;
            if (listener != null) {
                listener.onFrameCaptured(frame);
            }
            observer.onFrameCaptured(frame);
        });
    }

    /** The last frame as an ARGB_8888 bitmap, or null before the first frame. */
    public Bitmap getLastFrame() {
        VideoFrame frame = lastFrame;
        if (frame == null) {
            return null;
        }
        VideoFrame.I420Buffer b = frame.getBuffer();
        ByteBuffer abgr = ByteBuffer.allocateDirect(b.getWidth() * b.getHeight() * 4);
        new LibYuvBridge().i420ToAbgrInternal(b.getDataY(), b.getStrideY(), b.getDataU(), b.getStrideU(),
                b.getDataV(), b.getStrideV(), b.getWidth(), b.getHeight(), abgr);
        Bitmap bitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(abgr);
        return bitmap;
    }
}
