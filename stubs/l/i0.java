// Stands in for okhttp3.Response (OkHttp 4) under its obfuscated name: wraps the real (final) Response.
package l;

import java.io.Closeable;

import okhttp3.Response;

public final class i0 implements Closeable {

    /** body */
    public final k0 s;

    private final Response response;

    i0(Response response) {
        this.response = response;
        this.s = new k0(response.body());
    }

    /** close(): releases the unread body and its connection. */
    @Override
    public void close() {
        response.close();
    }
}
