// Stands in for io.reactivex.disposables.Disposable (RxJava 2) under its obfuscated name: a real Disposable.
package h.a.b;

import io.reactivex.disposables.Disposable;

public interface a extends Disposable {

    /** isDisposed() */
    default boolean c() {
        return isDisposed();
    }
}
