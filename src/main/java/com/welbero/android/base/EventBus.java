package com.welbero.android.base;

import io.reactivex.subjects.PublishSubject;

/**
 * The app's one event bus: the socket, the session and the screens post events here, and each
 * screen subscribes while it is shown and dispatches on the event's type. Events reach only the
 * subscribers present when they are posted, on the poster's thread.
 */
public class EventBus {

    public final PublishSubject<Object> subject = PublishSubject.create();

    public synchronized void post(Object event) {
        subject.onNext(event);
    }
}
