// Stands in for okhttp3.Response (OkHttp 4) under its obfuscated name: wraps the real (final) Response.
package l;

import okhttp3.Response;

public final class i0 {

    /** body */
    public final k0 s;

    i0(Response response) {
        this.s = new k0(response.body());
    }
}
