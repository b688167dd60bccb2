// Stands in for okhttp3.MultipartBody (OkHttp 4) under its obfuscated name: a request body built by the real MultipartBody.
package l;

import java.util.List;

import m.j_2;
import okhttp3.MultipartBody;

public final class c0 extends h0 {

    /** MultipartBody.MIXED */
    public static final b0 g = new b0(MultipartBody.MIXED);

    /** MultipartBody.FORM */
    public static final b0 h = new b0(MultipartBody.FORM);

    /** MultipartBody(boundary, type, parts) */
    public c0(j_2 boundary, b0 type, List<c_2> parts) {
        super(build(boundary, type, parts));
    }

    c0(MultipartBody body) {
        super(body);
    }

    private static MultipartBody build(j_2 boundary, b0 type, List<c_2> parts) {
        MultipartBody.Builder builder = new MultipartBody.Builder(boundary.s.utf8()).setType(type.m);
        for (c_2 part : parts) {
            builder.addPart(part.part);
        }
        return builder.build();
    }

    /** MultipartBody.Builder */
    public static final class a {

        private final MultipartBody.Builder builder = new MultipartBody.Builder();

        /** setType(MediaType) */
        public a d(b0 type) {
            builder.setType(type.m);
            return this;
        }

        /** addFormDataPart(name, filename, body) */
        public a b(String name, String filename, h0 body) {
            builder.addFormDataPart(name, filename, body);
            return this;
        }

        /** addFormDataPart(name, value) */
        public a a(String name, String value) {
            builder.addFormDataPart(name, value);
            return this;
        }

        /** build() */
        public c0 c() {
            return new c0(builder.build());
        }
    }

    /** MultipartBody.Part */
    public static final class c_2 {

        final MultipartBody.Part part;

        private c_2(MultipartBody.Part part) {
            this.part = part;
        }

        /** Part.createFormData(name, filename, body) */
        public static c_2 a(String name, String filename, h0 body) {
            return new c_2(MultipartBody.Part.createFormData(name, filename, body));
        }
    }
}
