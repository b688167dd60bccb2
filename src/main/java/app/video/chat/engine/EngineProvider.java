package app.video.chat.engine;

import app.video.chat.rtc.RtcEngine;

/** Holds the one RtcEngine, which outlives the screens that use it. */
public class EngineProvider {
    private static final EngineProvider INSTANCE = new EngineProvider();

    public volatile RtcEngine engine;

    public static EngineProvider getInstance() {
        return INSTANCE;
    }
}
