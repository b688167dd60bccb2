// Stands in for okhttp3.HttpUrl (OkHttp 4) under its obfuscated name: wraps the real HttpUrl.
package l;

import okhttp3.HttpUrl;

public final class z {

    final HttpUrl u;

    z(HttpUrl u) {
        this.u = u;
    }

    /** HttpUrl.get(String): throws IllegalArgumentException for a URL that is not http(s). */
    public static z g(String url) {
        return new z(HttpUrl.get(url));
    }

    /** newBuilder() */
    public a f() {
        return new a(u.newBuilder());
    }

    @Override
    public String toString() {
        return u.toString();
    }

    /** HttpUrl.Builder */
    public static final class a {

        private final HttpUrl.Builder builder;

        a(HttpUrl.Builder builder) {
            this.builder = builder;
        }

        /** build() */
        public z b() {
            return new z(builder.build());
        }
    }
}
