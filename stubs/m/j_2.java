// Stands in for okio.ByteString under its obfuscated name: wraps the real ByteString.
package m;

import okio.ByteString;

public final class j_2 {

    /** ByteString.Companion */
    public static final a p = new a();

    public final ByteString s;

    private j_2(ByteString s) {
        this.s = s;
    }

    public static final class a {

        private a() {
        }

        /** encodeUtf8(String) */
        public j_2 c(String string) {
            return new j_2(ByteString.encodeUtf8(string));
        }
    }
}
