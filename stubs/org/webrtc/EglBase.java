// Stand-in for Android WebRTC's EglBase: there is no GL here, so the shared context is only a token.
package org.webrtc;

public interface EglBase {
    interface Context {
    }
}
