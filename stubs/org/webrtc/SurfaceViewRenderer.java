// Stand-in for Android WebRTC's SurfaceViewRenderer: a plain View that paints the colour at the centre of the last frame it was given.
package org.webrtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class SurfaceViewRenderer extends View implements VideoSink {
    private volatile VideoFrame lastFrame;

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Does nothing here; WebRTC sets up its GL renderer with the shared context.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
    }

    /**
     * Ignored here; WebRTC scales the surface in hardware when enabled.
     */
    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void clearImage() {
        lastFrame = null;
        postInvalidate();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        lastFrame = frame;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        VideoFrame frame = lastFrame;
        if (frame == null) {
            return;
        }
        VideoFrame.I420Buffer b = frame.getBuffer();
        int x = b.getWidth() / 2, y = b.getHeight() / 2;
        int luma = b.getDataY().get(y * b.getStrideY() + x) & 0xff;
        int u = (b.getDataU().get(y / 2 * b.getStrideU() + x / 2) & 0xff) - 128;
        int v = (b.getDataV().get(y / 2 * b.getStrideV() + x / 2) & 0xff) - 128;
        canvas.drawColor(Color.rgb(clamp(luma + 1.402 * v), clamp(luma - 0.344 * u - 0.714 * v), clamp(luma + 1.772 * u)));
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
