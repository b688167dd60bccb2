// Stands in for okhttp3.RequestBody (OkHttp 4) under its obfuscated name: a RequestBody that hands on to a real one.
package l;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class h0 extends RequestBody {

    private final RequestBody body;

    h0(RequestBody body) {
        this.body = body;
    }

    /** RequestBody.create(MediaType, String) */
    public static h0 d(b0 contentType, String content) {
        return new h0(RequestBody.create(content, type(contentType)));
    }

    /** RequestBody.create(MediaType, File) */
    public static h0 c(b0 contentType, File file) {
        return new h0(RequestBody.create(file, type(contentType)));
    }

    private static MediaType type(b0 contentType) {
        return contentType == null ? null : contentType.m;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        body.writeTo(sink);
    }
}
