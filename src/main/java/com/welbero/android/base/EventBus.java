package com.welbero.android.base;

/**
 * The app's one event bus: the socket, the session and the screens post events here, and each
 * screen subscribes while it is shown and dispatches on the event's type. Events reach only the
 * subscribers present when they are posted, on the poster's thread.
 */
public class EventBus {

    public final h.a.m.b<Object> subject = new h.a.m.b<>();

    /** The other names the screens reach the same subject under. */
    public final h.a.m.b<Object> events = subject, bus = subject, eventBus = subject;

    public synchronized void post(Object event) {
        subject.onNext(event);
    }
}
