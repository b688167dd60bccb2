// Stands in for okhttp3.MediaType (OkHttp 4) under its obfuscated name: wraps the real (final) MediaType.
package l;

import okhttp3.MediaType;

public final class b0 {

    final MediaType m;

    /** type(), e.g. "multipart" */
    public final String b;

    b0(MediaType m) {
        this.m = m;
        this.b = m.type();
    }

    /** MediaType.parse(String): null when the string is not a media type. */
    public static b0 c(String string) {
        MediaType m = MediaType.parse(string);
        return m == null ? null : new b0(m);
    }

    @Override
    public String toString() {
        return m.toString();
    }
}
