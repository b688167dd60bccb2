// Stands in for okhttp3.Call (OkHttp 4) under its obfuscated name: wraps a real Call.
package l;

import okhttp3.Call;

public class f_2 {

    private final Call call;

    protected f_2(Call call) {
        this.call = call;
    }

    /** enqueue(Callback) */
    public void g(g_2 callback) {
        call.enqueue(callback);
    }
}
