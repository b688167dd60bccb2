// Stands in for okhttp3.OkHttpClient (OkHttp 4) under its obfuscated name: a real OkHttpClient.
package l;

import l.n0.g.e_2;
import okhttp3.OkHttpClient;

public class d0 extends OkHttpClient {

    /** newCall(Request) */
    public f_2 a(f0 request) {
        return new e_2(newCall(request.r));
    }
}
