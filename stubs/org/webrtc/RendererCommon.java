// Stand-in for Android WebRTC's RendererCommon: only the renderer-events type of SurfaceViewRenderer.init.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }
}
