// Stands in for io.reactivex.functions.Consumer (RxJava 2) under its obfuscated name: a real Consumer.
package h.a.c;

import io.reactivex.functions.Consumer;

public interface b<T> extends Consumer<T> {
}
