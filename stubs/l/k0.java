// Stands in for okhttp3.ResponseBody (OkHttp 4) under its obfuscated name: wraps the real body.
package l;

import java.io.IOException;

import okhttp3.ResponseBody;

public final class k0 {

    private final ResponseBody body;

    k0(ResponseBody body) {
        this.body = body;
    }

    /** string(): reads the whole body and closes it. */
    public String o() throws IOException {
        return body.string();
    }
}
