package app.video.chat.rtc;

import org.webrtc.EglBase;

/** The one EGL context that both renderers and the engine share. */
public class EglContextHolder {
    private static final EglBase.Context CONTEXT = new EglBase.Context() {
    };

    public static EglBase.Context getEglContext() {
        return CONTEXT;
    }
}
