package app.video.chat.adapter;

/** The camera screen declares a field of this type and never fills it. */
public class MatchAdapter {
}
