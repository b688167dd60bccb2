// Stands in for io.reactivex.subjects.PublishSubject (RxJava 2) under an obfuscated name: a real Observable fed by a PublishSubject.
package h.a.m;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

public final class b<T> extends Observable<T> {

    private final PublishSubject<T> subject = PublishSubject.create();

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        subject.subscribe(observer);
    }

    /** Hands the event to every current subscriber. */
    public void onNext(T event) {
        subject.onNext(event);
    }

    /** subscribe(onNext, onError) */
    public h.a.b.a c(Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        final Disposable disposable = subscribe(onNext, onError);
        return new h.a.b.a() {
            @Override
            public void dispose() {
                disposable.dispose();
            }

            @Override
            public boolean isDisposed() {
                return disposable.isDisposed();
            }
        };
    }
}
