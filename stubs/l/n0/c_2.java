// Stands in for okhttp3.internal.Util (OkHttp 4) under its obfuscated name: the two members the callers use.
package l.n0;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import l.h0;

public final class c_2 {

    /** EMPTY_REQUEST: a body of no bytes and no content type. */
    public static final h0 d = h0.d(null, "");

    private c_2() {
    }

    /** toImmutableList() */
    public static <T> List<T> E(List<T> list) {
        return Collections.unmodifiableList(new ArrayList<>(list));
    }
}
