// Stands in for okhttp3.Request (OkHttp 4) under its obfuscated name: wraps the real (final) Request.
package l;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class f0 {

    final Request r;

    f0(Request r) {
        this.r = r;
    }

    @Override
    public String toString() {
        return r.toString();
    }

    /**
     * Request.Builder: a real one, so callers of either naming share it; url(HttpUrl) returns this
     * type so that chains go on with the short names.
     */
    public static class a extends Request.Builder {

        @Override
        public a url(HttpUrl url) {
            super.url(url);
            return this;
        }

        /** url(HttpUrl) */
        public a j(z url) {
            return url(url.u);
        }

        /** addHeader(name, value) */
        public a a(String name, String value) {
            addHeader(name, value);
            return this;
        }

        /** get() */
        public a c() {
            get();
            return this;
        }

        /** post(body) */
        public a f(RequestBody body) {
            post(body);
            return this;
        }

        /** put(body) */
        public a g(h0 body) {
            put(body);
            return this;
        }

        /** method(method, body) */
        public a e(String method, h0 body) {
            method(method, body);
            return this;
        }

        /** build() */
        public f0 b() {
            return new f0(build());
        }
    }
}
